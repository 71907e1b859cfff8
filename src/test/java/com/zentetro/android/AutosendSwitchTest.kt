/*
 * Checks the autosend switch in AddActivity. Without the ad-free purchase, the switch offers
 * premium and stays off. With the purchase, it first asks for SEND_SMS and, once that is granted,
 * explains autosend before turning on. The base class resets billing after each test.
 */
package com.zentetro.android

import android.Manifest
import android.view.View
import android.widget.CompoundButton
import com.afollestad.materialdialogs.DialogAction
import com.android.billingclient.api.BillingClient
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.utils.PremiumUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AutosendSwitchTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(AddActivity::class.java).setup().get()

    /**
     * Clicks the switch and idles, then returns the switch so the test can read its checked state.
     */
    private fun AddActivity.toggle(): CompoundButton {
        val switch = findViewById<CompoundButton>(R.id.autosendSwitch)
        switch.performClick()
        idle()
        return switch
    }

    @Test
    fun withoutAdFreeOffersPremiumNoTurnsOffYesFailsUnpaid() {
        val activity = launch()
        activity.toggle()
        assertEquals(app.getString(R.string.alert_autosend_premium_title), latestDialog().titleView.text)
        // Declining premium leaves the switch unchecked.
        latestDialog().press(DialogAction.NEGATIVE)
        assertFalse(activity.findViewById<CompoundButton>(R.id.autosendSwitch).isChecked)
        activity.toggle()
        latestDialog().press(DialogAction.POSITIVE)
        // With no purchase given, the buy attempt fails and the error toast shows; neither the
        // switch nor the message's autoSend turns on.
        assertEquals(app.getString(R.string.adfree_buy_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<CompoundButton>(R.id.autosendSwitch).isChecked || activity.model.message!!.autoSend)
    }

    @Test
    fun adFreeAsksForSmsPermissionElseExplainsAndTurnsOn() {
        // Marks the ad-free item as owned before launch, so the editor sees premium.
        BillingClient.giveOwnedForTest(PremiumUtil.AD_FREE_SKU)
        val activity = launch()
        activity.toggle()
        // The first click only asks for SEND_SMS.
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        activity.toggle()
        val switch = activity.toggle()
        // The explanation dialog is checked only after the two further clicks that follow the
        // grant.
        assertEquals(app.getString(R.string.autosend_title), latestDialog().titleView.text)
        latestDialog().press(DialogAction.POSITIVE)
        assertTrue(switch.isChecked && activity.model.message!!.autoSend)
        // With autosend on, the add-media control is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.uploadMedia).visibility)
    }
}
