// Stand-in for Firebase Crashlytics (not served here): its log goes to logcat.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(msg: String) {
        Log.i("FirebaseCrashlytics", msg)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
