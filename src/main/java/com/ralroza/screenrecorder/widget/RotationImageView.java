/*
 * Spins the image endlessly about its centre at one full turn every two seconds with a constant
 * speed; stopRotation removes the animation and so puts the image back upright.
 */
package com.ralroza.screenrecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that turns round its centre while rotation is started.
 */
public class RotationImageView extends AppCompatImageView {

    public RotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotation() {
        // Relative pivots of 0.5 place the pivot at the view's centre at any size.
        RotateAnimation rotation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(2000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        // The view holds one animation at a time, so calling this again replaces the running spin
        // instead of stacking another.
        startAnimation(rotation);
    }

    public void stopRotation() {
        clearAnimation();
    }
}
