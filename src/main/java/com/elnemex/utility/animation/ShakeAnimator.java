/*
 * Builds, on each call, a keyframe animator that shakes a view sideways.
 */
package com.elnemex.utility.animation;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Shakes a view sideways: translationX swings left and right with a shrinking amplitude (10 dp at
 * first) and ends back at 0. Played through YoYo.
 */
public class ShakeAnimator {

    public Animator create(View target) {
        // Scaled by screen density: at density 2, d is 20 px and the keyframes are 0, 20, -20, 20,
        // -20, 10, -10, 5, -5, 0.
        float d = 10 * target.getResources().getDisplayMetrics().density;
        return ObjectAnimator.ofFloat(target, "translationX", 0, d, -d, d, -d, d / 2, -d / 2, d / 4, -d / 4, 0);
    }
}
