/*
 * Runs the double-answer wildcard animation in place of its static icon. With animate, after one
 * second it restores the icon as a gray starless image.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.oynakazanapp.android.R
import kotlinx.coroutines.delay

suspend fun TestFragment.multipleChoiceWildcardCoroutine(animate: Boolean) {

    view?.findViewById<ImageView>(ViewIds.image_wildcard_cift_cevap)?.makeInvisible()
    view?.findViewById<LottieAnimationView>(ViewIds.lottie_wildcard_cift_cevap)?.show()
    view?.findViewById<LottieAnimationView>(ViewIds.lottie_wildcard_cift_cevap)?.playAnimation()

    // Without animate the animation view stays shown and the icon stays hidden.
    if(animate) {

        delay(1000)

        view?.findViewById<ImageView>(ViewIds.image_wildcard_cift_cevap)?.show()
        view?.findViewById<LottieAnimationView>(ViewIds.lottie_wildcard_cift_cevap)?.makeInvisible()

        // requireView throws if the view is gone after the delay, unlike the null-safe calls
        // above.
        requireView().findViewById<ImageView>(ViewIds.image_wildcard_cift_cevap).setImageResource(R.drawable.double_answer_big_starless_gray)
    }
}
