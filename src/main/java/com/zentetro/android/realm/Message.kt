/*
 * Defines the scheduled message stored in Realm: its text, send date, repeat and snooze codes,
 * flags, recipients and attached files. The id and lastNotified are filled in lazily when first
 * read, and both getters open the default Realm to do it. isSame compares two messages field by
 * field and then element by element. send passes the message and a FragmentManager to MessageUtil.
 */
package com.zentetro.android.realm

import android.support.v4.app.FragmentManager
import com.zentetro.android.utils.Message.MessageUtil
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Message : RealmObject() {

    var message: String? = null
    @PrimaryKey var id: Int? = null
        get() {
            // A missing id becomes the highest stored id plus one, for example 7 gives 8. With no
            // stored messages, max returns null, so the result is -1 + 1 = 0. The Realm instance
            // is closed by use.
            if (field == null) {
                field = (Realm.getDefaultInstance().use { it.where(Message::class.java).max("id")?.toInt() } ?: -1) + 1
            }
            return field
        }
    var date = Date()
        set(value) {
            field = value
            lastNotified = value
        }
    var repeatType: Int = Message.REPEAT_NONE
    var autoSend: Boolean = false
    var isBirthday: Boolean = false
    var isArchive: Boolean = false
    var recipients: RealmList<Recipient> = RealmList()
    var snooze: Int = SNOOZE_NONE
    var lastNotified: Date? = null
        get() {
            // An unset lastNotified falls back to date, and that write is wrapped in a transaction
            // on the default Realm.
            if (field == null) {
                val realm = Realm.getDefaultInstance()

                realm.beginTransaction()
                field = date
                realm.commitTransaction()
                realm.close()
            }
            return field
        }

    var files: RealmList<MessageFile> = RealmList()

    var didCopy: Boolean = false

    /**
     * Convenience function for checking if two messages have the same contents.
     */
    fun isSame(m: Message): Boolean {
        // The scalar fields and list sizes are checked first, so the indexed loops below never
        // read past the end of m's lists. snooze, lastNotified and didCopy are not compared.
        if (this.message != m.message ||
                this.id != m.id ||
                this.date != m.date ||
                this.repeatType != m.repeatType ||
                this.autoSend != m.autoSend ||
                this.isBirthday != m.isBirthday ||
                this.isArchive != m.isArchive ||
                this.recipients.size != m.recipients.size ||
                this.files.size != m.files.size) {
            return false
        }

        var sameRecipients = 0
        // Recipients are matched by position, so the same recipients in a different order make the
        // messages differ.
        for ((index, recipient) in recipients.withIndex()) {
            if (m.recipients[index]!!.contactId == recipient.contactId &&
                    m.recipients[index]!!.displayName == recipient.displayName &&
                    m.recipients[index]!!.active == recipient.active) {
                sameRecipients++
            }
        }

        var sameFiles = 0
        for ((index, file) in files.withIndex()) {
            if (m.files[index]!!.path == file.path) {
                sameFiles++
            }
        }

        return sameRecipients == recipients.size && sameFiles == files.size
    }

    fun send(fragmentManager: FragmentManager) {
        MessageUtil.sendMessage(this, fragmentManager)
    }

    companion object {
        /**
         * These plain Int codes are the values stored in snooze and repeatType.
         */
        val FILE_PICKED_IMAGE = 0
        val FILE_SHOT_IMAGE = 1

        val SNOOZE_NONE = 0
        val SNOOZE_FIFTEEN_MIN = 1
        val SNOOZE_HOUR = 2
        val SNOOZE_THREE_HOURS = 3
        val SNOOZE_DAY = 4

        val REPEAT_NONE = 0
        val REPEAT_DAILY = 1
        val REPEAT_WEEKLY = 2
        val REPEAT_TWO_WEEKS = 3
        val REPEAT_MONTHLY = 4
        val REPEAT_YEARLY = 5
        val REPEAT_WEEKDAYS = 6
    }
}
