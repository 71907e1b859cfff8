/*
 * Builds a share intent aimed at the Telegram app by its package name. The text always goes in
 * EXTRA_TEXT. Attached files become FileProvider content URIs typed as images, with read
 * permission granted. With no files, the share is plain text. The numbers argument is not read,
 * and sendMessage defers to the interface's default implementation.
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

class Telegram : MessageService {

    override var name: String =
        ScheduledApplication.appContext.getString(R.string.choose_telegram_title)

    override var serviceId: Int = 4

    override fun getIntent(
        message: Message,
        activity: Activity,
        numbers: List<String>?
    ): Intent {
        val intent = Intent()
        intent.putExtra(Intent.EXTRA_TEXT, message.message)
        // ACTION_SEND is the default and is replaced only when two or more files are attached.
        intent.action = Intent.ACTION_SEND

        if (message.files.isNotEmpty()) {
            intent.type = "image/*"

        // Two files give ACTION_SEND_MULTIPLE with a two-item URI list. One file keeps ACTION_SEND
        // with a single stream.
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
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        } else {

            intent.type = "text/plain"

        }
        // Setting the package skips the chooser, so the intent resolves to no activity when that
        // app is not installed.
        intent.setPackage("org.telegram.messenger")
        return intent
    }

    override fun isDisabled(message: Message): Boolean {
        return super.isDisabled(message)
    }

    override fun sendMessage(message: Message, activity: Activity) {
        super.sendMessage(message, activity)
    }

}
