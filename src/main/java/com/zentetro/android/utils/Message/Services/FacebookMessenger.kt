/*
 * Builds a share intent aimed at the Facebook Messenger package, carrying the message text and any
 * attached files as image streams.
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

class FacebookMessenger : MessageService {
    override var serviceId = 3
    override var name: String = ScheduledApplication.appContext.getString(R.string.choose_facebook_title)

    override fun getIntent(message: Message, activity: Activity, numbers: List<String>?): Intent {
        return Intent().apply {
            putExtra(Intent.EXTRA_TEXT, message.message)
            action = Intent.ACTION_SEND
            // Two or more files switch to ACTION_SEND_MULTIPLE with a URI list. One file keeps
            // ACTION_SEND with a single stream.
            if(message.files.size > 0){
                type = "image/*"
                if(message.files.size > 1){
                    action = Intent.ACTION_SEND_MULTIPLE
                    val uris = arrayListOf<Uri>()
                    message.files.forEach {
                        // The authority must match a FileProvider the app declares, or
                        // getUriForFile throws.
                        val uri = FileProvider.getUriForFile(activity, "com.zentetro.android.fileprovider", File(it.path))
                        uris.add(uri)
                    }
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                }else{
                    putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.zentetro.android.fileprovider", File(message.files.first()?.path)))
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }else{
                type = "text/plain"
            }
            // Because the intent is tied to one package, resolveActivity in getServices fails when
            // Messenger is absent, which hides this service.
            setPackage("com.facebook.orca")
        }
    }
}
