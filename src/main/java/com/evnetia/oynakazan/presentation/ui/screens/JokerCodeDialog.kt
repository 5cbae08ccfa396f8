/*
 * Wraps an AlertDialog, built lazily on the first access of dialog, that asks for a joker code and
 * passes the trimmed text to the tamam callback when the confirm label is tapped.
 */
package com.evnetia.oynakazan.presentation.ui.screens

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.oynakazanapp.android.R

class JokerCodeDialog(context: Context, tamam : (jokerCode : String) -> Unit) {

    val dialog: Dialog by lazy {
        with(LayoutInflater.from(context).inflate(R.layout.joker_kod_gir_dialog, null)) root@{
            findViewById<View>(R.id.label_tamam).setOnClickListener {
                // The dialog is dismissed first; the field is then cleared so the next show starts
                // empty, and a blank entry still reaches tamam as an empty string.
                dialog.dismiss()
                with(findViewById<EditText>(R.id.input_joker)){
                    val userInput = text.toString().trim()
                    text.clear()
                    tamam(userInput)
                }
            }

            with(AlertDialog.Builder(context)){
                // Cancelling with back closes the dialog without calling tamam.
                setCancelable(true)
                setView(this@root)
                create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.run {
                        decorView?.run{
                            // A transparent decor lets the inflated layout's own background show
                            // instead of the dialog frame.
                            setBackgroundResource(android.R.color.transparent)
                        }
                    }
                }
            }
        }
    }

}
