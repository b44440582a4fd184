/*
 * Collects duration, interpolator and listener through chained calls. playOn then asks the wrapped
 * ShakeAnimator for a new animator, applies the settings and starts it, so one builder can be
 * played on several views in turn.
 */
package com.elnemex.utility.animation;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;

/**
 * Small builder that plays a ShakeAnimator on a view:
 * YoYo.with(animator).duration(ms).interpolate(i).withListener(l).playOn(view).
 */
public class YoYo {

    private final ShakeAnimator animator;
    /**
     * One second unless duration() is called.
     */
    private long duration = 1000;
    /**
     * Left null, the animator keeps its own default interpolator.
     */
    private Interpolator interpolator;
    private Animator.AnimatorListener listener;

    private YoYo(ShakeAnimator animator) {
        this.animator = animator;
    }

    public static YoYo with(ShakeAnimator animator) {
        return new YoYo(animator);
    }

    public YoYo duration(long duration) {
        this.duration = duration;
        return this;
    }

    public YoYo interpolate(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public YoYo withListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts the animation on target right away; the listener hears its start and end.
     */
    public void playOn(View target) {
        // A fresh animator each time, because it is bound to this target and sized by its density.
        Animator a = animator.create(target);
        a.setDuration(duration);
        if (interpolator != null) {
            a.setInterpolator(interpolator);
        }
        if (listener != null) {
            a.addListener(listener);
        }
        a.start();
    }
}
