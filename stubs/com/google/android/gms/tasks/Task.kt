// Stand-in for Google Play services' Task API (com.google.android.gms.tasks), as the Firebase
// stand-in returns it: a task that is already complete with its result, so continuations and
// listeners run at once on the caller's thread.
package com.google.android.gms.tasks

class Task<T>(val result: T) {
    /**
     * Runs at once here; Play services posts it to the main thread.
     */
    fun <R> continueWith(continuation: Continuation<T, R>): Task<R> = Task(continuation.then(this))

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
