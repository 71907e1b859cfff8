/*
 * Drives the message editor, AddActivity, through Robolectric. A new message is filled in step by
 * step and saved together with its alarm; an unchanged stored message opens the send sheet; a
 * recipient chip's popup switches or removes a number. Contacts are added to the test provider and
 * come back from the contact picker as a JSON extra. The main looper is idled after each
 * interaction so that posted work finishes before the asserts.
 */
package com.zentetro.android

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.afollestad.materialdialogs.DialogAction
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.Recipient
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.ContactSelectActivity
import com.zentetro.android.ui.SendMessageBottomSheet
import com.zentetro.android.utils.Message.toJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class AddMessageTest : AppTest() {
    /**
     * setup runs create, start, resume and visible, so views are laid out and have the sizes that
     * tap relies on.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(AddActivity::class.java, intent).setup().get()

    private fun View.tap(x: Float, y: Float) {
        // Sends a down and then an up at the same point, in view coordinates. Idling afterwards
        // lets the handlers posted by the list run.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    private fun pickContact(activity: AddActivity, id: Long) {
        val list = activity.findViewById<RecyclerView>(R.id.recipientsRecyclerView)
        // Taps the right edge of the recipient list at mid-height; this must start
        // ContactSelectActivity.
        list.tap(list.width - 1f, list.height / 2f)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(ContactSelectActivity::class.java.name, request.component!!.className)
        val ada = Recipient().apply { contactId = id; displayName = "Ada Lovelace" }
        // Answers that request the way the picker does: RESULT_OK with the chosen Recipient list
        // serialized under "contacts".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("contacts", arrayListOf(ada).toJson()))
        idle()
    }

    @Test
    fun newMessageNeedsAllFieldsThenIsStoredScheduledAndCloses() {
        val activity = launch()
        val fab = activity.findViewById<View>(R.id.fab)
        // Two days ahead at 10:30, so the date is in the future whenever the test runs.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 2); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30) }
        listOf({ pickContact(activity, addContact("Ada Lovelace", listOf("+15550001"))) }, {
            activity.findViewById<View>(R.id.editDate).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE))
                getButton(BUTTON_POSITIVE).performClick()
            }
        }, {
            activity.findViewById<View>(R.id.editTime).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(10, 30); getButton(BUTTON_POSITIVE).performClick() }
        }, { activity.findViewById<EditText>(R.id.editMessage).setText("Hi") }).forEach {
            assertFalse(fab.isEnabled)
            it()
            idle()
        }
        assertTrue(fab.isEnabled)
        activity.findViewById<View>(R.id.editRepeat).performClick()
        // The index assigned is the repeat constant itself, and the saved repeatType must equal
        // it.
        latestDialog().apply { selectedIndex = Message.REPEAT_WEEKLY }.press(DialogAction.POSITIVE)
        fab.performClick()
        idle()

        val saved = messages().single()
        // Only year through minute are compared, so the leftover seconds in day do not matter.
        val minute = SimpleDateFormat("yyyyMMddHHmm")
        assertEquals(minute.format(day.time), minute.format(saved.date))
        assertEquals(listOf("Hi", Message.REPEAT_WEEKLY, "Ada Lovelace"), listOf(saved.message, saved.repeatType, saved.recipients.single().displayName))
        // Exactly one alarm is set, at the stored message time.
        assertEquals(saved.date.time, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().triggerAtTime)
        // Saving also closes the editor.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unchangedStoredMessageOffersTheSendSheet() {
        val stored = storeMessage("Hi", Date(), "Ada")
        // message_id is the extra by which the editor loads a stored message.
        val activity = launch(Intent(app, AddActivity::class.java).putExtra("message_id", stored.id!!))
        val fab = activity.findViewById<ImageView>(R.id.fab)
        // An unchanged stored message shows the send icon instead of the save icon.
        assertEquals(R.drawable.ic_send_white_24dp, shadowOf(fab.drawable).createdFromResId)
        fab.performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is SendMessageBottomSheet })
        // An id with no stored message makes the editor finish at once.
        assertTrue(launch(Intent(app, AddActivity::class.java).putExtra("message_id", 99)).isFinishing)
    }

    @Test
    fun recipientChipPopupPicksAnotherNumberOrRemovesTheRecipient() {
        val activity = launch()
        pickContact(activity, addContact("Ada Lovelace", listOf("+15550001", "+15550002")))
        val list = activity.findViewById<RecyclerView>(R.id.recipientsRecyclerView)
        val chip = list.getChildAt(0)
        // Taps the middle of the first chip; the y value assumes the chip starts at the top of the
        // list.
        list.tap(chip.left + chip.width / 2f, chip.height / 2f)
        val wrapper = activity.findViewById<View>(R.id.contact_spinner_wrapper)
        val popup = activity.findViewById<ViewGroup>(R.id.contact_spinner_content)
        assertEquals(View.VISIBLE, wrapper.visibility)
        // The popup rows are the contact's numbers in order, so row 1 is the second number.
        popup.getChildAt(1).performClick()
        val recipients = activity.model.message!!.recipients
        // active holds the number chosen for this recipient.
        assertEquals("+15550002", recipients.single().active)
        popup.getChildAt(0).findViewById<View>(R.id.recipientPopupRemove).performClick()
        // Removing the only recipient empties the list, hides the popup and disables the save
        // button again.
        assertEquals(listOf(0, View.GONE), listOf(recipients.size, wrapper.visibility))
        assertFalse(activity.findViewById<View>(R.id.fab).isEnabled)
    }
}
