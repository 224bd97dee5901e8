// Stand-in for the Play services asynchronous result (com.google.android.gms.tasks.Task). Listeners
// are called on the main thread, as the real one does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

abstract class Task<TResult> {
    abstract val isComplete: Boolean
    abstract val isSuccessful: Boolean
    abstract val result: TResult?
    abstract val exception: Exception?

    abstract fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult>

    companion object {
        /** 完了済みのタスク(スタンドイン内部用) */
        internal fun <T> completed(result: T?, exception: Exception? = null): Task<T> = CompletedTask(result, exception)
    }
}

private class CompletedTask<TResult>(
    override val result: TResult?,
    override val exception: Exception?
) : Task<TResult>() {
    override val isComplete: Boolean get() = true
    override val isSuccessful: Boolean get() = exception == null

    override fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
