package com.ralremex.tripper.api

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the access token and the signed-in user in SharedPreferences, so a session survives
 * restarts until clearSession. The id of the account that signed in last stays after that.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("tripec_session", Context.MODE_PRIVATE)

    fun saveSession(token: String, user: User) {
        prefs.edit().putString("token", token).putString("user", Gson().toJson(user)).putInt("lastUserId", user.id).apply()
    }

    fun getToken(): String? = prefs.getString("token", null)

    fun getUser(): User? = prefs.getString("user", null)?.let { Gson().fromJson(it, User::class.java) }

    fun isLoggedIn(): Boolean = getToken() != null

    fun getLastUserId(): Int? = if (prefs.contains("lastUserId")) prefs.getInt("lastUserId", 0) else null

    fun clearSession() {
        prefs.edit().remove("token").remove("user").apply()
    }
}
