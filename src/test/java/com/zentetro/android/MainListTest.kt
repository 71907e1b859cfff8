/*
 * Robolectric tests of the main list and the archive list: which messages show and in what order,
 * what each row shows and how it is coloured, which dialogs appear on launch, the ad banner, the
 * permission request chain, menu navigation and the row actions. Messages are stored through the
 * shared storeMessage helper, some after the screen already exists, so the lists are expected to
 * follow store changes live. rows forces a layout before any child row is read. opened consumes
 * the intents the screen started.
 */
package com.zentetro.android

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.android.billingclient.api.BillingClient
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.ArchiveActivity
import com.zentetro.android.ui.MainActivity
import com.zentetro.android.ui.SettingsActivity
import com.zentetro.android.utils.PremiumUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class MainListTest : AppTest() {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    /**
     * setup takes the activity through create, start and resume, then idles so that work posted
     * during launch has run before assertions.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Robolectric does not lay views out by itself, so the list is measured and laid out at a
     * fixed 1080 by 1920 before its children are read; only rows that fit that height come back,
     * which covers the three or fewer rows used here.
     */
    private fun rows(a: Activity): List<View> {
        idle()
        val list = a.findViewById<RecyclerView>(R.id.itemRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Returns a View visibility constant for the empty-list placeholder.
     */
    private fun placeholder(a: Activity) = a.findViewById<View>(R.id.noItemsPlaceholder).visibility
    /**
     * Each call removes one started intent and yields null once none are left; the
     * denied-permission case depends on that null.
     */
    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun listsNonArchivedByDateLiveWithPlaceholder() {
        val a = main()
        // With an empty store the placeholder shows.
        assertEquals(View.VISIBLE, placeholder(a))
        val later = Date(System.currentTimeMillis() + 40 * day)
        val sooner = Date(System.currentTimeMillis() + 3 * day)
        // Stored after the activity was created, so the rows below prove that the list updates
        // live.
        storeMessage("Later", later, "Carl Doe")
        // An archived message, expected to be left out of the main list.
        storeMessage("Old", sooner, "Zed", archived = true)
        storeMessage("Sooner", sooner, "Ann", "Bob")
        val rows = rows(a)
        assertEquals(2, rows.size)
        assertEquals(View.GONE, placeholder(a))
        assertEquals(listOf("G", "Ann, Bob", "Sooner"), listOf(R.id.recipientLetter, R.id.messageRecipients, R.id.messageContent).map { rows[0].text(it) })
        // Month abbreviation and day number, formatted in the default locale, the same way the
        // expected values are built.
        assertEquals(listOf("CD", "Later", SimpleDateFormat("MMM").format(later), SimpleDateFormat("d").format(later)),
                listOf(R.id.recipientLetter, R.id.messageContent, R.id.messageMonth, R.id.messageDay).map { rows[1].text(it) })
    }

    @Test
    fun rowsColouredByTodayPastFutureWithAutoSendOrRepeatIcon() {
        val now = System.currentTimeMillis()
        // Pins Robolectric's clock to the wall time, so the app's idea of today agrees with dates
        // built from now.
        SystemClock.setCurrentTimeMillis(now)
        val a = main()
        storeMessage("Past", Date(now - 3 * day), "Ann")
        storeMessage("Today", Date(now), "Ann")
        storeMessage("Auto", Date(now + 3 * day), "Ann") { autoSend = true; repeatType = Message.REPEAT_DAILY }
        storeMessage("Repeat", Date(now + 4 * day), "Ann") { repeatType = Message.REPEAT_WEEKLY }
        val rows = rows(a)
        // Rows are in date order: past, today and two future rows, expected as light primary,
        // primary and grey twice.
        assertEquals(listOf(R.color.colorPrimaryLight, R.color.colorPrimary, R.color.colorLighterGrey, R.color.colorLighterGrey).map { a.getColor(it) },
                rows.map { (it.findViewById<View>(R.id.messageDateContainer).background as ColorDrawable).color })
        // The icon shows only for the auto-send and repeating rows.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.messageIcon).visibility })
        // drop(2) keeps the two future rows; the auto-send icon is expected at -30 degrees and the
        // repeat icon unrotated.
        assertEquals(listOf(-30f, 0f), rows.drop(2).map { it.findViewById<View>(R.id.messageIcon).rotation })
    }

    @Test
    fun reviewPromptOnlyOnFourthOpen() {
        val settings = ScheduledSettings.getSettings()
        // With a stored count of 5 no dialog appears; with 4 the review dialog appears.
        settings.setTimesAppOpened(5)
        main()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        settings.setTimesAppOpened(4)
        val a = main()
        assertEquals(a.getString(R.string.alert_review_app_title), latestDialog().titleView.text)
        latestDialog().press(DialogAction.POSITIVE)
        // The positive button is expected to start an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, opened(a).action)
    }

    @Test
    fun removedSubscriptionDialogOnceAfterFinishedOnboarding() {
        val settings = ScheduledSettings.getSettings()
        // Before onboarding is finished, launch shows no dialog.
        main()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        settings.setDidFinishOnboarding(true)
        val a = main()
        assertEquals(a.getString(R.string.alert_removed_subscription_title), latestDialog().titleView.text)
        // Showing the dialog stores the flag, so the third launch adds no dialog and the total
        // stays at one.
        assertTrue(settings.getDidShowRemovedSubscriptionDialog())
        main()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun bannerHiddenOnlyWhenAdFree() {
        assertEquals(View.VISIBLE, main().findViewById<View>(R.id.adView).visibility)
        // After the ad-free product is given as owned, a fresh launch is expected to hide the
        // banner.
        BillingClient.giveOwnedForTest(PremiumUtil.AD_FREE_SKU)
        assertEquals(View.GONE, main().findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun givePermissionsAsksSmsThenPhoneStateThenToasts() {
        // This extra makes the main screen start the permission request chain.
        val give = Intent(app, MainActivity::class.java).putExtra("give_permissions", true)
        // Plays the system permission dialog: reads the request intent Robolectric captured,
        // grants the permission if asked to, then returns a result carrying the same names and one
        // grant or deny code; it returns the permissions that were asked for.
        fun answer(a: Activity, permission: String, granted: Boolean = true): List<String> {
            val request = opened(a)
            val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            if (granted) shadowOf(app).grantPermissions(permission)
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
            return asked.toList()
        }
        val denied = main(give)
        // Denying SEND_SMS ends the chain, so no further request is started.
        assertEquals(listOf(SEND_SMS), answer(denied, SEND_SMS, granted = false))
        assertEquals(null, opened(denied))
        val a = main(give)
        assertEquals(listOf(SEND_SMS), answer(a, SEND_SMS))
        assertEquals(listOf(READ_PHONE_STATE), answer(a, READ_PHONE_STATE))
        // Granting both permissions, SMS first, leads to the success toast.
        assertEquals(a.getString(R.string.autosend_permission_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closedListsStopFollowingChanges() {
        // Both list screens are created and destroyed before any data changes.
        val screens = listOf(MainActivity::class.java, ArchiveActivity::class.java).map { Robolectric.buildActivity(it).setup() }
        screens.forEach { it.destroy() }
        storeMessage("Open", Date(), "Ann")
        storeMessage("Old", Date(), "Bob", archived = true)
        idle()
        // Both placeholders are still visible, so destroyed screens no longer react to stored
        // messages.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), screens.map { placeholder(it.get()) })
    }

    @Test
    fun addButtonAndMenuOpenScreens() {
        val a = main()
        a.findViewById<View>(R.id.addButton).performClick()
        shadowOf(a).clickMenuItem(R.id.menu_item_archive)
        shadowOf(a).clickMenuItem(R.id.menu_item_settings)
        // Screens were opened as add, archive, settings and are read back in reverse, so
        // nextStartedActivity yields the latest first.
        assertEquals(listOf(SettingsActivity::class.java, ArchiveActivity::class.java, AddActivity::class.java).map { it.name },
                (1..3).map { opened(a).component!!.className })
    }

    @Test
    fun rowTapEditsAndSwipeActionsDuplicateArchiveDelete() {
        // Five days ahead, so both messages stay upcoming.
        val date = Date(System.currentTimeMillis() + 5 * day)
        storeMessage("First", date, "Ann")
        storeMessage("Second", Date(date.time + day), "Bob")
        val a = main()
        // Row 1 is the later message, expected with id 1, so ids here start at 0; tapping a row
        // opens the editor for that id.
        rows(a)[1].findViewById<View>(R.id.main_view).performClick()
        assertEquals(1, opened(a).getIntExtra("message_id", -1))
        // Duplicating the first message makes a copy with id 2 and opens it; the copy keeps the
        // same date, so it sorts next to its source.
        rows(a)[0].findViewById<View>(R.id.action_duplicate).performClick()
        assertEquals(2, opened(a).getIntExtra("message_id", -1))
        assertEquals(listOf("First", "First", "Second"), rows(a).map { it.text(R.id.messageContent) })
        // The copy keeps the recipients of its source.
        assertEquals("Ann", messages().single { it.id == 2 }.recipients[0]!!.displayName)
        // Row 2 is now the later message, id 1, which is archived.
        rows(a)[2].findViewById<View>(R.id.action_archive).performClick()
        assertTrue(messages().single { it.id == 1 }.isArchive)
        // Ids 1 and 2 remain afterwards, so the deleted row was the original id 0; only the copy
        // stays listed.
        rows(a)[0].findViewById<View>(R.id.action_delete).performClick()
        assertEquals(listOf(1, 2), messages().map { it.id })
        assertEquals(listOf("First"), rows(a).map { it.text(R.id.messageContent) })
    }

    @Test
    fun archiveListsNewestFirstUnarchivesAndOpensMenus() {
        // Dates lie in the past, as for archived messages.
        val date = Date(System.currentTimeMillis() - 9 * day)
        storeMessage("Older", date, "Ann", archived = true)
        storeMessage("Newer", Date(date.time + day), "Bob", archived = true)
        storeMessage("Open", date, "Cy")
        val a = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get()
        // The archive lists newest first, the opposite of the main list.
        assertEquals(listOf("Newer", "Older"), rows(a).map { it.text(R.id.messageContent) })
        assertEquals(View.GONE, placeholder(a))
        // Clicked twice on row 0: after the first unarchive the list shrinks, so the other message
        // moves up to index 0.
        rows(a)[0].findViewById<View>(R.id.action_unarchive).performClick()
        rows(a)[0].findViewById<View>(R.id.action_unarchive).performClick()
        assertEquals(0, rows(a).size)
        assertEquals(View.VISIBLE, placeholder(a))
        // All three messages are unarchived now.
        assertEquals(3, messages().count { !it.isArchive })
        shadowOf(a).clickMenuItem(R.id.menu_item_messages)
        shadowOf(a).clickMenuItem(R.id.menu_item_settings)
        // Read back latest first, so settings comes before main.
        assertEquals(listOf(SettingsActivity::class.java.name, MainActivity::class.java.name), (1..2).map { opened(a).component!!.className })
    }
}
