/*
 * Drives ContactSelectActivity against contacts added to the test provider. The list loads in the
 * background, is sorted by name with a section letter on the first row of each letter, and can be
 * searched by name or number. A typed number is accepted as a custom entry, and the selection
 * comes back as JSON under "contacts" when the screen closes. A second test checks a contact with
 * no name, and that recreating the screen keeps one list and the preselected contacts.
 */
package com.zentetro.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.futuremind.recyclerviewfastscroll.FastScroller
import com.zentetro.android.realm.Recipient
import com.zentetro.android.ui.ContactSelectActivity
import com.zentetro.android.utils.Message.fromJson
import com.zentetro.android.utils.Message.toJson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ContactPickerTest : AppTest() {
    @Test
    fun listsSearchesTogglesAndReturnsSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        addContact("Cara Diaz", phones = listOf("555 3333"), birthday = "1990-05-04")
        addContact("Bob Stone", emails = listOf("bob@stone.com"))
        addContact("Ann Lee", phones = listOf("555 1111", "555 2222"))
        addContact("Al Ng", phones = listOf("555 4444"))
        val activity = Robolectric.buildActivity(ContactSelectActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.contacts_recyclerview)
        // Loading runs off the main thread, so the test polls until all four contacts are listed.
        waitFor { list.adapter.itemCount == 4 }
        fun row(i: Int): View {
            // Advances the main looper by 50 ms first, so rows are bound before they are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            return list.findViewHolderForAdapterPosition(i).itemView
        }
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        // Each entry holds the section letter, name and numbers. The letter appears only on the
        // first row for that letter, several numbers are joined with ", ", and a contact without a
        // phone shows its e-mail.
        assertEquals(listOf("A Al Ng 555 4444", " Ann Lee 555 1111, 555 2222", "B Bob Stone bob@stone.com", "C Cara Diaz 555 3333"),
                (0..3).map { "${text(it, R.id.section_indicator_text)} ${text(it, R.id.contact_name)} ${text(it, R.id.contact_number)}" })
        val scroller = activity.findViewById<FastScroller>(R.id.fastscroll)
        // A touch at 90% of the scroller's height lands in the last section, so the bubble shows
        // "C".
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, scroller.width - 2f, scroller.height * 0.9f, 0))
        assertEquals("C", (scroller.getChildAt(0) as TextView).text)
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_search).actionView as SearchView
        fun find(query: String): List<String> {
            search.setQuery(query, false)
            return (0 until list.adapter.itemCount).map { text(it, R.id.contact_name) }
        }
        // Search matches part of a name regardless of case, or part of a number.
        assertEquals(listOf("Bob Stone"), find("ston"))
        assertEquals(listOf("Ann Lee"), find("2222"))
        assertEquals(listOf<String>(), find("zzz"))
        // A query that looks like a phone number lists itself as the only row.
        assertEquals(listOf("+1 555 9876"), find("+1 555 9876"))
        row(0).performClick()
        // Clearing the query brings back the four contacts. Row 1 (Ann Lee) is then selected and
        // unselected, and row 2 (Bob Stone) is selected.
        find("")
        row(1).performClick()
        row(1).performClick()
        row(2).performClick()
        assertEquals(View.VISIBLE, row(2).findViewById<View>(R.id.checkbox).visibility)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.checkbox).visibility)
        // Home closes the picker with RESULT_OK; the typed number comes first in the result and is
        // marked isCustom.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = arrayListOf<Recipient>().fromJson(shadowOf(activity).resultIntent.getStringExtra("contacts"))
        assertEquals(listOf("+1 555 9876", "Bob Stone"), picked.map { it.displayName })
        assertEquals(true, picked[0].isCustom)
    }

    @Test
    fun namelessContactAndRecreatedScreenKeepOneListAndSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A contact with a null name must still be listed.
        addContact(null, phones = listOf("555 0000"))
        val ann = Recipient().apply { contactId = addContact("Ann Lee", phones = listOf("555 1111")); displayName = "Ann Lee" }
        val controller = Robolectric.buildActivity(ContactSelectActivity::class.java,
                Intent(app, ContactSelectActivity::class.java).putExtra("contacts", arrayListOf(ann).toJson())).setup()
        waitFor { controller.get().findViewById<View>(R.id.progressbar).visibility != View.VISIBLE }
        // Recreating the screen, as on rotation, must not duplicate rows or lose the selection.
        val activity = controller.recreate().get()
        waitFor { activity.findViewById<View>(R.id.progressbar).visibility != View.VISIBLE }
        val list = activity.findViewById<RecyclerView>(R.id.contacts_recyclerview)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Empty text is mapped to null, so the nameless row compares equal to null; that row comes
        // before Ann Lee.
        assertEquals(listOf(null, "Ann Lee"), (0 until list.adapter.itemCount).map { list.findViewHolderForAdapterPosition(it).itemView.findViewById<TextView>(R.id.contact_name).text?.toString()?.ifEmpty { null } })
        // Clicking the preselected Ann unselects her.
        list.findViewHolderForAdapterPosition(1).itemView.performClick()
        activity.finish()
        // Finishing still sets a result, here with an empty selection.
        assertEquals(listOf<Recipient>(), arrayListOf<Recipient>().fromJson(shadowOf(activity).resultIntent.getStringExtra("contacts")))
    }
}
