/*
 * Restarts its animator with no start delay each time the animator ends, looping until it is
 * cancelled. A new start clears the cancelled flag.
 */
package jp.zenvolix.aeon_okaimono.util

import android.animation.Animator

class RepeatAnimatorListener: Animator.AnimatorListener {

    var canceled: Boolean = false

    override fun onAnimationRepeat(animator: Animator) {}

    override fun onAnimationEnd(animator: Animator) {
        if (!canceled) {
            animator.startDelay = 0
            animator.start()
        }
    }

    /**
     * Animator.cancel() calls onAnimationCancel before onAnimationEnd, so this flag stops the
     * restart.
     */
    override fun onAnimationCancel(animator: Animator) {
        canceled = true
    }

    override fun onAnimationStart(animator: Animator) {
        canceled = false
    }
}
