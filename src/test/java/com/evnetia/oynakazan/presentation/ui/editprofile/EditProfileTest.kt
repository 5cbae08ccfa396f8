/*
 * Walks the profile editor opened from home. Renaming must refuse a blank name and a name another
 * user holds before saving a new one, and a named referrer is stored on the backend user. A
 * picture from the gallery or the camera is uploaded, and home fetches the avatar again.
 * writePicture gives both picture tests a real 40 by 40 PNG for the app to read and upload.
 */
package com.evnetia.oynakazan.presentation.ui.editprofile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class EditProfileTest : HomeTest() {

    private fun openEditProfile() {
        click(R.id.image_dots)
        // The editor counts as open once its name field holds the signed-in user's name.
        waitUntil("the profile editor with the user's name") { activity.findViewById<TextView>(R.id.input_rumuz)?.text?.toString() == "yarismaci" }
    }

    /**
     * Writes a 40 by 40 ARGB bitmap as a PNG at quality 100 and returns the same file.
     */
    private fun writePicture(file: File) = file.apply {
        outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun `the user renames, after an empty and a taken name, and names a referrer`() {
        signInThroughApi("+905550000000")
        // A second user named alinmis makes that name taken for the signed-in user. It also gives
        // the referrer field an existing user to name.
        backend.user("+905550000000")!!.userName = "alinmis"
        openHome()
        openEditProfile()
        // A single space, which the app has to treat as empty and answer with the username
        // message.
        type(R.id.input_rumuz, " ")
        click(R.id.button_rumuz_kaydet)
        // Only the start of the message is compared with the tag text.
        waitUntil("the username message") { snackbarText()?.startsWith(activity.getString(R.string.tag_username)) == true }
        type(R.id.input_rumuz, "alinmis")
        click(R.id.button_rumuz_kaydet)
        waitForSnackbar("Bu kullanıcı adı alınmış")
        type(R.id.input_rumuz, "yeniad")
        click(R.id.button_rumuz_kaydet)
        waitForSnackbar(activity.getString(R.string.rumuz_guncellendi))
        type(R.id.input_referans, "alinmis")
        click(R.id.button_referans_kaydet)
        waitForSnackbar(activity.getString(R.string.referans_kaydedildi))
        assertEquals("alinmis", backend.user(phone)!!.referralUser)
        click(R.id.image_back)
        waitUntil("home with the new name") { text(R.id.text_profile_name) == "yeniad" }
    }

    @Test fun `a picture from the gallery is uploaded and home loads the new avatar`() {
        openHome()
        openEditProfile()
        click(R.id.label_fotograf_degistir)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_from_gallery).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val picture = writePicture(File(activity.cacheDir, "picked.png"))
        // Counts the earlier requests, so only fetches made after the upload can satisfy the last
        // wait.
        val avatarFetches = backend.fileRequests.size
        // Answers the chooser with a file uri, as a gallery app would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitForSnackbar(activity.getString(R.string.fotograf_yuklendi))
        assertTrue(backend.user(phone)!!.avatarImage!!.isNotEmpty())
        click(R.id.image_back)
        waitUntil("home fetching the avatar again") { backend.fileRequests.drop(avatarFetches).contains("avatars/large/yarismaci") }
    }

    @Test fun `a picture from the camera goes through the file provider and is uploaded`() {
        openHome()
        openEditProfile()
        // Registers a camera activity so that ACTION_IMAGE_CAPTURE resolves under Robolectric's
        // package manager.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        click(R.id.label_fotograf_degistir)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_take_picture).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output uri must come from the app's FileProvider authority rather than being a plain
        // file uri.
        assertEquals("com.oynakazanapp.android.file_provider", uri.authority)
        // the camera app writes the picture where the provider's uri points
        writePicture(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!))
        // With no result data, the upload can only come from the file written at the output uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitForSnackbar(activity.getString(R.string.fotograf_yuklendi))
        assertTrue(backend.user(phone)!!.avatarImage!!.isNotEmpty())
    }
}
