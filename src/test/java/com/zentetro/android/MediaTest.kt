/*
 * Drives the media sheet of the add screen. It cancels a pick, picks a file, takes a camera shot,
 * checks the count label and the SMS share intent, and then removes every image. option opens the
 * sheet tagged "media", clicks one of its buttons and returns the intent that was started. answer
 * sends back an activity result. Attached files are read from the screen model's message, and each
 * stored copy is expected in the images folder under filesDir with the same content as its source.
 */
package com.zentetro.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.utils.Message.Services.SmsService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class MediaTest : AppTest() {
    @Test
    fun sheetPicksAndShootsImagesIntoFilesCountsAndRemovesThem() {
        val activity = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        val upload = activity.findViewById<TextView>(R.id.uploadMedia)
        // A lambda, so each call reads the list as it is at that moment.
        val files = { activity.model.message!!.files }
        fun option(id: Int): Intent? {
            upload.performClick()
            idle()
            activity.supportFragmentManager.findFragmentByTag("media")!!.view!!.findViewById<android.view.View>(id).performClick()
            idle()
            return shadowOf(activity).nextStartedActivity
        }
        fun answer(request: Intent, code: Int, data: Intent? = null) {
            shadowOf(activity).receiveResult(request, code, data)
            idle()
        }

        // A cancelled pick adds no file.
        answer(option(R.id.pickImage)!!, Activity.RESULT_CANCELED)
        assertEquals(0, files().size)
        // The source lies in the cache folder; the attachment is expected to be a copy, checked by
        // content and folder below.
        val picked = File(app.cacheDir, "picked.jpg").apply { writeText("picked") }
        val pick = option(R.id.pickImage)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        answer(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals("picked", File(files()[0]!!.path!!).readText())

        val camera = option(R.id.shootImage)!!
        // The camera intent carries an output Uri; the test writes bytes through the content
        // resolver in place of a camera and then returns OK with no data.
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write("shot".toByteArray()) }
        answer(camera, Activity.RESULT_OK)
        assertEquals("shot", File(files()[1]!!.path!!).readText())
        // One distinct parent folder for both files: images under filesDir.
        assertEquals(listOf(File(app.filesDir, "images")), files().map { File(it!!.path!!).parentFile }.distinct())
        // The label shows the file count once files exist.
        assertEquals(app.getString(R.string.add_media_count, 2), upload.text)

        // The SMS intent is expected to attach both files as content Uris of the app's file
        // provider.
        val stream = SmsService().getIntent(activity.model.message!!, activity, null).getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("com.zentetro.android.fileprovider", "com.zentetro.android.fileprovider"), stream.map { it.authority })

        // Removal starts no activity, so the returned intent is ignored.
        option(R.id.removeImages)
        assertEquals(0, files().size)
        assertEquals(app.getString(R.string.add_media), upload.text)
    }
}
