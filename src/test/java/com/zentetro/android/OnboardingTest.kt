/*
 * Walks the onboarding pager through its four slides. It checks that the push choice is stored,
 * that the removed-subscription flag is set, that the ad-free slide behaves as expected both
 * unpaid and owned, and that a recreated activity keeps its page. slide finds the fragment of the
 * current page by the "android:switcher:<pager id>:<position>" tag, which the support
 * FragmentPagerAdapter gives its pages. click idles afterwards so page changes settle before the
 * next read.
 */
package com.zentetro.android

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.MainActivity
import com.zentetro.android.ui.onboarding.CustomViewPager
import com.zentetro.android.ui.onboarding.OnboardingActivity
import com.zentetro.android.utils.PremiumUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class OnboardingTest : AppTest() {
    private lateinit var activity: OnboardingActivity
    /**
     * activity is reassigned by open and by recreation; pager and slide always read the current
     * one.
     */
    private fun open() { activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get() }
    private val pager get() = activity.findViewById<CustomViewPager>(R.id.viewPager)

    private fun slide(): View {
        idle()
        return activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${pager.currentItem}")!!.view!!
    }

    private fun click(id: Int) = slide().findViewById<Button>(id).performClick().also { idle() }

    @Test
    fun fourSlidesStorePushChoiceAndFinishIntoMainThenComposer() {
        val settings = ScheduledSettings.getSettings()
        open()
        // Switched off after opening, so the later true can only come from the push slide's main
        // button.
        settings.setNotificationsEnabled(false)
        assertEquals(4, pager.adapter!!.count)
        // Opening onboarding already marks the removed-subscription dialog as shown.
        assertTrue(settings.getDidShowRemovedSubscriptionDialog())
        click(R.id.mainButton)
        // The first click leaves the intro slide; the second, on the push slide, turns
        // notifications on and moves to slide 2.
        click(R.id.mainButton)
        assertTrue(settings.getNotificationsEnabled())
        assertEquals(2, pager.currentItem)
        activity.prevSlide()
        // Back on the push slide, the secondary button turns notifications off.
        click(R.id.secButton)
        assertEquals(false, settings.getNotificationsEnabled())
        // The secondary button on the ad-free slide skips to the last slide.
        click(R.id.secButton)
        assertEquals(3, pager.currentItem)
        click(R.id.mainButton)
        // The composer is read first, so it was started last, on top of the main screen; finishing
        // also stores the onboarding flag.
        assertEquals(AddActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(settings.getDidFinishOnboarding())
    }

    @Test
    fun recreatedSlideKeepsItsPageAndButtons() {
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        controller.get().nextSlide()
        activity = controller.recreate().get()
        // After recreation the pager is still on page 1, the push slide, and its button still
        // works.
        assertEquals(activity.getString(R.string.onboarding_push_text), slide().findViewById<TextView>(R.id.textView).text)
        click(R.id.mainButton)
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun adFreeSlideFailsUnpaidAndKnowsOwnedPurchase() {
        open()
        activity.nextSlide()
        activity.nextSlide()
        // Without a purchase the buy button shows an error toast and stays on slide 2.
        click(R.id.mainButton)
        assertEquals(activity.getString(R.string.adfree_buy_error), ShadowToast.getTextOfLatestToast())
        assertEquals(2, pager.currentItem)

        BillingClient.giveOwnedForTest(PremiumUtil.AD_FREE_SKU)
        open()
        activity.nextSlide()
        activity.nextSlide()
        // With the product owned, the slide shows its already-bought text, and the button moves on
        // to slide 3.
        assertEquals(activity.getString(R.string.onboarding_third_already_bought_text), slide().findViewById<TextView>(R.id.textView).text)
        click(R.id.mainButton)
        assertEquals(3, pager.currentItem)
    }
}
