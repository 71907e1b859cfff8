/*
 * Shows archived messages, newest first, from a live Realm query whose results are kept in a
 * ViewModel. onCreate opens a Realm, runs the query and adds a change listener that refreshes the
 * empty-list placeholder and makes the adapter reload. onDestroy removes the listener and closes
 * that Realm, so it stays open for the whole life of the screen. The menu opens the main or
 * settings screens, and an interstitial ad is requested on each resume.
 */
package com.zentetro.android.ui

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.show
import io.realm.Realm
import io.realm.Sort

@Suppress("PrivatePropertyName", "PropertyName")
/**
 * For the archive items [Activity]
 */
class ArchiveActivity : AppCompatActivity() {
    private lateinit var mInterstitialAd : InterstitialAd
    private lateinit var model: ArchiveActivityViewModel
    private lateinit var realm: Realm

    /**
     * The placeholder is visible only while the archive query returns no messages.
     */
    private fun updatePlaceholder() {
        if (model.messages.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.noItemsPlaceholder).hide()
        } else {
            findViewById<LinearLayout>(R.id.noItemsPlaceholder).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive)

        model = ViewModelProviders.of(this).get(ArchiveActivityViewModel::class.java)

        realm = Realm.getDefaultInstance()
        // The query runs again on every onCreate and replaces any results that the ViewModel kept
        // from an earlier instance.
        model.messages = realm.where(Message::class.java).equalTo("isArchive", true).findAllSorted("date", Sort.DESCENDING)
        // The cast relies on the adapter set just below, which is already in place when later
        // changes trigger this listener.
        model.messages.addChangeListener { _, _ -> updatePlaceholder(); (findViewById<RecyclerView>(R.id.itemRecyclerView).adapter as MessageRecyclerAdapter).reloadMessages()}

        title = getString(R.string.archive_title)
        findViewById<RecyclerView>(R.id.itemRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ArchiveActivity)
            adapter = MessageRecyclerAdapter(this@ArchiveActivity, model.messages, true)
        }

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstital_ad_id)


        // Sets the first placeholder state, because the listener reacts only to later changes.
        updatePlaceholder()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.archive_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_item_messages) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        if (item?.itemId == R.id.menu_item_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Both matched items and any others still go through the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener refers to this activity's views; a recreated screen adds its own.
        model.messages.removeAllChangeListeners()
        realm.close()
    }

    override fun onResume() {
        super.onResume()

        // A new ad request is made every time the screen resumes.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

    }
}
