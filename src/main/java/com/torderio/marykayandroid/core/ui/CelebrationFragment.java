/*
 * Shows a celebration screen with the text passed to newInstance, a bubble image that pulses
 * horizontally, and five diamond images that fade in and out while falling. The diamonds start on
 * staggered delays once the view is built. The animations repeat by restarting from their own end
 * callbacks and stop when a counter reaches its limit. Tapping the confirm text finishes the host
 * activity.
 */
package com.torderio.marykayandroid.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.marykayandroid.R;

public class CelebrationFragment extends BaseFragment {
    private ImageView bubbleView;
    private String celebrationText;
    private TextView congratsText;
    private TextView confirmText;
    private ImageView diamondLeft;
    private ImageView diamondRight;
    private ImageView diamondSecondLeft;
    private ImageView diamondMiddleRight;
    private ImageView diamondSecondRight;
    private float centerY;
    /**
     * One counter is shared by all five diamonds, so the limit of 15 counts restarts across all of
     * them combined. That gives 5 first runs plus 15 restarts, or 20 runs in total.
     */
    private int bubbleFloatCount = 0;
    /**
     * Restarts of the bubble pulse: 3 restarts give 4 pulses.
     */
    private int scaleCount = 0;

    /**
     * Stores the text under "celebrationText", where onCreate reads it back; onCreate expects
     * these arguments to be present.
     */
    public static CelebrationFragment newInstance(String celebrationText) {
        CelebrationFragment newFragment = new CelebrationFragment();
        Bundle args = new Bundle();
        args.putString("celebrationText", celebrationText);
        newFragment.setArguments(args);
        return newFragment;
    }


    void floatDiamond(final ImageView icon) {
        icon.setVisibility(View.VISIBLE);
        // Start fading in
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(icon, "alpha", 0, 1);
        fadeIn.setDuration(1000);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());


        // Moves from 30 px above the layout position down to centerY, which is half the display
        // height. On a 1920 px tall display that ends 960 px below the layout position, over 2 s
        // with an accelerating interpolator.
        ObjectAnimator mover = ObjectAnimator.ofFloat(icon, "translationY", -30, centerY);
        mover.setDuration(2000);
        mover.setInterpolator(new AccelerateInterpolator());


        // Fade out after fading in
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(icon, "alpha", 1, 0);
        fadeOut.setDuration(1000);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

        // The mover has no ordering, so it starts with fadeIn. Alpha rises over the first second
        // and falls over the next while the diamond moves for the full 2 s.
        AnimatorSet flyIn = new AnimatorSet();
        flyIn.play(fadeIn).before(fadeOut);
        flyIn.play(mover);
        flyIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Each end, from any diamond, uses up one shared restart until the count reaches
                // 15; after that, diamonds stop as their current run ends.
                if(bubbleFloatCount <15) {
                    bubbleFloatCount++;
                    floatDiamond(icon);
                }
            }
        });
        flyIn.start();
    }

    void pulseBubble() {
        // Shrink horizontally, then grow back
        final ObjectAnimator up = ObjectAnimator.ofFloat(bubbleView, "scaleX", 1,  0);
        up.setDuration(1000);
        up.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator down = ObjectAnimator.ofFloat(bubbleView, "scaleX", 0, 1);
        down.setDuration(1000);
        down.setInterpolator(new AccelerateDecelerateInterpolator());

        final AnimatorSet tipOver = new AnimatorSet();
        // The scale goes 1 to 0 and back to 1, each step taking 1 s, so one pulse lasts 2 s.
        tipOver.playSequentially(up,down);
        tipOver.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // With 4 pulses of 2 s each, the bubble animates for about 8 s.
                if(scaleCount<3) {
                    scaleCount++;
                    tipOver.start();
                }
            }
        });
        tipOver.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        celebrationText = (String) b.get("celebrationText");
        // The half-height in pixels is computed once here and is used as the end offset of every
        // diamond fall.
        centerY = getResources().getDisplayMetrics().heightPixels/2f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.celebration_fragment, container, false);

        bubbleView = (ImageView) v.findViewById(R.id.celebration_bubble);
        congratsText = (TextView) v.findViewById(R.id.celebration_congrats_text);
        confirmText = (TextView) v.findViewById(R.id.celebration_confirm_text);
        congratsText.setText(celebrationText);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        diamondLeft = (ImageView) v.findViewById(R.id.diamond_left);
        diamondSecondLeft = (ImageView) v.findViewById(R.id.diamond_second_left);
        diamondMiddleRight = (ImageView) v.findViewById(R.id.diamond_middle_right);
        diamondSecondRight  = (ImageView) v.findViewById(R.id.diamond_second_right);
        diamondRight  = (ImageView) v.findViewById(R.id.diamond_right);

        // The start delays are 0 ms for diamondRight, 500 for diamondSecondLeft, 1000 for
        // diamondMiddleRight, 1500 for diamondLeft and 2000 for diamondSecondRight.
        diamondLeft.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatDiamond(diamondLeft);
            }
        }, 1500);
        diamondSecondLeft.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatDiamond(diamondSecondLeft);
            }
        }, 500);
        diamondMiddleRight.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatDiamond(diamondMiddleRight);
            }
        }, 1000);
        diamondSecondRight.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatDiamond(diamondSecondRight);
            }
        }, 2000);
        diamondRight.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatDiamond(diamondRight);
            }
        }, 0);
        pulseBubble();

        return v;
    }
}
