/*
 * Shows the edit controller layout and then hides the edit gesture layout in the callback's
 * fragment. Both lookups use view!!, so running it once the fragment has no view throws.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.edit.EditControllerLayout
import com.jalvetec.smartoon.ui.creative.edit.EditGestureLayout

internal class MaterialSelectedRunnable(private val callback: CreativeFragment.EditCallback) :
    Runnable {
    override fun run() = callback.fragment.run {
        view!!.findViewById<EditControllerLayout>(R.id.edit_controller_layout)
            .show()
        view!!.findViewById<EditGestureLayout>(R.id.edit_gesture_layout).hide()
    }
}
