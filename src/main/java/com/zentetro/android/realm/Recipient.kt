package com.zentetro.android.realm

import com.zentetro.android.utils.ContactUtil
import com.zentetro.android.utils.isEmailAddress
import com.zentetro.android.utils.isPhoneNumber
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.Serializable

@Suppress("PropertyName")
open class Recipient : RealmObject(), Serializable {
    @PrimaryKey
    var contactId: Long? = null

    var displayName: String? = null

    // Lazily picks the first phone number, or else the first email, as the active address
    var active: String? = null
        get() {
            // Assigning this field on a managed object needs a write transaction, so the first
            // read must not happen while a transaction is already open on this thread. If there is
            // neither a phone number nor an email, it stays null and the next read retries. The
            // transaction ends even when a lookup throws.
            if (field == null) {
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                try {
                    // Phone numbers win over emails. Both getters below never return null unless
                    // ContactUtil does.
                    if (phoneNumbers!!.size > 0) {
                        field = phoneNumbers?.values?.first()
                    } else if (emails!!.size > 0) {
                        field = emails?.values?.first()

                    }
                } finally {
                    realm.commitTransaction()
                    realm.close()
                }
            }
            return field
        }

    @Ignore
    var emails: HashMap<String, String>? = null
        get() {
            // Custom recipients are rebuilt on every read from displayName, which must be
            // non-null, under the single key "Email".
            if (isCustom) {
                val dict = HashMap<String, String>()
                if (displayName!!.isEmailAddress()) {
                    dict.put("Email", displayName!!)
                }
                field = dict
            } else if (field == null) {
                // A null type loads this kind as well as the other. Once set, even an empty map is
                // cached and not looked up again.
                field = when {
                    type == null -> ContactUtil.getEmails(this)
                    type == TYPE_EMAIL -> ContactUtil.getEmails(this)
                    else -> HashMap()
                }
            }
            return field
        }

    /**
     * "Ada Lovelace" gives "AL", "Ada" gives "A", and a null or empty name gives "". Empty pieces,
     * from spaces at either end or in a row, are left out.
     */
    val firstLetters: String
        get() {
            var letters = ""
            val splitName = displayName?.split(" ")?.filter { it.isNotEmpty() }
            if (splitName != null && splitName.isNotEmpty()) {
                letters += splitName.first().first()
                if (splitName.size > 1) {
                    letters += splitName.last().first()
                }
            }
            return letters
        }

    @Ignore
    var phoneNumbers: HashMap<String, String>? = null
        get() {
            // The same as emails, but keyed "Phone number".
            if (isCustom) {
                val dict = HashMap<String, String>()
                if (displayName!!.isPhoneNumber()) {
                    dict.put("Phone number", displayName!!)
                }
                field = dict
            } else if (field == null) {
                field = when {
                    type == null -> ContactUtil.getPhoneNumbers(this)
                    type == TYPE_PHONE -> ContactUtil.getPhoneNumbers(this)
                    else -> HashMap()
                }
            }
            return field
        }

    var picture: String? = null

    var isCustom: Boolean = false

    @Ignore
    var type: Int? = null

    /**
     * These are the values compared against type. They choose which contact maps are loaded.
     */
    companion object {
        val TYPE_PHONE = 0

        var TYPE_EMAIL = 1
            private set

    }

}
