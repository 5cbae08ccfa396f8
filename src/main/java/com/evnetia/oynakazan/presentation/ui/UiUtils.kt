/*
 * Collects Android view and activity extensions used across screens: visibility toggles, pixel
 * conversions, screen metrics, status bar styling, finishing an activity, and a price formatter
 * that returns a styled SpannableStringBuilder. The metric helpers on Activity read the real
 * display, while screenWidth reads the context's resources, so their widths can differ.
 */
package com.evnetia.oynakazan.presentation.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.util.TypefaceSpan
import com.evnetia.oynakazan.presentation.util.getCurrencyLabel

/**
 * Each visibility helper assigns only when the value differs, so repeated calls do not set the
 * same visibility again.
 */
fun View.hide() {
    if (visibility != View.GONE)
        visibility = View.GONE
}

fun View.show() {
    if (visibility != View.VISIBLE)
        visibility = View.VISIBLE
}

fun View.makeInvisible() {
    if (visibility != View.INVISIBLE)
        visibility = View.INVISIBLE
}

/**
 * Reads the context's resources rather than the real display, so the value can differ from
 * screenWidthOfActivity.
 */
inline val Context.screenWidth: Int
    get() = resources.displayMetrics.widthPixels

/**
 * This uses the system density rather than the context's, and truncates: 10dp at density 2.625 is
 * 26.25, giving 26.
 */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Scales by the system's scaledDensity, which includes the user's font scale, and truncates; for
 * example, 10sp at 2.625 gives 26.25, which becomes 26.
 */
fun Int.spToPx(): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP,
    this.toFloat(),
    Resources.getSystem().displayMetrics
).toInt()

/**
 * From API 21, this lets any exit transition play before finishing.
 */
fun Activity.finishActivity() = let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.finishAfterTransition() else finish() }

/**
 * The new activity is started before this one finishes; with finishAfter false, this activity
 * stays on the back stack.
 */
fun Activity.startActivityThenFinish(intent: Intent, finishAfter: Boolean) {
    startActivity(intent)
    if (finishAfter) finishActivity()
}

/**
 * Does nothing below API 21. On API 21 and 22 only the color is set, and the system UI flags are
 * left as they are.
 */
fun Activity.setStatusBarColor(@ColorInt color: Int, lightStatusIcons: Boolean = false) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Needed for statusBarColor below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        if (lightStatusIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces every other system UI flag on the decor view.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (!lightStatusIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Resetting to 0 clears the light-status-bar flag along with every other system UI
            // flag.
            window.decorView.systemUiVisibility = 0
        }

        window.statusBarColor = color
    }
}

val Activity.screenAspectRatio: Float
    get() {
        // getRealMetrics is available from API 17, which is what this version check guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val metrics = DisplayMetrics()
            this.windowManager.defaultDisplay.getRealMetrics(metrics)
            // Height over width in real pixels, e.g. 1920/1080 = 1.777... Below API 17, the 16:9
            // value is assumed.
            return metrics.heightPixels / metrics.widthPixels.toFloat()
        } else return 1.777777777777f
    }

/**
 * Returns the full display height, not the activity window's, even when the window is smaller.
 */
val Activity.screenHeight: Int
    get() {
        val displayMetrics = DisplayMetrics()
        // Real metrics include the status and navigation bar areas.
        this.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

/**
 * Reads the real display width, the same source as screenHeight, rather than the bounds of the
 * activity's window.
 */
val Activity.screenWidthOfActivity: Int
    get() {
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

/**
 * Colors the snackbar's root view and returns the same snackbar, so calls can be chained before
 * show().
 */
fun Snackbar.setSnackbarBackgroundColor(color: Int): Snackbar {
    this.view.setBackgroundColor(color)
    return this
}

/**
 * Splits amount into an integer part and a fractional part by the first separator rule that
 * matches. It then builds the integer digits at integerTextSize, the separator and the fraction at
 * the view's size, and the currency label at currencyTextSize in a light font. Both sizes are in
 * pixels, since AbsoluteSizeSpan(Int) takes px, and a blank amount returns an empty builder before
 * the font is loaded.
 */
fun formatPrice(context: Context, integerTextSize: Int, currencyTextSize: Int, amount: String, currency: String): SpannableStringBuilder {
    if (amount.isBlank())
        return SpannableStringBuilder("")

    val isDecimalCommaSeperator: Boolean
    var paraStr = ""; var paraKurus = ""

    // Exactly one comma marks the decimal separator, e.g. "12,50" gives "12" and "50". More commas
    // fall through to the dot check.
    if (amount.split(",").size == 2) {
        isDecimalCommaSeperator = true
        // A dot inside the integer part is kept as is; for example, "1.234,50" shows "1.234", then
        // ",50".
        paraStr = amount.split(",")[0]
        paraKurus = amount.split(",")[1]
    } else {
        // A single dot works the same way and is kept in the output; for example, "12.50" shows
        // "12.50".
        if (amount.split(".").size == 2) {
            isDecimalCommaSeperator = false
            paraStr = amount.split(".")[0]
            paraKurus = amount.split(".")[1]
        } else {
            // The comma is used whenever neither one comma nor one dot is found, including amounts
            // with several of them.
            isDecimalCommaSeperator = true
            // With no single separator, the last three characters become the fractional part.
            // "12345" shows as "12,345", and "123" stays "123" with no separator.
            if (amount.length > 3) {
                paraStr = amount.dropLast(3)
                paraKurus = amount.takeLast(3)
            } else
                paraKurus = amount
        }
    }

    val paraStrSpan = SpannableStringBuilder()
    // A blank integer part, as from "123" or ",5", leaves out both the sized span and the
    // separator, so only the fraction is shown.
    if (paraStr.isNotBlank()) {
        val integerStart = paraStrSpan.length
        paraStrSpan.append(paraStr)
        // Only the integer digits get integerTextSize; the fractional part keeps the view's own
        // size.
        paraStrSpan.setSpan(AbsoluteSizeSpan(integerTextSize), integerStart, paraStrSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        paraStrSpan.append(if (isDecimalCommaSeperator) "," else ".")
    }

    // Only the fraction is trimmed of surrounding whitespace; the integer part is appended
    // untrimmed.
    paraStrSpan.append(paraKurus.trim())
    // Throws if the font cannot be loaded.
    val currencyTypeface = ResourcesCompat.getFont(context, R.font.roboto_light)!!
    val currencyTypefaceSpan = TypefaceSpan(currencyTypeface)
    // The currency label gets both its own size and the light typeface
    val currencyStart = paraStrSpan.length
    // The label is placed directly after the digits, with no space added here.
    paraStrSpan.append(getCurrencyLabel(context, currency))
    paraStrSpan.setSpan(AbsoluteSizeSpan(currencyTextSize), currencyStart, paraStrSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    paraStrSpan.setSpan(currencyTypefaceSpan, currencyStart, paraStrSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    return paraStrSpan
}
