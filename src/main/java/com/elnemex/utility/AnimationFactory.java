/*
 * Static helpers that animate a View and keep its visibility in step with the animation. The fade
 * and slide methods load an XML animation, set its duration (fadeUp keeps the resource's own
 * timing) and attach a listener whose onAnimationEnd leaves the view VISIBLE for entry effects or
 * GONE for exit effects. expand and collapse build an Animation that rewrites the layout height on
 * every frame and calls requestLayout, so sibling views move with it. setOpacity holds a fixed
 * alpha with a zero-length AlphaAnimation.
 */
package com.elnemex.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.elnemex.pinevent.R;

public class AnimationFactory {


    /**
     * Platform fade-in at 300 ms; the view is made VISIBLE as the animation starts so the fade is
     * drawn, and again when it ends.
     */
    public static void fadeIn(final View v) {
        Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(300);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);

            }
        });
        v.startAnimation(fadeIn);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The view must be VISIBLE while the 300 ms fade-out runs or nothing is drawn, so visibility
     * is set before starting; the listener switches it to GONE only at the end, which also frees
     * its layout space.
     */
    public static void fadeOut(final View v) {
        Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.setVisibility(View.VISIBLE);
        v.startAnimation(fadeOut);
    }

    /**
     * Same pattern as fadeIn, using the app's slide_in resource at 300 ms.
     */
    public static void slideIn(final View v) {
        Animation slideIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in);
        slideIn.setDuration(300);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
        v.startAnimation(slideIn);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Exit counterpart of slideIn: visible during the 300 ms slide_out, GONE once it finishes.
     */
    public static void slideOut(final View v) {
        Animation slideOut = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_out);
        slideOut.setDuration(300);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.setVisibility(View.VISIBLE);
        v.startAnimation(slideOut);
    }

    /**
     * Grows the view from zero to its natural height over 200 ms; the parent must be a View
     * already laid out, because its width is the exact width used to measure the content.
     */
    public static void expand(final View v) {
        // The target height is measured before the height is zeroed, so the size comes from the
        // view's content laid out at its parent's width.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Height is zeroed and the view made VISIBLE before the animation starts so the first
        // frame does not appear at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the height to a share of the target, e.g. targetHeight 400 at
                // interpolatedTime 0.25 gives 100; on the last frame (time exactly 1) it becomes
                // WRAP_CONTENT so later content changes can resize the view instead of pinning it
                // at 400.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            // True tells the framework the animation changes the view's bounds, so layout runs
            // again during it.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        v.startAnimation(a);
    }

    /**
     * Shrinks the view over 200 ms and then hides it; the start height is the last measured
     * height, so the view should have been laid out. Because expand zeroes the height before
     * growing, a collapsed view can be expanded again.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Height falls linearly: initialHeight 400 at time 0.25 gives 400 - 100 = 300;
                    // at time exactly 1 the view becomes GONE and the layout height keeps its last
                    // intermediate value.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(200);
        v.startAnimation(a);
    }

    /**
     * No setDuration call here, so the duration defined in the logo_up resource applies.
     */
    public static void fadeUp(final View v) {
        Animation fadeUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.logo_up);
        fadeUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
        v.startAnimation(fadeUp);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Entry fade at 1000 ms.
     */
    public static void fadeInSlow(final View v) {
        Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(1000);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);

            }
        });
        v.setVisibility(View.VISIBLE);
        v.startAnimation(fadeIn);
    }

    /**
     * Exit fade at 500 ms, ending GONE.
     */
    public static void fadeOutSlow(final View v) {
        Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.setVisibility(View.VISIBLE);
        v.startAnimation(fadeOut);
    }

    /**
     * Entry fade at 100 ms.
     */
    public static void fadeInFast(final View v) {
        Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(100);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);

            }
        });
        v.startAnimation(fadeIn);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Exit fade at 100 ms; visibility is set after startAnimation but within the same call, before
     * any frame is drawn, then GONE at the end.
     */
    public static void fadeOutFast(final View v) {
        Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
        fadeOut.setDuration(100);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(fadeOut);
        v.setVisibility(View.VISIBLE);
    }
    /**
     * A zero-duration AlphaAnimation from opacityLevel to the same value, with fill before and
     * after enabled, applies the alpha at once and keeps it. Below 0.01 counts as transparent:
     * 0.005 attaches a listener that makes the view GONE at the end, while 0.5 leaves it VISIBLE
     * at half opacity.
     */
    public static void setOpacity(final View v, float opacityLevel) {

        AlphaAnimation alphaAnim = new AlphaAnimation(opacityLevel, opacityLevel);
        alphaAnim.setFillAfter(true);
        alphaAnim.setFillBefore(true);
        alphaAnim.setFillEnabled(true);
        alphaAnim.setDuration(0);
        if (opacityLevel<0.01f){
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    v.setVisibility(View.GONE);
                }
            });
        }else{
            v.setVisibility(View.VISIBLE);
        }
        // VISIBLE in both branches before starting, since a GONE view is not drawn and would not
        // run the animation; in the near-zero case the listener hides it afterwards.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(alphaAnim);
    }
}
