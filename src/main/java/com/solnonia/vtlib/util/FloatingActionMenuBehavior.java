/*
 * Hides a FloatingActionMenu placed in a CoordinatorLayout while its sibling content is scrolled
 * down by touch, and shows it again when the content is scrolled up. onStartNestedScroll accepts
 * vertical nested scrolls so that the layout passes each later scroll step to onNestedScroll,
 * which reads the vertical distance the scrolling child consumed.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

public final class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior<FloatingActionMenu> {

    /**
     * The (Context, AttributeSet) constructor is what lets CoordinatorLayout build this behavior
     * when it is named in a layout's behavior attribute.
     */
    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionMenu child,
                                       View directTargetChild,
                                       View target,
                                       int axes,
                                       int type
    ) {
        // 2 is the vertical scroll axis flag, and returning true here is what subscribes this
        // behavior to the later callbacks of that scroll, so a horizontal-only scroll leaves the
        // menu alone.
        return (axes == 2) || super.onStartNestedScroll( coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                               FloatingActionMenu child,
                               View target,
                               int dxConsumed,
                               int dyConsumed,
                               int dxUnconsumed,
                               int dyUnconsumed,
                               int type
    ) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Non-touch steps of a nested scroll are ignored.
        if (type == ViewCompat.TYPE_TOUCH) {
            // A downward scroll acts only on a shown menu, while an upward one always acts.
            if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
                // For example, a step that consumes a dy of 30 hides a visible menu, a step of -30
                // calls showMenu even when the menu is already shown, and a step of 0 does
                // nothing.
                child.hideMenu(true);
            } else if (dyConsumed < 0) {
                child.showMenu(true);
            }
        }
    }
}
