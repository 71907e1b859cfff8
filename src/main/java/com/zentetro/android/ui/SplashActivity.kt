/*
 * Routes each launch either to onboarding or to the main screen, depending on the stored
 * onboarding flag, and counts the launch. It then finishes itself.
 */
package com.zentetro.android.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.onboarding.OnboardingActivity

class SplashActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settings = ScheduledSettings.getSettings()

        val defaultIntent = Intent(this, MainActivity::class.java)
        val onboardingIntent = Intent(this, OnboardingActivity::class.java)

        // Until the onboarding flag is true, every launch opens onboarding.
        startActivity(if (!settings.getDidFinishOnboarding()) onboardingIntent else defaultIntent)

        // Increment app opened
        settings.setTimesAppOpened(settings.getTimesAppOpened() + 1)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return to it.
        finish()
    }
}
