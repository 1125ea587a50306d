/*
 * Keeps the bearer token under "tok" in the private "gtr" preferences; token returns null until
 * save, and again after clear.
 */
package com.lanvotor.app

import android.content.Context

object Session {
    private fun p(c: Context) = c.getSharedPreferences("gtr", Context.MODE_PRIVATE)
    fun token(c: Context): String? = p(c).getString("tok", null)
    fun save(c: Context, t: String) = p(c).edit().putString("tok", t).apply()
    fun clear(c: Context) = p(c).edit().remove("tok").apply()
}
