/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
 * serves. An update always succeeds and no consent form is required; ads may be requested once an
 * update has succeeded on this device (kept in SharedPreferences).
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters {
    class Builder { fun build() = ConsentRequestParameters() }
}

class ConsentInformation(private val p: SharedPreferences) {
    fun canRequestAds() = p.getBoolean("updated", false)

    fun requestConsentInfoUpdate(a: Activity, r: ConsentRequestParameters, done: () -> Unit, failed: (FormError) -> Unit) {
        p.edit().putBoolean("updated", true).apply()
        done()
    }
}

object UserMessagingPlatform {
    fun getConsentInformation(c: Context) = ConsentInformation(c.getSharedPreferences("ump", Context.MODE_PRIVATE))
    fun loadAndShowConsentFormIfRequired(a: Activity, dismissed: (FormError?) -> Unit) = dismissed(null)
}
