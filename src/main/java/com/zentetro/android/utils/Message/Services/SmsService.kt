/*
 * Sends a message through SMS apps. sendMessage collects each recipient's active value, skipping
 * nulls, and passes the list to getIntent. For text-only messages, getIntent joins the values into
 * an smsto: URI. When files are attached, getIntent instead builds an image share intent with the
 * text in EXTRA_TEXT, and the collected addresses are not placed on that intent.
 */
package com.zentetro.android.utils.Message.Services

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.Message.MessageService
import java.io.File

class SmsService : MessageService {

    override var name: String =
        ScheduledApplication.appContext.getString(R.string.service_sms)

    override var serviceId: Int = 1

    override fun getIntent(
        message: Message,
        activity: Activity,
        numbers: List<String>?
    ): Intent {

        // Each number is followed by a semicolon, so ["111", "222"] becomes "111;222;". A null or
        // empty list leaves the string empty.
        var addresses = ""
        numbers?.forEach {
            addresses += "$it;"
        }
        // ACTION_SENDTO remains only in the text branch, because both file branches overwrite the
        // action below.
        val intent = Intent(Intent.ACTION_SENDTO)

        if (message.files.isNotEmpty()) {
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_TEXT, message.message)
            if (message.files.count() > 1) {
                intent.action = Intent.ACTION_SEND_MULTIPLE
                val uriList = ArrayList<Uri>()
                message.files.forEach {
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "com.zentetro.android.fileprovider",
                        File(it.path)
                    )
                    uriList.add(uri)
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
            } else {
                intent.action = Intent.ACTION_SEND
                val file = message.files.first()
                val fileUri = FileProvider.getUriForFile(
                    activity,
                    "com.zentetro.android.fileprovider",
                    File(file?.path)
                )
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)

            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        } else {
            // The sms_body extra carries the text for SENDTO, since the smsto: URI holds only the
            // addresses.
            intent.putExtra("sms_body", message.message)
            intent.data = Uri.parse("smsto:$addresses")
        }
        return intent
    }

    override fun isDisabled(message: Message): Boolean {
        return super.isDisabled(message)
    }

    override fun sendMessage(message: Message, activity: Activity) {

        val addresses = ArrayList<String>()

        message.recipients.forEach {
            // Recipients whose active value is null are dropped, so the address list can be
            // shorter than the recipient list.
            it.active?.let { address -> addresses.add(address) }
        }

        activity.startActivity(getIntent(message, activity, addresses))
    }

}
