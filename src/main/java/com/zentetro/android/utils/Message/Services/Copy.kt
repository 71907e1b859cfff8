/*
 * Copies the message text to the clipboard instead of launching another app, then shows a
 * confirmation toast.
 */
package com.zentetro.android.utils.Message.Services

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.Message.MessageService
import com.zentetro.android.utils.toast

class Copy : MessageService {
    override var serviceId = 5
    override var name: String = ScheduledApplication.appContext.getString(R.string.choose_copy_title)

    /**
     * Returning null makes getServices list this service whenever it is active, skipping the
     * resolve check.
     */
    override fun getIntent(message: Message, activity: Activity, numbers: List<String>?): Intent? = null
    /**
     * Overrides the default, which would pass a null intent to startActivity.
     */
    override fun sendMessage(message: Message, activity: Activity) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds only the text, labelled with the scheduled-message title, and none of the
        // message's files.
        val clip = ClipData.newPlainText(activity.getString(R.string.add_event_nav_title_scheduledmessage), message.message)
        clipboard.primaryClip = clip
        activity toast activity.getString(R.string.alert_copy_title)
    }
}
