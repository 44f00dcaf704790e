// Stand-in for Google Play services Tasks (not served here): a Task that is already complete;
// complete listeners are posted on the main looper, as the real API calls them later.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(val isSuccessful: Boolean, val result: T?) {

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    internal companion object {
        fun <T> success(result: T): Task<T> = Task(true, result)
        fun <T> failure(): Task<T> = Task(false, null)
    }
}
