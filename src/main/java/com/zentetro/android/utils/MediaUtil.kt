/*
 * Lets the message editor attach images, picked from a content provider or shot with the camera,
 * and stores each one as a file under filesDir/images listed in message.files. pickMedia shows a
 * bottom sheet that calls back into pickImage or shootImage. The host activity must pass its
 * onActivityResult calls to activityResult, which records the file, refreshes the editor's labels
 * and closes the sheet. A camera result is matched through shotFile, so shootImage must have run
 * first.
 */
package com.zentetro.android.utils

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.MessageFile
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.PickMediaBottomSheetDialog
import kotlinx.android.synthetic.main.activity_add.*
import java.io.File

/**
 * Attaches images to a message. Files are kept in the app's files/images folder, which the
 * FileProvider serves to the send services.
 */
class MediaUtil(val message: Message, val activity: AddActivity) {
    /**
     * Request codes that activityResult uses to tell the two flows apart.
     */
    private val PICK_IMAGE_REQUEST = 401
    private val SHOOT_IMAGE_REQUEST = 402

    var mediaPickSheet: PickMediaBottomSheetDialog? = null
    /**
     * Set by shootImage. The camera writes into this file through EXTRA_OUTPUT, so the result
     * intent's data is not needed.
     */
    private var shotFile: File? = null

    fun pickMedia() {
        mediaPickSheet = PickMediaBottomSheetDialog.getInstance(activity, message, this)
        mediaPickSheet?.show(activity.supportFragmentManager, "media")
    }

    fun pickImage() {
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
    }

    fun shootImage() {
        val file = newImageFile()
        shotFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera app gets a content URI from the FileProvider under this authority, not a raw
        // file path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.zentetro.android.fileprovider", file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, SHOOT_IMAGE_REQUEST)
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // A picked image is copied into a new app file, so the message keeps its own path rather
        // than the source URI.
        if (requestCode == PICK_IMAGE_REQUEST && data?.data != null) {
            val file = newImageFile()
            activity.contentResolver.openInputStream(data.data!!)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            message.files.add(MessageFile(file.path, Message.FILE_PICKED_IMAGE))
        } else if (requestCode == SHOOT_IMAGE_REQUEST && shotFile != null) {
            message.files.add(MessageFile(shotFile!!.path, Message.FILE_SHOT_IMAGE))
        } else {
            // An unknown request code or missing data adds nothing, and the sheet stays open.
            return
        }
        setActivityTextViews()
        mediaPickSheet?.dismiss()
    }

    /**
     * The label shows the count once any file is attached and the plain add text otherwise;
     * setTextFields then refreshes the editor's other fields.
     */
    fun setActivityTextViews() {
        val count = message.files.size
        activity.uploadMedia.text = if (count > 0) {
            activity.getString(R.string.add_media_count, count)
        } else {
            activity.getString(R.string.add_media)
        }
        activity.setTextFields()
    }

    private fun newImageFile(): File {
        val folder = File(activity.filesDir, "images")
        // mkdirs has no effect when the folder already exists.
        folder.mkdirs()
        return File(folder, "${System.currentTimeMillis()}.jpg")
    }
}
