/*
 * Hides the given view when an attached animation ends, using INVISIBLE so it keeps its layout
 * space. Start and repeat events do nothing.
 */
package app.download;

import android.view.View;
import android.view.animation.Animation;

import space.welnetor.gophast.GoPhast;

public class HideOnAnimationEnd implements Animation.AnimationListener {
    public final View view;
    public HideOnAnimationEnd(GoPhast phast, View view) {
        this.view = view;
    }
    @Override
    public void onAnimationStart(Animation animation) { }
    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onAnimationRepeat(Animation animation) { }
}
