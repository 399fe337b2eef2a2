// Stand-in for the ViewAnimator library's AnimationListener (not served here): the start and stop
// callbacks of one animation step.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
