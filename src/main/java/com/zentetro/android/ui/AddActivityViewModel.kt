/*
 * Keeps the add screen's state across configuration changes. shouldSave is always true for a new
 * message. Otherwise it compares the edited message with the stored copy that has the same id,
 * which is loaded from Realm once and then cached in originalMessage.
 */
package com.zentetro.android.ui

import android.arch.lifecycle.ViewModel
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.MediaUtil
import io.realm.Realm

class AddActivityViewModel: ViewModel() {

    var didSetDate = false

    var didSetTime = false

    var didSetRepeat = false

    var message: Message? = null

    var originalMessage: Message? = null

    var shouldSave: Boolean = false
    get() {
        if (isNew) {
            return true
        } else {
            if (message != null) {
                if (originalMessage == null) {
                    originalMessage = Realm.getDefaultInstance().where(Message::class.java).equalTo("id", message!!.id).findFirst()
                }

                if(originalMessage != null) {
                    return !originalMessage!!.isSame(message!!)
                }
            }
            // With no edited message, or no stored copy for its id, there is nothing to save.
            return false
        }
    }

    var mediaUtil: MediaUtil? = null

    var isNew = false

}
