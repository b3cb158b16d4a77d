/*
 * Last step of the center-button fade: when the fade ends, the button becomes INVISIBLE, which
 * still reserves its layout space.
 */
package com.tv.filx

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout

class CenterButtonHideListener(private val button: FrameLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        button.visibility = View.INVISIBLE
    }
}
