/*
 * Maps each applet type to its string value. parse turns a string back into its constant by exact,
 * case-sensitive match and throws IllegalArgumentException for any other string.
 */
package com.syvonix.lib.applet.modules.store

enum class FinAppletType(val value: String) {
    TRIAL("trial"),//体验版
    TEMPORARY("temporary"),//临时
    REMOTE_DEBUG("remoteDebug"),//远程Debug
    REVIEW("review"),//审核
    RELEASE("release"),//release正式版
    DEVELOPMENT("development");//开发

    companion object {
        /**
         * Static so Java callers can call it on the class; a value such as "Release" fails rather
         * than falling back to a default.
         */
        @JvmStatic
        fun parse(value: String): FinAppletType {
            return when (value) {
                TRIAL.value -> TRIAL
                TEMPORARY.value -> TEMPORARY
                REMOTE_DEBUG.value -> REMOTE_DEBUG
                REVIEW.value -> REVIEW
                DEVELOPMENT.value -> DEVELOPMENT
                RELEASE.value -> RELEASE
                else -> throw IllegalArgumentException("No enum constant ${FinAppletType::class.java}(value = $value)")
            }
        }
    }
}
