/*
 * Forwards each click to PlayerActivity.handleOptionClick with the state captured at construction
 * and the clicked view.
 */
package com.tv.filx

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PlayerActivityClickListener(
    private val selectedIndex: Ref.IntRef,
    private val position: Int,
    private val options: List<*>,
    private val activity: PlayerActivity,
    private val layout: LinearLayout,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(it: View) {
        // selectedIndex is a shared IntRef box, so any change made through it is seen by every
        // holder of the same ref.
        PlayerActivity.handleOptionClick(selectedIndex, position, options, activity, layout, dialog, it)
    }
}
