/*
 * Unit checks of AddActivityViewModel.shouldSave and Message.isSame, against stored messages and
 * freshly built ones.
 */
package com.zentetro.android

import com.zentetro.android.realm.Message
import com.zentetro.android.realm.MessageFile
import com.zentetro.android.realm.Recipient
import com.zentetro.android.ui.AddActivityViewModel
import io.realm.Realm
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class ComposeRulesTest : AppTest() {
    @Test
    fun shouldSaveNewAlwaysStoredOnlyWhenChanged() {
        // A new message is always saved; a message whose id has no stored counterpart is not.
        assertTrue(AddActivityViewModel().apply { isNew = true }.shouldSave)
        assertFalse(AddActivityViewModel().apply { message = Message().apply { id = 99 } }.shouldSave)
        val stored = storeMessage("Hi", Date(), "Ada")
        // copyFromRealm gives an unmanaged copy, so its text can be changed outside a transaction.
        val edit = AddActivityViewModel().apply { message = Realm.getDefaultInstance().copyFromRealm(stored) }
        assertFalse(edit.shouldSave)
        edit.message!!.message = "Hello"
        assertTrue(edit.shouldSave)
    }

    @Test
    fun isSameSeesEveryFieldAndRecipientAndFileOrder() {
        // Builds an equal message on each call, with two recipients and two files in the same
        // order.
        fun make() = Message().apply {
            id = 5
            message = "Hi"
            date = Date(1_000_000)
            listOf("Ada", "Bob").forEachIndexed { i, name ->
                recipients.add(Recipient().apply { contactId = i.toLong(); displayName = name; active = "+1$i" })
                files.add(MessageFile("$name.jpg", i))
            }
        }
        assertTrue(make().isSame(make()))
        // Fifteen changes, each to one field of the message, its recipients or its files; these
        // include swapping the order of the two recipients or the two files.
        listOf<Message.() -> Unit>({ message = "Ho" }, { id = 6 }, { date = Date(2_000_000) }, { repeatType = Message.REPEAT_DAILY },
                { autoSend = true }, { isBirthday = true }, { isArchive = true },
                { recipients.removeAt(1) }, { recipients.add(0, recipients.removeAt(1)) }, { recipients[0]!!.contactId = 7 },
                { recipients[0]!!.displayName = "Al" }, { recipients[0]!!.active = "+19" },
                { files.removeAt(1) }, { files.add(0, files.removeAt(1)) }, { files[0]!!.path = "x.jpg" }
        ).forEachIndexed { i, change ->
            val changed = make().apply(change)
            // isSame must fail in both directions; the index in the failure message names the
            // change that went undetected.
            assertFalse("change $i", make().isSame(changed) || changed.isSame(make()))
        }
    }
}
