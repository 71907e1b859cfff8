/*
 * Defines one way of sending a Message: each service supplies an id, a display name and an intent,
 * and by default sendMessage launches that intent.
 */
package com.zentetro.android.utils.Message

import android.app.Activity
import android.content.Intent
import com.zentetro.android.realm.Message

interface MessageService {
    companion object

    fun getIntent(message: Message, activity: Activity, numbers: List<String>? = null): Intent?
    fun isDisabled(message: Message): Boolean = false
    fun sendMessage(message: Message, activity: Activity) {
        activity.startActivity(getIntent(message, activity))
    }

    var serviceId: Int
    var name: String
}
