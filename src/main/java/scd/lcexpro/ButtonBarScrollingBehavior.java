/*
 * A CoordinatorLayout behaviour that moves a ButtonBar in response to two kinds of sibling views:
 * an AppBarLayout and snackbar layouts. As the app bar scrolls off, the bar is shifted by the same
 * fraction of its own height. When a snackbar overlaps the bar, the bar is lifted by the
 * snackbar's visible height, with an animation only when the jump equals a whole snackbar height.
 * mTranslationY records the last snackbar offset so that repeated callbacks with the same target
 * do nothing.
 */
package scd.lcexpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class ButtonBarScrollingBehavior extends CoordinatorLayout.Behavior<ButtonBar> {

	/**
	 * Set only by the (Context, AttributeSet) constructor, the one used when the behaviour is
	 * declared in layout XML.
	 */
	private int toolbarHeight;
	private float mTranslationY;

	public ButtonBarScrollingBehavior() {
	}

	public ButtonBarScrollingBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
		toolbarHeight = LibUtil.getToolbarHeight(context);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, ButtonBar child, View dependency) {
		return super.layoutDependsOn(parent, child, dependency)
				|| dependency instanceof AppBarLayout
				|| dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, ButtonBar child, View dependency) {
		boolean result = super.onDependentViewChanged(parent, child, dependency);
		if (dependency instanceof AppBarLayout)
			updateBarTranslationForToolbar(parent, child, dependency);
		if (dependency instanceof Snackbar.SnackbarLayout)
			updateBarTranslationForSnackbar(parent, child, dependency);
		return(result);
	}

	private void updateBarTranslationForToolbar(CoordinatorLayout parent, ButtonBar child, View dependency) {
		int bbarHeight = (int) parent.getContext().getResources().getDimension(R.dimen.bottom_bar_height);
	    // The app bar's y is zero or negative while it scrolls up. For example, with a 56 px
	    // toolbar at y = -28 the offset is -0.5, so a 48 px bar is translated by +24 px, half its
	    // height downward.
	    float offsetFloat = dependency.getY() / toolbarHeight;
		child.setTranslationY( -offsetFloat * bbarHeight );
	}
	
	private void updateBarTranslationForSnackbar(CoordinatorLayout parent, ButtonBar child, View dependency) {
        float targetTransY = getBarTranslationYForSnackbar(parent, child);
        if (targetTransY != mTranslationY) {
            // Any running animation is cancelled first so that it cannot finish later and
            // overwrite the new target.
            ViewCompat.animate(child).cancel();
            // A jump of exactly one snackbar height means it appeared or left as a whole, which is
            // animated; smaller changes, such as while the snackbar slides, are applied directly
            // so the bar tracks it.
            if (Math.abs(targetTransY - mTranslationY) == dependency.getHeight()) {
            	ViewCompat.animate(child).translationY(targetTransY)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .setListener(null);
            } else {
                child.setTranslationY(targetTransY);
            }
            mTranslationY = targetTransY;
        }
	}

    private static float getBarTranslationYForSnackbar(CoordinatorLayout parent, ButtonBar bar) {
        // Starting at 0 keeps the result at 0 or below, so the bar is only ever lifted. Each
        // overlapping snackbar gives translationY − height, for example 0 − 144 = -144 when fully
        // shown, or 72 − 144 = -72 when half slid out. Math.min keeps the largest lift among them.
        float minOffset = 0;
        final List<View> dependencies = parent.getDependencies(bar);
        int i = 0;
        for (final int z = dependencies.size(); i < z; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout 
            		&& parent.doViewsOverlap(bar, view)) {
                minOffset = Math.min(minOffset,
                        view.getTranslationY() - view.getHeight());
            }
        }
        return minOffset;
    }
	
}
