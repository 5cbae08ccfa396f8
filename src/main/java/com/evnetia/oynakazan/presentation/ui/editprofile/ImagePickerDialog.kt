/*
 * Wraps a cancelable, untitled dialog that offers gallery or camera and reports the choice as an
 * Rx stream. Each tap dismisses the dialog before emitting. Cancelling emits nothing. Subscribers
 * see only choices made after they subscribe, because a PublishSubject does not replay.
 */
package com.evnetia.oynakazan.presentation.ui.editprofile

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.oynakazanapp.android.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ImagePickerDialog(context: Context) {

    enum class ImageSource {
        GALLERY, CAMERA
    }

    private val dialog: Dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.image_picker_dialog)
        setCancelable(true)
    }

    private val publishSubject: PublishSubject<ImageSource> = PublishSubject.create()

    init {
        val galleryText = dialog.findViewById<TextView>(R.id.text_from_gallery)
        val cameraText = dialog.findViewById<TextView>(R.id.text_take_picture)

        galleryText.setOnClickListener {
            dialog.dismiss()
            publishSubject.onNext(ImageSource.GALLERY)
        }
        cameraText.setOnClickListener {
            dialog.dismiss()
            publishSubject.onNext(ImageSource.CAMERA)
        }
    }

    fun show() {
        // The isShowing checks make repeated show or dismiss calls do nothing.
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * Returning the subject as an Observable keeps callers from pushing their own values into it.
     */
    fun observeSelections(): Observable<ImageSource> = publishSubject.toSerialized()
}
