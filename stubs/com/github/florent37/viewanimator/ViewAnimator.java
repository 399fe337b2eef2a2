// Stand-in for the ViewAnimator library's ViewAnimator (not served here): a small replacement on
// android.animation. Each step is an AnimatorSet; a step added with thenAnimate starts when the
// previous one ends. cancel() stops the running step and no later step starts; a cancelled step's
// onStop is not called.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final List<AnimationBuilder> steps = new ArrayList<>();
    private Animator running;
    private boolean cancelled;

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addStep(views);
    }

    AnimationBuilder addStep(View... views) {
        AnimationBuilder step = new AnimationBuilder(this, views);
        steps.add(step);
        return step;
    }

    ViewAnimator start() {
        startStep(0);
        return this;
    }

    public void cancel() {
        cancelled = true;
        if (running != null) {
            Animator animator = running;
            running = null;
            animator.cancel();
        }
    }

    private void startStep(final int index) {
        if (cancelled || index >= steps.size()) {
            return;
        }
        final AnimationBuilder step = steps.get(index);
        Animator animator = step.createAnimator();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (step.startListener != null) {
                    step.startListener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                running = null;
                if (step.stopListener != null) {
                    step.stopListener.onStop();
                }
                startStep(index + 1);
            }
        });
        running = animator;
        animator.start();
    }
}
