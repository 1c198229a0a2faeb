// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which issues a push token only through Google Play
// services and Google's servers; neither exists here. Only what the app calls: getInstance() and token, a Task
// (the real play-services-tasks) completed with a random token made once per install and kept in preferences.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Gives an already-completed Task holding one saved random UUID, whereas real FCM tokens come from
 * Firebase servers and can change.
 */
class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
