// Stand-in for the ViewAnimator library's AnimationBuilder (not served here): builds one step of a
// ViewAnimator (alpha and height on its views, duration, start and stop callbacks).
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub builds only alpha and height animations, unlike the ViewAnimator library, whose
 * AnimationBuilder also offers steps such as translation, scale and rotation.
 */
public class AnimationBuilder {

    private final ViewAnimator viewAnimator;
    private final View[] views;
    private float[] alphaValues;
    private float[] heightValues;
    private long duration = 300;
    AnimationListener.Start startListener;
    AnimationListener.Stop stopListener;

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    public AnimationBuilder alpha(float... values) {
        alphaValues = values;
        return this;
    }

    /** One value animates from the view's height when the step starts; two are from and to. */
    public AnimationBuilder height(float... values) {
        heightValues = values;
        return this;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start listener) {
        startListener = listener;
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop listener) {
        stopListener = listener;
        return this;
    }

    public AnimationBuilder thenAnimate(View... views) {
        return viewAnimator.addStep(views);
    }

    public ViewAnimator start() {
        return viewAnimator.start();
    }

    Animator createAnimator() {
        List<Animator> animators = new ArrayList<>();
        for (final View view : views) {
            if (alphaValues != null) {
                animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, alphaValues));
            }
            if (heightValues != null) {
                float[] values = heightValues;
                if (values.length == 1) {
                    values = new float[] {view.getHeight(), values[0]};
                }
                ValueAnimator heightAnimator = ValueAnimator.ofFloat(values);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        if (params != null) {
                            params.height = ((Float) animation.getAnimatedValue()).intValue();
                            view.requestLayout();
                        }
                    }
                });
                animators.add(heightAnimator);
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        return set;
    }
}
