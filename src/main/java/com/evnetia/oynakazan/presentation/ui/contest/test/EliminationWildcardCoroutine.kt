/*
 * Plays the elimination wildcard animation by hiding the static icon and showing the Lottie view.
 * With animate, after two seconds it swaps back to a gray starless icon and gray label, unless a
 * double answer was chosen meanwhile.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.oynakazanapp.android.R
import kotlinx.coroutines.delay

suspend fun TestFragment.eliminationWildcardCoroutine(animate: Boolean) {
    view?.findViewById<ImageView>(ViewIds.image_wildcard_eleme)?.makeInvisible()
    view?.findViewById<LottieAnimationView>(ViewIds.lottie_wildcard_eleme)?.show()
    view?.findViewById<LottieAnimationView>(ViewIds.lottie_wildcard_eleme)?.playAnimation()

    // Without animate the Lottie view is left visible and the icon stays hidden.
    if(animate) {
        delay(2000)

        // When doubleAnswerSelected became true during the delay, the animation view stays on
        // screen.
        if (!doubleAnswerSelected) {
            view?.findViewById<ImageView>(ViewIds.image_wildcard_eleme)?.show()
            view?.findViewById<LottieAnimationView>(ViewIds.lottie_wildcard_eleme)?.makeInvisible()

            // Unlike the view?. calls above, requireView throws if the fragment's view was
            // destroyed during the two-second delay.
            requireView().findViewById<ImageView>(ViewIds.image_wildcard_eleme).setImageResource(R.drawable.eliminate_answer_big_starless_gray)

            requireView().findViewById<AppCompatTextView>(ViewIds.text_wildcard_eleme)
                .setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.text_label
                    )
                )
        }
    }

}
