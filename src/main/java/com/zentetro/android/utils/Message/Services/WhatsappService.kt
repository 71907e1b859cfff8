/*
 * Builds intents aimed at the WhatsApp app. With files, it shares them as image content URIs from
 * FileProvider alongside the text, choosing the single or multiple send action by file count.
 * Without files, it first tries a direct chat link, opened with ACTION_VIEW; when that does not
 * apply, it shares plain text. sendMessage uses the interface's default implementation, and the
 * numbers argument is not read.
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
import com.zentetro.android.utils.isPhoneNumber
import java.io.File

class WhatsappService : MessageService {

    override var name: String =
        ScheduledApplication.appContext.getString(R.string.choose_whatsapp_title)

    override var serviceId: Int = 2

    override fun getIntent(
        message: Message,
        activity: Activity,
        numbers: List<String>?
    ): Intent {
        val intent = Intent()
        intent.putExtra(Intent.EXTRA_TEXT, message.message)
        // ACTION_SEND is kept for text and for a single file; only two or more files switch it.
        intent.action = Intent.ACTION_SEND

        if (message.files.isNotEmpty()) {
            intent.type = "image/*"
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
                val file = message.files.first()
                val fileUri = FileProvider.getUriForFile(
                    activity,
                    "com.zentetro.android.fileprovider",
                    File(file?.path)
                )
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)

            }
            // This flag lets the receiving app read the content URIs handed out by FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        } else {

            // A direct chat link is used only with no files, exactly one recipient and an active
            // value that is set and passes isPhoneNumber, and otherwise this falls through to a
            // plain text share.
            if (message.recipients.size == 1) {
                val phone = message.recipients.first()?.active
                if (phone != null && phone.isPhoneNumber()) {
                    // Non-digits are stripped from the number and the text is URI-encoded. For
                    // example, an active value of "+1 (555) 010-2000" gives phone=15550102000, and
                    // a space in the text becomes %20.
                    val url =
                        "https://api.whatsapp.com/send?phone=${phone.replace(Regex("[^0-9]"), "")}&text=${Uri.encode(message.message)}"

                    // This early return builds a new intent, so the EXTRA_TEXT already put on
                    // intent is not used in this case; the text travels in the link instead.
                    return Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        setPackage("com.whatsapp")
                    }
                }
            }

            // This line is reached with no files when the recipient count is not one, or when the
            // single recipient's value is null or fails the phone check.
            intent.type = "text/plain"

        }
        // Setting the package sends the share straight to WhatsApp, with no chooser shown.
        intent.setPackage("com.whatsapp")

        return intent
    }

    override fun isDisabled(message: Message): Boolean {
        return super.isDisabled(message)
    }

    override fun sendMessage(message: Message, activity: Activity) {
        super.sendMessage(message, activity)
    }

}
