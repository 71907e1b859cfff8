/*
 * Sends the message by mail to every recipient whose active value is an email address.
 */
package com.zentetro.android.utils.Message.Services

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.Message.MessageService
import com.zentetro.android.utils.isEmailAddress

class Email : MessageService {
    override var serviceId = 8
    override var name: String = ScheduledApplication.appContext.getString(R.string.choose_email_title)

    override fun getIntent(message: Message, activity: Activity, numbers: List<String>?): Intent? {
        return Intent().apply {
            val recipients = arrayListOf<String>()
            message.recipients.forEach {
                val address = it.active
                if(address != null && address.isEmailAddress()){
                    recipients.add(address)
                }
            }
            putExtra(Intent.EXTRA_TEXT, message.message)
            data = Uri.parse("mailto:${recipients.joinToString(",")}")
            action = Intent.ACTION_SENDTO
        }
    }
    /**
     * Any email recipient enables it. Otherwise it is disabled only when files are attached, so a
     * text-only message with no email recipient stays enabled.
     */
    override fun isDisabled(message: Message): Boolean {
        message.recipients.forEach {
            val address = it.active
            if(address != null && address.isEmailAddress()) return false
        }
        return message.files.size != 0
    }
}
