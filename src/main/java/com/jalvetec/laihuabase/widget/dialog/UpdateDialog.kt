/*
 * Shows an update prompt whose title, description and force flag come from the fragment's argument
 * bundle, read once in init. The close icon and the system back key both go through onCancelClick,
 * which does nothing while isForce is set. The download button runs downClick, if one was set, and
 * then dismisses. Callbacks are attached by chaining callback() before showing, and each lateinit
 * lambda is checked with isInitialized before it is invoked.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.android.laihuabase.R
import com.jalvetec.laihuabase.base.BaseDialogFragment

class UpdateDialog : BaseDialogFragment() , View.OnClickListener{

    var isForce = false
    override fun getResId(): Int {
        return R.layout.dialog_update
    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_update_download).setOnClickListener(this)
        // arguments!! throws if the fragment was created without a bundle, so build it through
        // getUpdateDialog.
        isForce = arguments!!.getBoolean("isForce")
        val title = arguments!!.getString("title")
        val desc = arguments!!.getString("desc")
        if (isForce) {
            // The close icon is only hidden here; its listener is still attached below, and
            // onCancelClick also refuses to close a forced update.
            requireView().findViewById<ImageView>(R.id.iv_update_close).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.iv_update_close).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_update_title).text = title
        requireView().findViewById<TextView>(R.id.tv_update_desc).text = desc
        // Lets a long description scroll inside the TextView rather than being cut off.
        requireView().findViewById<TextView>(R.id.tv_update_desc).movementMethod = ScrollingMovementMethod()
    }
    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_update_close->onCancelClick()
            // The check covers a dialog shown without callback(), and it dismisses either way.
            R.id.tv_update_download->{ if (this::downClick.isInitialized) downClick.invoke()
                dismissAllowingStateLoss()}
        }
    }
    // A forced update cannot be dismissed
    fun onCancelClick(){
        if(!isForce)  {
            if (this::cancelClick.isInitialized) cancelClick.invoke()
            dismissAllowingStateLoss()
        }

    }

    /**
     * Both parameters default to no-ops, so calling callback() even with no arguments initialises
     * both lambdas; it returns this for chaining.
     */
    fun callback(cancel: () -> Unit = {}, download:() -> Unit = {}): UpdateDialog {
        this.cancelClick = cancel
        this.downClick = download
        return this
    }

    lateinit var cancelClick : () -> Unit
    lateinit var downClick:() -> Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!,theme){
            /**
             * Routing the back key through onCancelClick stops a forced dialog from being closed
             * with back.
             */
            override fun onBackPressed() {
                onCancelClick()
            }
        }
    }
}
