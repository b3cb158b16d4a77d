/*
 * When the animation it listens to ends, fades the button to fully transparent over 350 ms while
 * resetting its scale to 1, then chains CenterButtonHideListener.
 */
package com.tv.filx

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout

class CenterButtonAnimationListener(private val button: FrameLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        button.animate()
            .alpha(0f).scaleX(1f).scaleY(1f)
            .setDuration(350)
            .setListener(CenterButtonHideListener(button))
            .start()
    }
}
