package com.lanvotor.app

/**
 * Deep-link navigation handoff from OneSignal's click listener (can fire at any
 * time) to the screen that performs the navigation.
 *
 * - [open] navigates immediately when registered.
 * - [pending] is a fallback mailbox holding the link while [open] isn't set.
 */
object Nav {
    @Volatile var pending: String? = null
    @Volatile var open: ((String) -> Unit)? = null
}
