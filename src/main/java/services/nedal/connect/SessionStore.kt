/*
 * Keeps a remembered sign-in in SharedPreferences, so a restart goes straight to the channels.
 */
package services.nedal.connect

import android.content.Context

class SessionStore(context: Context) {
    data class Saved(val token: String, val memberId: String, val apiBase: String)

    private val preferences = context.getSharedPreferences("connect_session", Context.MODE_PRIVATE)

    /** Throws when the preferences cannot be written. */
    fun write(saved: Saved) {
        val stored = preferences.edit()
            .putString(TOKEN, saved.token)
            .putString(MEMBER, saved.memberId)
            .putString(API_BASE, saved.apiBase)
            .commit()
        check(stored) { "session not stored" }
    }

    /** A partly written session counts as none. */
    fun read(): Saved? {
        val token = preferences.getString(TOKEN, null) ?: return null
        val memberId = preferences.getString(MEMBER, null) ?: return null
        val apiBase = preferences.getString(API_BASE, null) ?: return null
        return Saved(token, memberId, apiBase)
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    private companion object {
        const val TOKEN = "token"
        const val MEMBER = "memberId"
        const val API_BASE = "apiBase"
    }
}
