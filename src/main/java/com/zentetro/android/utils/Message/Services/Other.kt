/*
 * Offers a generic share through the system app chooser instead of one fixed app. sendMessage
 * builds its intent itself. When files are attached, each path becomes a FileProvider content URI,
 * and the files are sent as image streams together with the text, with read permission granted.
 * Otherwise only the text is shared, as plain text. getIntent returns null, so this service yields
 * a usable intent only through sendMessage.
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

class Other : MessageService {

    override var name: String =
            ScheduledApplication.appContext.getString(R.string.choose_all_title)

    /**
     * Identifier 7 sets this service apart from the others in this package: SMS is 1, WhatsApp is
     * 2 and Telegram is 4.
     */
    override var serviceId: Int = 7

    override fun getIntent(
        message: Message,
        activity: Activity,
        numbers: List<String>?
    ): Intent? {
        return null
    }

    override fun isDisabled(message: Message): Boolean {
        return super.isDisabled(message)
    }

    override fun sendMessage(message: Message, activity: Activity) {

        if (message.files.isNotEmpty()) {
            val intent = Intent()

            intent.putExtra(Intent.EXTRA_TEXT, message.message)

            // Two or more files use ACTION_SEND_MULTIPLE with a URI list, so three attachments
            // give a three-item list. Exactly one file uses ACTION_SEND with a single
            // EXTRA_STREAM.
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
            intent.type = "image/*"
            // Without this flag, the receiving app could not open the content URIs that
            // FileProvider hands out.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Wrapping the intent in a chooser shows the app picker every time instead of going
            // straight to a remembered default.
            activity.startActivity(
                Intent.createChooser(
                    intent,
                    activity.getString(R.string.choose_all_title)
                )
            )

        } else {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, message.message)
            intent.type = "text/plain"
            activity.startActivity(
                Intent.createChooser(
                    intent,
                    activity.getString(R.string.choose_all_title)
                )
            )
        }
    }

}
