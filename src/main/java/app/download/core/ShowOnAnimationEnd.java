/*
 * Listens to an animation and sets the given view to VISIBLE when it ends, doing nothing on start
 * or repeat; the GoPhast argument is only taken by the constructor.
 */
package app.download.core;

import android.view.View;
import android.view.animation.Animation;

import space.welnetor.gophast.GoPhast;

/**
 * Makes the view VISIBLE once its fade-in ends, the counterpart of HideOnAnimationEnd. phast is
 * not stored.
 */
public class ShowOnAnimationEnd implements Animation.AnimationListener {
    public final View view;
    public ShowOnAnimationEnd(GoPhast phast, View view) {
        this.view = view;
    }
    @Override
    public void onAnimationStart(Animation animation) { }
    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the end changes visibility, so whatever visibility the view had before stays in
        // place while the animation plays.
        view.setVisibility(View.VISIBLE);
    }
    @Override
    public void onAnimationRepeat(Animation animation) { }
}
