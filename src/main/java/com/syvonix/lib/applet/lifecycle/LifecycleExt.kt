/*
 * Gives any FragmentActivity a LifecycleRegistry by attaching one UI-less LifecycleFragment under
 * a fixed tag and returning that fragment's registry on later reads.
 */
package com.syvonix.lib.applet.lifecycle

import androidx.fragment.app.FragmentActivity

private const val LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag"

@Suppress("unused")
val FragmentActivity.lifecycleRegistry: LifecycleRegistry
    get() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG)
        return when (fragment) {
            is LifecycleFragment -> fragment.lifecycleRegistry
            else -> {
                val newFragment = LifecycleFragment()
                // The commit runs synchronously, so the next lookup by tag finds this fragment
                // instead of adding another one.
                fm.beginTransaction().add(newFragment, LIFECYCLE_FRAGMENT_TAG).commitNowAllowingStateLoss()
                newFragment.lifecycleRegistry
            }
        }
    }
