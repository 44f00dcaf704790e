// Stand-in for Google Play services Tasks (not served here): told when a Task completes.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
