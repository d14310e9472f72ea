// Stand-in for the ViewAnimator library (not served here): a bounce moves the view up and down,
// a shake moves it side to side.
package com.github.florent37.viewanimator;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimator {
    private final View view;
    private ObjectAnimator animator;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    public ViewAnimator bounce() {
        float height = 30 * view.getResources().getDisplayMetrics().density;
        animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -height, 0, -height / 2, 0);
        return this;
    }

    public ViewAnimator shake() {
        float width = 10 * view.getResources().getDisplayMetrics().density;
        animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, width, -width, width, -width, width / 2, -width / 2, 0);
        return this;
    }

    public ViewAnimator start() {
        animator.setDuration(1000);
        animator.start();
        return this;
    }
}
