/*
 * Shows a loading indicator and starts on it an animation loaded from a resource id.
 */
package com.velrevel.utils.android;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class MyAnimationUtils
{
    public static void startLoading(Context ctxt, View loadingIndicator, int animationId)
    {
        loadingIndicator.setVisibility(View.VISIBLE);
        Animation rotation = AnimationUtils.loadAnimation(ctxt, animationId);
        // The infinite repeat keeps the animation running until it is cleared from the view.
        rotation.setRepeatCount(Animation.INFINITE);
        loadingIndicator.startAnimation(rotation);
    }

}
