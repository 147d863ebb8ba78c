/*
 * Lifts a FloatingActionsMenu inside a CoordinatorLayout so it sits above any Snackbar. Because
 * layoutDependsOn matches Snackbar layouts, each move of the snackbar triggers
 * onDependentViewChanged, which shifts the menu by the snackbar's visible height.
 */
package gold.telegram.themes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class SnackBarBehavior extends CoordinatorLayout.Behavior<FloatingActionsMenu> {
    /**
     * The no-argument constructor is for creating the behavior in code. The Context and
     * AttributeSet constructor is the one used when a layout names this behavior.
     */
    public SnackBarBehavior() {
    }

    public SnackBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        // Subtracts the height from the snackbar's offset, and min keeps the menu from dropping
        // below its resting place. With a height of 144, a fully shown snackbar (offset 0) gives
        // -144, and one still offscreen (offset 144) gives 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
