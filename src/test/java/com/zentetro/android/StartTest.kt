/*
 * Checks where SplashActivity sends the user: to onboarding until the settings flag says
 * onboarding is finished, then to MainActivity. Each splash start also counts as one app open.
 */
package com.zentetro.android

import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.MainActivity
import com.zentetro.android.ui.SplashActivity
import com.zentetro.android.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    private fun splashOpens(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun splashOpensOnboardingUntilFinishedThenMainAndCountsOpens() {
        assertEquals(OnboardingActivity::class.java.name, splashOpens())
        assertEquals(OnboardingActivity::class.java.name, splashOpens())
        ScheduledSettings.getSettings().setDidFinishOnboarding(true)
        assertEquals(MainActivity::class.java.name, splashOpens())
        // Three splash starts count three opens, and the change to the onboarding flag takes
        // effect on the very next start.
        assertEquals(3, ScheduledSettings.getSettings().getTimesAppOpened())
    }
}
