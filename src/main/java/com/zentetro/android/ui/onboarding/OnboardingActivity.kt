/*
 * Hosts the four onboarding slides in a pager that cannot be swiped. The slide fragments call
 * nextSlide and prevSlide to move between pages. Opening the activity also records the
 * removed-subscription dialog as shown.
 */
package com.zentetro.android.ui.onboarding

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity

import com.zentetro.android.R
import com.zentetro.android.realm.ScheduledSettings

class OnboardingActivity: AppCompatActivity() {
    fun nextSlide(){
        // ViewPager clamps the index to the adapter range, so calling this on the last slide keeps
        // the pager where it is.
        findViewById<CustomViewPager>(R.id.viewPager).currentItem = findViewById<CustomViewPager>(R.id.viewPager).currentItem + 1
    }

    fun prevSlide(){
        findViewById<CustomViewPager>(R.id.viewPager).currentItem = findViewById<CustomViewPager>(R.id.viewPager).currentItem - 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        ScheduledSettings.getSettings().setDidShowRemovedSubscriptionDialog(true)

        findViewById<CustomViewPager>(R.id.viewPager).adapter = ViewPagerAdapter()
    }

    inner class ViewPagerAdapter: FragmentPagerAdapter(supportFragmentManager){
        override fun getItem(pos: Int): Fragment {
            // Each call builds a new fragment that holds a reference to this activity, for its
            // navigation calls.
            return OnboardingFragment.getInstance(pos, this@OnboardingActivity)
        }

        override fun getCount(): Int {
            // This count must match the slides 0 to 3 handled in OnboardingFragment.onViewCreated.
            return 4
        }
    }
}
