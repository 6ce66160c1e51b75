/*
 * Static helpers for views and bitmaps: a RenderScript blur, fade and cross-fade animations that
 * leave faded views GONE, a snapshot of a view's drawing, the action bar and status bar heights,
 * and styling of an expandable header for its two states. The helpers keep no state of their own.
 * The animation helpers use each view's own animator, so a later call on the same view replaces
 * the listener set by an earlier one.
 */
package com.torderio.marykayandroid.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.torderio.marykayandroid.R;

import app.util.misc.TextViewUtils;

/**
 * This class contains static utility methods for UI elements.
 */
public class UiUtils {

    /**
     * Blurs a quarter-size copy and scales it back up, which spreads the blur further than the
     * radius limit allows; a 400x200 bitmap, for example, is blurred at 100x50. Each side must be
     * at least 4 pixels, because a zero size makes createScaledBitmap throw.
     */
    public static Bitmap blurBitmap(final RenderScript rsCtx, final Bitmap sentBitmap) {
        Bitmap bitmap = sentBitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Filtering is off, so both scaling steps use nearest-neighbor sampling.
        bitmap = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false);

        Allocation input = Allocation.createFromBitmap(rsCtx, bitmap);
        final Allocation output = Allocation.createTyped(rsCtx, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rsCtx, Element.U8_4(rsCtx));
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        script.setRadius(25f);
        script.setInput(input);
        script.forEach(output);
        // The result is written into the scaled copy, which leaves sentBitmap untouched; the
        // allocations and the script are freed right after.
        output.copyTo(bitmap);
        script.destroy();
        output.destroy();
        input.destroy();

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        return bitmap;
    }

    /**
     * The view is set GONE only when the fade ends, so it keeps its layout space during the fade,
     * and its alpha is left at 0.
     */
    public static void fadeOut(long fadeAnimationTime,
                               final View view) {
        view.animate().alpha(0f).
                setDuration(fadeAnimationTime).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    public static void crossFade(long fadeAnimationTime,
                                 final View viewToShow,
                                 final View viewToHide,
                                 Animator.AnimatorListener listener) {
        // Alpha is set to 0 before the view is made visible, so it does not flash at full opacity
        // before the fade starts.
        viewToShow.setAlpha(0f);
        viewToShow.setVisibility(View.VISIBLE);
        viewToShow.animate().alpha(1f).
                setDuration(fadeAnimationTime).
                setListener(listener);

        viewToHide.animate().
                alpha(0f).
                setDuration(fadeAnimationTime).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToHide.setVisibility(View.GONE);
                    }
                });
    }

    public static void fadeOutViews(long fadeAnimationTime,
                                    final View viewToShow,
                                    final View... views) {

        // setListener(null) drops any listener an earlier fadeOut or crossFade left on this view's
        // animator, which would otherwise set the view GONE when this fade-in ends.
        viewToShow.setAlpha(0f);
        viewToShow.setVisibility(View.VISIBLE);
        viewToShow.animate().alpha(1f).
                setDuration(fadeAnimationTime).
                setListener(null);

        ObjectAnimator[] animators = new ObjectAnimator[views.length];
        for (int i = 0; i < views.length; i++) {
            final View v = views[i];
            // Each view fades from its current alpha, so a half-faded view carries on fading
            // instead of jumping back to opaque; the set's duration applies to every animator.
            ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(
                    v, "alpha", v.getAlpha(), 0);
            fadeAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                }
            });
            animators[i] = fadeAnimation;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(fadeAnimationTime);
        animatorSet.start();
    }

    public static Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        // The cache bitmap is copied because disabling the cache right afterwards may release it.
        Bitmap capturedViewBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return capturedViewBitmap;
    }

    /**
     * Returns 0 when the context is null or the theme does not resolve actionBarSize; otherwise it
     * converts the theme's dimension to pixels using the display metrics.
     */
    public static int getActionBarHeight(Context context) // get the height of the action bar
    {
        int actionBarHeight = 0;

        if (context != null) {
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
        }
        return actionBarHeight;
    }


    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context != null) {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no such system dimension exists, which leaves the
            // result at 0.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Update expandable header view for expanded and collapsed states.
     * @param view       ExpandableLayout header view
     * @param expanded   A boolean value for expanded state
     */
    public static void updateExpandableHeader(View view, boolean expanded) {
        // mutate() gives this view's icon drawable its own state, so the color filter does not
        // tint other views that use the same drawable resource.
        if (expanded) {
            ((ImageView) view.findViewById(R.id.expander_icon)).setImageResource(R.drawable.ic_expand_more_white_24dp);
            ((ImageView) view.findViewById(R.id.expander_icon)).getDrawable().mutate().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.expandable_header_indicator_expanded), PorterDuff.Mode.SRC_IN);
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.expandable_header_bg_expanded));
            TextViewUtils.setTextAppearanceCompat((TextView) view.findViewById(R.id.header_text), view.getContext(), R.style.ExpandableHeaderText);
        } else {
            ((ImageView) view.findViewById(R.id.expander_icon)).setImageResource(R.drawable.ic_expand_less_white_24dp);
            ((ImageView) view.findViewById(R.id.expander_icon)).getDrawable().mutate().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.expandable_header_indicator_collapsed), PorterDuff.Mode.SRC_IN);
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.expandable_header_bg_collapsed));
            TextViewUtils.setTextAppearanceCompat((TextView) view.findViewById(R.id.header_text), view.getContext(), R.style.ExpandableHeaderText_Collapsed);
        }
    }
}
