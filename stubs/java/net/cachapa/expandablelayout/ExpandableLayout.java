/*
 * Stand-in for ExpandableLayout (net.cachapa:expandablelayout), which the registry does not
 * serve. Only the members the app calls: a FrameLayout whose height runs between 0 and its
 * content's height, animated, reporting each step to its OnExpansionUpdateListener.
 * It starts collapsed.
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int DURATION = 300;

    private float expansion;
    private int state;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    /**
     * The attrs go only to FrameLayout; the library's own attributes, such as el_expanded and
     * el_duration, are not read here, so every instance starts collapsed and animates for the
     * fixed DURATION.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        expansion = 0f;
        state = State.COLLAPSED;
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Only the height follows the expansion here, while the library can also expand
        // horizontally, as set by its orientation.
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void setExpanded(boolean expand, boolean animate) {
        // Nothing to do when already at, or already moving to, the asked state.
        if (expand && (state == State.EXPANDED || state == State.EXPANDING)) {
            return;
        }
        if (!expand && (state == State.COLLAPSED || state == State.COLLAPSING)) {
            return;
        }
        float target = expand ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            animateTo(target);
        } else {
            setExpansion(target, expand ? State.EXPANDED : State.COLLAPSED);
        }
    }

    private void animateTo(final float target) {
        final int movingState = target == 1f ? State.EXPANDING : State.COLLAPSING;
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(interpolator);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue(), movingState);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                    setExpansion(target, target == 1f ? State.EXPANDED : State.COLLAPSED);
                }
            }
        });
        state = movingState;
        animator.start();
    }

    private void setExpansion(float fraction, int newState) {
        expansion = fraction;
        state = newState;
        setVisibility(newState == State.COLLAPSED ? GONE : VISIBLE);
        requestLayout();
        if (listener != null) {
            listener.onExpansionUpdate(fraction, newState);
        }
    }
}
