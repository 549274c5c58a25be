package com.syvonix.lib.applet.rest.model

/** The store's answer: [data] on success, [error] (with [errcode]) otherwise. */
class ApiResponse<T>(
    val data: T? = null,
    val errcode: String? = null,
    val error: String? = null,
)
