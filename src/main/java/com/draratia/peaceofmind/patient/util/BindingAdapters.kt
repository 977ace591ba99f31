package com.draratia.peaceofmind.patient.util

import androidx.databinding.BindingAdapter
import com.airbnb.lottie.LottieAnimationView

class BindingAdapters {
    companion object {
        /**
         * Loops the animation while [loop] is true (tracking on) and pauses it otherwise.
         * ActivityMainBindingImpl calls this with the view model's checked value.
         */
        @JvmStatic
        @BindingAdapter("lottieAutoLoop")
        fun lottieAutoLoop(view: LottieAnimationView, loop: Boolean) {
            view.loop(loop)
            if (loop) {
                view.playAnimation()
            } else {
                view.pauseAnimation()
            }
        }
    }
}
