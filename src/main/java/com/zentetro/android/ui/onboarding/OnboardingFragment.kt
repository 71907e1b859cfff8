/*
 * Shows one onboarding slide, chosen by pos, filling a shared layout of an image, a text and two
 * buttons. Slide 1 stores the user's notification choice. Slide 2 sells ad-free through a
 * BillingClient and checks whether it is already owned. Slide 3 opens the main and add screens and
 * marks onboarding finished. The slides move forward only through parentActivity.nextSlide.
 */
package com.zentetro.android.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zentetro.android.R
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.MainActivity
import com.zentetro.android.utils.PremiumUtil
import com.zentetro.android.utils.buyAdFree
import com.zentetro.android.utils.hasAdFree
import com.zentetro.android.utils.requireView
import com.zentetro.android.utils.toast

class OnboardingFragment: Fragment() {
    companion object {
        /**
         * pos is kept in the arguments, so a fragment that the system restores keeps its slide; a
         * restored fragment takes the activity it is attached to as parentActivity. Calls through
         * a null parentActivity are skipped.
         */
        fun getInstance(pos: Int, activity: OnboardingActivity): OnboardingFragment {
            val fragment = OnboardingFragment()
            fragment.pos = pos
            fragment.parentActivity = activity
            return fragment
        }
    }

    /**
     * The setter replaces the whole arguments bundle. Without arguments the getter gives 0, which
     * shows the welcome slide.
     */
    var pos: Int
        get() = arguments?.getInt("pos") ?: 0
        set(value) { arguments = Bundle().apply { putInt("pos", value) } }
    var parentActivity: OnboardingActivity? = null
        get() = field ?: activity as? OnboardingActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.onboarding_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A pos outside 0 to 3 leaves the layout exactly as inflated.
        when(pos) {
            0 -> { // Welcome
                requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.illustration_onboarding_step_1)
                requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.onboarding_welcome_text)
                requireView().findViewById<Button>(R.id.mainButton).text = getString(R.string.onboarding_welcome_button)
                requireView().findViewById<Button>(R.id.mainButton).setOnClickListener {
                    parentActivity?.nextSlide()}
                // INVISIBLE, unlike GONE, keeps the button's space, so the main button stays in
                // the same place.
                requireView().findViewById<Button>(R.id.secButton).visibility = Button.INVISIBLE
            }
            1 -> { // Push Notifications
                requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.illustration_onboarding_step_2)
                requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.onboarding_push_text)
                requireView().findViewById<Button>(R.id.mainButton).text = getString(R.string.onboarding_push_button)
                requireView().findViewById<Button>(R.id.mainButton).setOnClickListener {
                    // The choice is stored before the slide advances. Both buttons store an
                    // explicit value, so skipping also writes false.
                    ScheduledSettings.getSettings().setNotificationsEnabled(true)
                    parentActivity?.nextSlide()
                }

                requireView().findViewById<Button>(R.id.secButton).text = getString(R.string.onboarding_push_skip)
                requireView().findViewById<Button>(R.id.secButton).setOnClickListener {
                    ScheduledSettings.getSettings().setNotificationsEnabled(false)
                    parentActivity?.nextSlide()
                }

            }
            2 -> { // Ad Free
                // Init BillinClient
                val billingClient = BillingClient.newBuilder(context!!)
                    .setListener (object: PurchasesUpdatedListener{
                        // An OK response with purchases thanks the user and advances. A cancel is
                        // only logged. An item already owned sets the local ad-free flag without
                        // advancing. Any other code shows an error toast.
                        override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
                            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                                context?.toast(getString(R.string.bought_adfree_thanks))
                                parentActivity?.nextSlide()
                            }else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                                println("User cancelled")
                            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                                PremiumUtil.setHasAdFree(true)
                            } else {
                                context?.toast(getString(R.string.adfree_buy_error))
                            }

                        }
                    })
                    .build()


                requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.onboarding_third_text)
                requireView().findViewById<Button>(R.id.mainButton).text = getString(R.string.onboarding_third_mainbutton)
                requireView().findViewById<Button>(R.id.mainButton).setOnClickListener {
                    // The purchase result arrives asynchronously in onPurchasesUpdated above, not
                    // here.
                    if (parentActivity != null) { billingClient.buyAdFree(parentActivity!!) }
                }

                requireView().findViewById<Button>(R.id.secButton).text = getString(R.string.onboarding_third_secbutton)
                requireView().findViewById<Button>(R.id.secButton).setOnClickListener {
                    parentActivity?.nextSlide()
                }

                requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.illustration_onboarding_step_3)


                // Check if already bought
                billingClient.startConnection(object: BillingClientStateListener {
                    // Only logs; the ownership check is not repeated after a disconnect.
                    override fun onBillingServiceDisconnected() {
                        println("Disconnected from Google Play")
                    }

                    override fun onBillingSetupFinished(responseCode: Int) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            // The callback can arrive after the fragment is detached, hence the
                            // isAdded check before the views are touched. When ad-free is owned,
                            // the main button changes from buying to simply advancing.
                            if (billingClient.hasAdFree()) {
                                // we already own Ad Free
                                if (this@OnboardingFragment.isAdded &&
                                    requireView().findViewById<Button>(R.id.mainButton) != null &&
                                    requireView().findViewById<TextView>(R.id.textView) != null) {
                                    requireView().findViewById<Button>(R.id.mainButton).text = getString(R.string.onboarding_third_already_bought_mainbutton)
                                    requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.onboarding_third_already_bought_text)
                                    requireView().findViewById<Button>(R.id.mainButton).setOnClickListener {
                                        parentActivity?.nextSlide()
                                    }
                                }
                            }
                        }
                    }
                })

            }
            3 -> { // You are ready, lets go!
                requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.illustration_onboarding_step_4)
                requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.onboarding_first_text)
                requireView().findViewById<Button>(R.id.mainButton).text = getString(R.string.onboarding_first_button)
                requireView().findViewById<Button>(R.id.mainButton).setOnClickListener {
                    // start mainactivity and addActivity
                    val intent = Intent(context, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK clears the onboarding activity from the
                    // task, so MainActivity becomes the root.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    // AddActivity opens on top of MainActivity, so Back from it lands on the main
                    // screen.
                    startActivity(Intent(context, AddActivity::class.java))
                    // Once this flag is set, SplashActivity routes later launches straight to
                    // MainActivity.
                    ScheduledSettings.getSettings().setDidFinishOnboarding(true)
                }
                requireView().findViewById<Button>(R.id.secButton).visibility = Button.INVISIBLE
            }
            else -> {
            }
        }
    }


}
