/*
 * Offers a phone call by opening the dialer with the first recipient's active value.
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

class Call : MessageService {
    override var serviceId = 6
    override var name: String = ScheduledApplication.appContext.getString(R.string.choose_call_title)

    override fun getIntent(message: Message, activity: Activity, numbers: List<String>?): Intent? {
        // Without recipients the dialer opens with no number. ACTION_DIAL only fills in the dialer
        // and never places the call.
        return Intent(Intent.ACTION_DIAL, Uri.parse("tel:${message.recipients.firstOrNull()?.active ?: ""}"))
    }
    /**
     * Disabled for more than one recipient, or for one recipient whose first emails value is an
     * email address. Zero recipients leave it enabled. The !! calls throw if emails is null or
     * that check yields null.
     */
    override fun isDisabled(message: Message) =
            message.recipients.size > 1 || (message.recipients.size == 1 && (message.recipients.first()!!.emails!!.size > 0
                    && message.recipients.first()!!.emails?.values?.first()?.let { it.isEmailAddress() }!!))
}
