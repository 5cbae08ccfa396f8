/*
 * Hands work to other apps through intents: capturing a photo into a given Uri, picking images,
 * opening a web address and composing an email. The camera and picker helpers start from the
 * activity when one is given, otherwise from the fragment, so their results return to that host
 * under their own request codes. The camera, URL and email helpers catch start failures and show
 * the activity-not-found message in a shared dialog with one close button.
 */
package com.evnetia.oynakazan.presentation.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.oynakazanapp.android.R

/**
 * EXTRA_OUTPUT makes the camera app write the image to uri, and the write-grant flag lets it write
 * there. If no camera app resolves, nothing is started and no dialog appears.
 */
fun startImageCapture(activity: AppCompatActivity? = null, uri: Uri, fragment: Fragment? = null) {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    try {
        val packageManager: PackageManager? = activity?.packageManager
            ?: fragment?.context?.packageManager

        if (intent.resolveActivity(packageManager) != null) {
            // 1103: request code for the captured image result
            when {
                activity != null -> activity.startActivityForResult(
                    intent,
                    1103
                )
                fragment != null -> fragment.startActivityForResult(
                    intent,
                    1103
                )
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()

        val context = (activity
            ?: fragment?.context)!!
        showErrorDialog(
            context, context.getString(R.string.error_activity_not_found)
        )
    }
}

/**
 * title is a string resource id used as the chooser heading. No exception is caught in this
 * helper.
 */
fun startImagePicker(
    activity: AppCompatActivity? = null,
    @StringRes title: Int,
    allowMultiple: Boolean = false,
    fragment: Fragment? = null
) {
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.type = "image/*"

    // EXTRA_ALLOW_MULTIPLE needs API 18, so below that allowMultiple is ignored.
    if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    intent.addCategory(Intent.CATEGORY_OPENABLE)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
    }

    // 1104: request code for the picked image result
    when {
        activity != null -> activity.startActivityForResult(
            Intent.createChooser(
                intent,
                activity.getString(title)
            ), 1104
        )
        fragment != null -> fragment.startActivityForResult(
            Intent.createChooser(
                intent,
                fragment.getString(title)
            ), 1104
        )
    }
}

fun openUrl(context: Context, url: String) {
    val fullUrl = when {
        url.startsWith("https://") -> url
        url.startsWith("http://") -> url
        else -> "http://$url"
    }

    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))

    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()

        showErrorDialog(
            context,
            context.getString(R.string.error_activity_not_found)
        )
    }
}

/**
 * The first recipient goes into the mailto Uri and the whole list into EXTRA_EMAIL; an empty list
 * gives a mailto Uri with an empty address.
 */
fun sendEmail(context: Context, emails: List<String>, subject: String, text: String) {
    val emailRecipients = emails.toTypedArray()
    val uri = Uri.fromParts(
        "mailto",
        if (emailRecipients.isEmpty()) {
            ""
        } else {
            emailRecipients[0]
        },
        null
    )

    val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailRecipients)
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    emailIntent.putExtra(Intent.EXTRA_TEXT, text)

    try {
        context.startActivity(
            Intent.createChooser(
                emailIntent,
                context.resources.getString(R.string.gonder)
            )
        )
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()

        showErrorDialog(
            context,
            context.getString(R.string.error_activity_not_found)
        )
    }
}

/**
 * The dialog closes through its close button or, being cancelable, a back press.
 */
private fun showErrorDialog(context: Context, message: String) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(
            context.getString(R.string.close),
            DismissListener
        )
        .setCancelable(true)
        .create()
        .show()
}

/**
 * One stateless instance is shared by every dialog; it dismisses whichever button was pressed.
 */
private object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
