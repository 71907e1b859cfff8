/*
 * Offers a bottom sheet of media choices for one message: pick an image, shoot an image, or remove
 * the attached files. Every action goes through the MediaUtil passed to getInstance. getInstance
 * sets the activity, message and media helper as plain fields, and onViewCreated wires nothing
 * unless all three are set and the fragment is added.
 */
package com.zentetro.android.ui

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.MediaUtil
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.show

import io.realm.RealmList

class PickMediaBottomSheetDialog: BottomSheetDialogFragment() {
    var activity: Activity? = null
    var message: Message? = null
    var mediaUtil: MediaUtil? = null

    companion object {
        /**
         * Sets the three fields directly on a new instance, without fragment arguments.
         */
        fun getInstance(activity: Activity, message: Message, mediaUtil: MediaUtil): PickMediaBottomSheetDialog {
            var instance = PickMediaBottomSheetDialog()
            instance.activity = activity
            instance.message = message
            instance.mediaUtil = mediaUtil
            return instance
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.media_picker, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If any of the three fields is null, the sheet stays inflated but no actions are wired.
        activity ?: return
        val message = message ?: return
        mediaUtil ?: return

        if(!isAdded) {
            return
        }

        // The remove option appears only when the message already has files.
        if(message.files.size > 0) {
            this.view!!.findViewById<LinearLayout>(R.id.removeImages).show()
            this.view!!.findViewById<LinearLayout>(R.id.removeImages).setOnClickListener {
                // Clearing the files assigns an empty RealmList. The activity's text views are
                // then refreshed and the sheet that MediaUtil holds is dismissed.
                this.message?.files = RealmList()
                this.mediaUtil?.setActivityTextViews()
                this.mediaUtil?.mediaPickSheet?.dismiss()
            }
        } else {
            this.view!!.findViewById<LinearLayout>(R.id.removeImages).hide()
        }

        this.view!!.findViewById<LinearLayout>(R.id.pickImage).setOnClickListener {
            this.mediaUtil?.pickImage()
        }

        this.view!!.findViewById<LinearLayout>(R.id.shootImage).setOnClickListener {
            this.mediaUtil?.shootImage()
        }
    }
}
