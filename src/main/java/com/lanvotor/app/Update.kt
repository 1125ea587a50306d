package com.lanvotor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Update prompt, shown once when the server reports a version_code above 9. */
object Update {
    /**
     * This is in memory only, so the prompt can reappear after the process restarts.
     */
    private var shown = false

    fun check(a: Activity) {
        if (shown) return
        // shown is set only after a qualifying reply, so calls made before then each start a
        // request.
        CoroutineScope(Dispatchers.Main).launch {
            val res = try { Api.call("GET", "/app-version", null) } catch (e: Exception) { return@launch }
            try {
                val d = res.optJSONObject("data") ?: return@launch
                // The reply is ignored unless app_id equals this package name.
                if (d.optString("app_id") != a.packageName) return@launch   // wrong-app guard
                // Skipping a finishing Activity avoids showing a dialog on a closing window.
                if (d.optInt("version_code", 0) > 9 && !a.isFinishing) {
                    shown = true
                    // A forced prompt cannot be cancelled, has no "Later" button and reopens after
                    // "Update" closes it.
                    val force = d.optBoolean("force", false)
                    val url = d.optString("url", "")
                    AlertDialog.Builder(a)
                        .setTitle("Update available")
                        .setMessage("Version ${d.optString("version_name")} is ready. Update now for the latest signals and fixes.")
                        .setCancelable(!force)
                        .setPositiveButton("Update") { _, _ ->
                            // validate https before opening
                            if (url.startsWith("https://"))
                                // A non-https url opens nothing. Launch failures, such as no
                                // activity to handle the intent, are ignored.
                                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
                        }
                        .apply { if (!force) setNegativeButton("Later", null) }
                        .setOnDismissListener { if (force) (it as AlertDialog).show() }
                        .show()
                }
            } catch (e: Exception) { /* ignore */ }
        }
    }
}
