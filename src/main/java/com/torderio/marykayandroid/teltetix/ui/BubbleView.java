/*
 * Animates six drifting circles on a custom View and turns taps on them into bubble screens.
 * resetBubbles lays the circles out from the view size and gives each a random direction. A
 * Runnable re-posted every 30 ms invalidates the view while it is not paused, and each onDraw pass
 * steers every bubble off its neighbours and the view edges, moves it one step and paints it with
 * its fill or dashed paint, plus either a cached TextView label or a plus sign. A single tap grows
 * a copy of the tapped bubble and then adds a creation or selection fragment; a double tap pops a
 * labelled bubble and removes it. Content changes go to the hosting activity, which must implement
 * BubbleListener, and refreshLabels pauses the frame loop while it rebuilds paints and labels,
 * then resumes it.
 */
package com.torderio.marykayandroid.teltetix.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.teltetix.model.Bubble;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements both gesture listener interfaces so the single GestureDetectorCompat built in the
 * constructor reports taps and double taps back to this view; most other callbacks just return
 * true to keep receiving events.
 */
public class BubbleView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Live bubbles, at most six, matched by bubbleId 0 to 5 rather than by list position; null
     * until the first resetBubbles. A copy-on-write list lets updateBubble, refreshLabels and
     * onDoubleTap remove bubbles while a for-each loop over the same list is running, because each
     * iterator walks a snapshot.
     */
    CopyOnWriteArrayList<Bubble> bubbles;

    Random random;

    /**
     * View size in pixels, stored by onSizeChanged before resetBubbles uses it for layout and
     * nextDirection uses it for wall checks.
     */
    int height;

    int width;

    /**
     * Vertical reference for the target points in centerSelectedBubble and dismissSelectedBubble.
     */
    int pivotY;

    /**
     * Pixels a bubble moves per onDraw pass along each axis of its direction, 0.25 dp; at density
     * 2 that is 0.5 px, and a diagonal move shifts both x and y by 0.5.
     */
    float moveStep;

    /**
     * Diameters as a fraction of the view width on tablets or of the height on phones;
     * resetBubbles halves the product to get each radius, e.g. (int)(1800 * 0.2) / 2 = 180 px.
     */
    float sizeRatio0 = 0.200f;

    float sizeRatio1 = 0.3234375f;

    float sizeRatio2 = 0.240625f;

    float sizeRatio3 = 0.2875f;

    float sizeRatio4 = 0.2078125f;

    float sizeRatio5 = 0.2609375f;

    /**
     * Stroke-only outline with 20 px dashes and 10 px gaps, used for bubbles whose visible flag is
     * set and as the paintFor fallback for ids outside 0 to 5.
     */
    private Paint dashedPaint;

    /**
     * Solid fill paints chosen by paintFor from bubbleId 0 to 5, so each bubble keeps its colour
     * across resets.
     */
    private Paint fillPaint0;

    private Paint fillPaint1;

    private Paint fillPaint2;

    private Paint fillPaint3;

    private Paint fillPaint4;

    private Paint fillPaint5;

    /**
     * Set by pause and cleared by resume; scheduleRedraw checks it, so a running redrawTask stops
     * re-posting itself.
     */
    private boolean paused;

    /**
     * Only supplies paint settings for drawBitmap of the label bitmaps in onDraw; the text itself
     * is rendered by the label TextViews.
     */
    private Paint labelPaint;

    /**
     * Paint for the selected copy's label bitmap; dismissSelectedBubble animates its alpha from
     * 255 down to 0.
     */
    private Paint selectedLabelPaint;

    /**
     * Large grey text paint for the plus sign drawn inside bubbles whose visible flag is set.
     */
    private Paint plusTextPaint;

    /**
     * Distance added to a circle's centerY so that plusTextPaint text is vertically centred on it.
     */
    float textBaselineOffset;

    GestureDetectorCompat gestureDetector;

    /**
     * Event time of the last handled single tap, used to drop taps less than 500 ms apart.
     */
    private long lastTapTime;

    /**
     * Copy of the tapped bubble that the transition animations move and resize; while
     * transitioning is true onDraw paints this copy on top and skips the live bubble with the same
     * id.
     */
    Bubble selectedBubble;

    /**
     * Returned by getCurrentBubble; onDraw uses a local variable of the same name, not this field.
     */
    Bubble currentBubble;

    /**
     * Display density in pixels per dp, refreshed by resetBubbles before it derives the 50 dp
     * phone offset.
     */
    Float density;

    /**
     * Thin sans-serif face shared by the text paints and by the label TextViews built in
     * refreshLabels.
     */
    final Typeface typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);


    /**
     * One label view per bubbleId, replaced through setLabelFor each time refreshLabels rebuilds
     * labels. Field initializers run after super(context), so getContext() already returns the
     * view's context here.
     */
    private TextView labelSlot0 = new TextView(getContext());
    private TextView labelSlot1 = new TextView(getContext());
    private TextView labelSlot2 = new TextView(getContext());
    private TextView labelSlot3 = new TextView(getContext());
    private TextView labelSlot4 = new TextView(getContext());
    private TextView labelSlot5 = new TextView(getContext());

    /**
     * Host callbacks, taken from the context in onAttachedToWindow; most call sites check it for
     * null, and onDraw draws nothing until it is set.
     */
    BubbleListener listener;

    /**
     * Callbacks to the host activity. loadBubbles receives the resetBubbles isNew flag, or false
     * on attach; notifyChanged is always called with true here; saveBubble and deleteBubble
     * receive one bubble whose state changed; onEmpty and onFinish follow once the last bubble has
     * gone, and onFinish also ends confirmReset.
     */
    interface BubbleListener {
        void loadBubbles(boolean flat);

        void notifyChanged(boolean flat);

        void submitBubbles(List<Bubble> bubbles);

        void onFinish();

        void onEmpty();

        void saveBubble(Bubble bubble);

        void deleteBubble(Bubble bubble);
    }

    /**
     * Copies of double-tapped bubbles whose pop animation is still running; onDraw paints them
     * above the live bubbles and each is removed when its animation ends.
     */
    List<Bubble> poppedBubbles = new ArrayList<>();

    public BubbleView(Context context) {
        super(context);

        // Built with this view as both listeners, so the events onTouchEvent forwards come back as
        // the callbacks below.
        this.gestureDetector = new GestureDetectorCompat(this.getContext().getApplicationContext(), this);
        this.gestureDetector.setOnDoubleTapListener(this);

        // Dash pattern of 20 px drawn and 10 px skipped, starting at phase 0, applied to
        // dashedPaint below.
        DashPathEffect effect = new DashPathEffect(new float[]{20f, 10f}, 0f);

        density = getResources().getDisplayMetrics().density;
        // Text sizes are given in dp and converted to pixels here, e.g. 28 dp at density 3 is 84
        // px.
        float textSize = 28 * density;
        float plusTextSize = 75 * density;

        //selected
        this.selectedLabelPaint = new Paint();
        this.selectedLabelPaint.setAntiAlias(true);
        this.selectedLabelPaint.setColor(ContextCompat.getColor(getContext(), R.color.mk_black));
        this.selectedLabelPaint.setTypeface(typeface);
        this.selectedLabelPaint.setTextSize(textSize);
        this.selectedLabelPaint.setTextAlign(Paint.Align.CENTER);

        //neutral
        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.mk_black));
        this.labelPaint.setTypeface(typeface);
        this.labelPaint.setTextSize(textSize);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);

        //new label
        this.plusTextPaint = new Paint();
        this.plusTextPaint.setAntiAlias(true);
        this.plusTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.mk_gray03));
        this.plusTextPaint.setTypeface(typeface);
        this.plusTextPaint.setTextSize(plusTextSize);
        this.plusTextPaint.setTextAlign(Paint.Align.CENTER);
        // Half the text height minus the descent: drawing at centerY plus this offset centres the
        // glyph box on centerY. With ascent -60 and descent 15 the offset is 75 / 2 - 15 = 22.5,
        // so the text spans centerY - 37.5 to centerY + 37.5.
        this.textBaselineOffset = (this.plusTextPaint.descent() - this.plusTextPaint.ascent()) / 2 - this.plusTextPaint.descent();


        this.dashedPaint = new Paint();
        this.dashedPaint.setColor(ContextCompat.getColor(getContext(), R.color.mk_gray04));
        this.dashedPaint.setStyle(Paint.Style.STROKE);
        this.dashedPaint.setStrokeWidth(4f);
        this.dashedPaint.setPathEffect(effect);

        //1st, 3rd, etc
        this.fillPaint0 = new Paint();
        this.fillPaint0.setAntiAlias(true);
        this.fillPaint0.setColor(ContextCompat.getColor(this.getContext(), R.color.mk_pink06));

        this.fillPaint2 = new Paint();
        this.fillPaint2.setAntiAlias(true);
        this.fillPaint2.setColor(ContextCompat.getColor(this.getContext(), R.color.mk_gray04));

        this.fillPaint4 = new Paint();
        this.fillPaint4.setAntiAlias(true);
        this.fillPaint4.setColor(ContextCompat.getColor(this.getContext(), R.color.mk_pink03));

        //2nd, 4th, etc
        this.fillPaint1 = new Paint();
        this.fillPaint1.setAntiAlias(true);
        this.fillPaint1.setColor(ContextCompat.getColor(this.getContext(), R.color.mk_gray05));

        this.fillPaint3 = new Paint();
        this.fillPaint3.setAntiAlias(true);
        this.fillPaint3.setColor(ContextCompat.getColor(this.getContext(), R.color.mk_pink02));

        this.fillPaint5 = new Paint();
        this.fillPaint5.setAntiAlias(true);
        this.fillPaint5.setColor(ContextCompat.getColor(this.getContext(), R.color.mk_pink05));

        this.density = getResources().getDisplayMetrics().density;
        // Scaled by density so bubbles cover the same dp distance per pass on every screen.
        this.moveStep = 0.25f * this.density;

    }

    /**
     * Returns the direction a bubble takes after checking the view edges; directions run clockwise
     * from 0 (up) through 2 (right), 4 (down) and 6 (left), odd values being the diagonals between
     * them. A bubble touching an edge it is heading for turns away: straight moves reverse,
     * diagonals flip the component that hit the wall. Every test reads the unchanged sortOrder, so
     * when two match the later one wins: a bubble moving up-right (1) touching both top and right
     * edges ends at 7, not 3.
     */
    private int nextDirection(Bubble bubble) {
        int newSortOrder = bubble.sortOrder;

        if (bubble.sortOrder == 0 && (bubble.centerY - bubble.radius <= 0)) {
            newSortOrder = 4;
        }

        if (bubble.sortOrder == 2 && (bubble.centerX + bubble.radius >= this.width)) {
            newSortOrder = 6;
        }

        if (bubble.sortOrder == 4 && (bubble.centerY + bubble.radius >= this.height)) {
            newSortOrder = 0;
        }

        if (bubble.sortOrder == 6 && (bubble.centerX - bubble.radius <= 0)) {
            newSortOrder = 2;
        }

        if (bubble.sortOrder == 1 && (bubble.centerY - bubble.radius <= 0)) {
            newSortOrder = 3;
        }

        if (bubble.sortOrder == 1 && (bubble.centerX + bubble.radius >= this.width)) {
            newSortOrder = 7;
        }

        if (bubble.sortOrder == 3 && (bubble.centerY + bubble.radius >= this.height)) {
            newSortOrder = 1;
        }

        if (bubble.sortOrder == 3 && (bubble.centerX + bubble.radius >= this.width)) {
            newSortOrder = 5;
        }

        if (bubble.sortOrder == 7 && (bubble.centerX - bubble.radius <= 0)) {
            newSortOrder = 1;
        }

        if (bubble.sortOrder == 7 && (bubble.centerY - bubble.radius <= 0)) {
            newSortOrder = 5;
        }

        if (bubble.sortOrder == 5 && (bubble.centerY + bubble.radius >= this.height)) {
            newSortOrder = 7;
        }

        if (bubble.sortOrder == 5 && (bubble.centerX - bubble.radius <= 0)) {
            newSortOrder = 3;
        }

        return newSortOrder;
    }

    private void refreshDensity() {
        this.density = getResources().getDisplayMetrics().density;
    }

    /**
     * Rebuilds the six bubbles from the current width and height and then asks the listener to
     * load their content. The frame loop is paused first and not resumed here, so bubbles stay
     * still until resume or refreshLabels restarts it; paints and labels are assigned later by
     * refreshLabels.
     */
    public void resetBubbles(boolean isNew) {

        this.pause();

        // Reuses the list after the first reset; it is null only before the first call.
        if (this.bubbles != null) {
            this.bubbles.clear();
        } else {
            this.bubbles = new CopyOnWriteArrayList<Bubble>();
        }

        Bubble north = new Bubble();
        Bubble northeast = new Bubble();
        Bubble east = new Bubble();
        Bubble southeast = new Bubble();
        Bubble south = new Bubble();
        Bubble southwest = new Bubble();

        // Ids 0 to 5 also serve as the indexes into paintFor, labelViewFor and setLabelFor.
        north.bubbleId = 0;
        northeast.bubbleId = 1;
        east.bubbleId = 2;
        southeast.bubbleId = 3;
        south.bubbleId = 4;
        southwest.bubbleId = 5;

        this.refreshDensity();

        // Tablet layout: two rows of three, with column centres at 1.5, 4 and 6.5 eighths of the
        // width and row centres at 1.5 and 4 sixths of the height. For a 1600 x 1200 view, column
        // = 200 and yOffset = 200, so centres fall at x 300, 800, 1300 and y 300, 800.
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            int column = this.width / 8;
            int yOffset = (this.height / 6);

            north.centerX = (int) (1.5f * column);
            north.centerY = (int) (1.5f * yOffset);
            northeast.centerX = (int) (1.5f * column);
            northeast.centerY = (yOffset * 4);

            east.centerX = (int) (4 * column);
            east.centerY = (int) (1.5f * yOffset);
            southeast.centerX = (int) (4 * column);
            southeast.centerY = (yOffset * 4);


            south.centerX = (int) (6.5f * column);
            south.centerY = (int) (1.5f * yOffset);
            southwest.centerX = (int) (6.5f * column);
            southwest.centerY = (yOffset * 4);
            southwest.centerY = yOffset * 4;

            // The cast applies to the product before the integer halving: 1600 * 0.2875 = 460, so
            // this radius is 230.
            north.radius = (int) (width * this.sizeRatio3) / 2;
            northeast.radius = (int) (width * this.sizeRatio0) / 2;
            east.radius = (int) (width * this.sizeRatio4) / 2;

            southeast.radius = (int) (width * this.sizeRatio1) / 2;
            south.radius = (int) (width * this.sizeRatio5) / 2;
            southwest.radius = (int) (width * this.sizeRatio2) / 2;

        } else {
            // Phone layout: two columns at one and three quarters of the width, rows at 1, 4 and 7
            // ninths of the height, with the first two bubbles of the right column 50 dp lower.
            // For 1080 x 1800 at density 3: left x 270 with y 200, 800, 1400; right x 810 with y
            // 350, 950, 1400.
            int xOffset = (this.width / 4);
            int yOffset = (this.height / 9);
            int offset = (int) (this.density * 50);

            north.centerX = xOffset;
            north.centerY = yOffset;
            east.centerX = xOffset;
            east.centerY = (yOffset * 4);
            south.centerX = xOffset;
            south.centerY = (yOffset * 7);

            northeast.centerX = 3 * xOffset;
            northeast.centerY = yOffset + offset;

            southeast.centerX = 3 * xOffset;
            southeast.centerY = (yOffset * 4) + offset;

            southwest.centerX = 3 * xOffset;
            southwest.centerY = (yOffset * 7);

            north.radius = (int) (height * this.sizeRatio0) / 2;
            east.radius = (int) (height * this.sizeRatio1) / 2;
            south.radius = (int) (height * this.sizeRatio2) / 2;

            northeast.radius = (int) (height * this.sizeRatio3) / 2;
            southeast.radius = (int) (height * this.sizeRatio4) / 2;
            southwest.radius = (int) (height * this.sizeRatio5) / 2;
        }

        this.bubbles.add(north);
        this.bubbles.add(northeast);
        this.bubbles.add(east);
        this.bubbles.add(southeast);
        this.bubbles.add(south);
        this.bubbles.add(southwest);

        this.random = new Random();

        // Each bubble starts in a random direction 0 to 7; nextInt(8) never returns 8.
        for (Bubble bubble : this.bubbles) {
            bubble.sortOrder = random.nextInt(8);
        }

        // Skipped before onAttachedToWindow has set the listener.
        if (this.listener != null) {
            this.listener.loadBubbles(isNew);
        }
    }

    /**
     * Returns a detached copy used for animations, so the live bubble's position and radius are
     * untouched. The Paint reference is shared rather than duplicated, which is why popBubble and
     * centerSelectedBubble assign a new Paint to the copy instead of changing this one. sortOrder
     * is not copied and pinned is always false on the copy.
     */
    Bubble copyBubble(Bubble bubble) {
        Bubble newBubble = new Bubble();
        newBubble.centerX = bubble.centerX;
        newBubble.centerY = bubble.centerY;
        newBubble.radius = bubble.radius;
        newBubble.paint = bubble.paint;
        newBubble.text = bubble.text;
        newBubble.bubbleId = bubble.bubbleId;
        newBubble.visible = bubble.visible;
        newBubble.recurring = bubble.recurring;
        newBubble.hidden = bubble.hidden;
        newBubble.pinned = false;
        return newBubble;
    }

    /**
     * Maps a bubble id to its fill paint; any id outside 0 to 5 gets the dashed outline.
     */
    Paint paintFor(int bubbleColor) {
        Paint paint;
        switch (bubbleColor) {

            case 0:
                paint = this.fillPaint0;
                break;

            case 1:
                paint = this.fillPaint1;
                break;

            case 2:
                paint = this.fillPaint2;
                break;

            case 3:
                paint = this.fillPaint3;
                break;

            case 4:
                paint = this.fillPaint4;
                break;

            case 5:
                paint = this.fillPaint5;
                break;

            default:
                paint = this.dashedPaint;
                break;

        }
        return paint;
    }

    /**
     * Returns the label view stored for a bubble id, or null for any id outside 0 to 5.
     */
    TextView labelViewFor(int viewColor) {
        TextView paint;
        switch (viewColor) {

            case 0:
                paint = this.labelSlot0;
                break;

            case 1:
                paint = this.labelSlot1;
                break;

            case 2:
                paint = this.labelSlot2;
                break;

            case 3:
                paint = this.labelSlot3;
                break;

            case 4:
                paint = this.labelSlot4;
                break;

            case 5:
                paint = this.labelSlot5;
                break;
            default:
                paint = null;
        }
        return paint;
    }

    /**
     * True from the start of a selection animation until 1000 ms after it ends.
     */
    public boolean isTransitioning() {
        return this.transitioning;
    }

    Bubble getCurrentBubble() {
        return this.currentBubble;
    }

    /**
     * Animates a double-tapped bubble copy bursting over 1000 ms and sends the bubbles below it
     * upward. The caller adds the copy to poppedBubbles first so onDraw paints it; the end
     * listener takes it out again.
     */
    void popBubble(final Bubble bubble) {

        final float originalRadius = bubble.radius;

        // A fresh Paint keeps the alpha changes off the fill paint the live bubble still shares;
        // 191 of 255 is the 75 % start.
        Paint transparentPaint = new Paint();
        transparentPaint.setAntiAlias(true);
        transparentPaint.setColor(bubble.paint.getColor());
        transparentPaint.setAlpha(191); // 75%
        bubble.paint = transparentPaint;

        ValueAnimator popAnimator = ValueAnimator.ofFloat(0f, 1f);
        popAnimator.setDuration(1000);
        popAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float fraction = (float) animation.getAnimatedValue();
                // Radius grows linearly to twice its start: at fraction 0.5 a 100 px bubble is 150
                // px.
                bubble.radius = (int) (originalRadius * (1 + fraction));

                // Alpha is reduced from its current value, not from 191, so the fade compounds
                // frame by frame: at fraction 0.5 an alpha of 191 becomes 95, and at fraction 1 it
                // reaches 0.
                Float alpha = (float) Integer.valueOf(bubble.paint.getAlpha());
                bubble.paint.setAlpha((int) (alpha - alpha * fraction));
            }
        });
        popAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                poppedBubbles.remove(bubble);
            }
        });
        popAnimator.start();

        // Every other bubble whose centre lies below the popped one's centre is sent straight up
        // (direction 0); the three tests together cover targets to the right, directly below and
        // to the left. The live bubble shares the copy's id and so is skipped.
        for (Bubble targetBubble : bubbles) {

            if (targetBubble.bubbleId != bubble.bubbleId) {

                if (bubble.centerX - targetBubble.centerX < 0 && bubble.centerY - targetBubble.centerY < 0) {
                    targetBubble.sortOrder = 0;
                }

                if (bubble.centerX - targetBubble.centerX == 0 && bubble.centerY - targetBubble.centerY < 0) {
                    targetBubble.sortOrder = 0;
                }

                if (bubble.centerX - targetBubble.centerX > 0 && bubble.centerY - targetBubble.centerY < 0) {
                    targetBubble.sortOrder = 0;
                }
            }
        }
    }

    /**
     * Copies text and flags from the given bubbles into the live bubbles with the same id, then
     * rebuilds labels. Entries with null or empty text are skipped, so those local bubbles keep
     * their state. Every merged bubble gets visible = false and is then drawn with its fill colour
     * and a text label; a pinned incoming bubble is unpinned and saved back through the listener,
     * and local bubbles always end unpinned. The animate flag becomes refreshLabels' flat
     * argument, which decides whether hidden bubbles are removed or restored.
     */
    void mergeBubbles(List<Bubble> updatedBubbles, boolean animate) {
        for (Bubble serverBubble : updatedBubbles) {
            for (Bubble localBubble : bubbles) {

                if (serverBubble.bubbleId == localBubble.bubbleId) {

                    if (serverBubble.text == null || serverBubble.text.isEmpty()) {
                        continue;
                    }

                    localBubble.text = serverBubble.text;
                    localBubble.visible = false;
                    localBubble.recurring = serverBubble.recurring;
                    localBubble.hidden = serverBubble.hidden;

                    if (serverBubble.pinned) {
                        serverBubble.pinned = false;
                        this.listener.saveBubble(serverBubble);
                    }
                    localBubble.pinned = false;

                }
            }
        }
        this.refreshLabels(animate);
    }

    /**
     * Self-rescheduling frame loop: each run invalidates the view, which leads to an onDraw pass
     * that also moves the bubbles, then posts itself again 30 ms later unless paused, about 33
     * frames a second.
     */
    Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
            scheduleRedraw();
        }
    };

    void scheduleRedraw() {
        if (!this.paused) {
            this.postDelayed(redrawTask, 30);
        }
    }

    /**
     * Turns the bubble with this id back into a plus bubble: visible set, recurring and hidden
     * cleared. refreshLabels then gives it the dashed paint and overwrites its text with "+".
     */
    public void markAsPlus(int bubbleId) {
        for (Bubble targetBubble : bubbles) {
            if (targetBubble.bubbleId == bubbleId) {
                targetBubble.visible = true;
                targetBubble.text = this.getContext().getString(R.string.plus_sign);
                targetBubble.recurring = false;
                targetBubble.hidden = false;
            }
        }
        this.refreshLabels(false);
    }

    /**
     * While true, onDraw paints selectedBubble in place of the live bubble with the same id.
     */
    boolean transitioning = false;

    /**
     * Asks before starting over when at least one bubble is neither recurring nor has its visible
     * flag set; otherwise it finishes at once. In the dialog the negative button finishes, the
     * neutral one dismisses and notifies the host, and the positive one pins every bubble that is
     * neither recurring nor hidden, whatever its visible flag, and submits the live list. Showing
     * the dialog needs the context to be a BaseActivity.
     */
    void confirmReset() {
        boolean toppic = false;
        for (Bubble bubble : this.bubbles) {
            if (!bubble.recurring && !bubble.visible) {
                toppic = true;
            }
        }
        if (toppic) {
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitle(this.getResources().getString(R.string.six_things_start_new));
            dialog.addBodyText(this.getResources().getString(R.string.six_things_reset_warning_body));
            dialog.setPositiveText(this.getResources().getString(R.string.six_things_reset_keep));
            dialog.setNegativeText(this.getResources().getString(R.string.six_things_reset_discard));
            dialog.setNeutralText(this.getResources().getString(R.string.cancel));
            dialog.setCancelable(true);
            dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult choice) {
                    if (choice == MessageDialogFragment.DialogResult.NEGATIVE) {
                        if (listener != null) {
                            listener.onFinish();
                        }
                    } else if (choice == MessageDialogFragment.DialogResult.NEUTRAL) {
                        dialog.dismiss();
                        BubbleView.this.listener.notifyChanged(true);
                    } else if (choice == MessageDialogFragment.DialogResult.POSITIVE) {

                        for (Bubble bubble : BubbleView.this.bubbles) {
                            if (!bubble.recurring && !bubble.hidden) {
                                bubble.pinned = true;
                            }
                        }

                        BubbleView.this.listener.submitBubbles(BubbleView.this.bubbles);

                    }
                }
            });
            dialog.show(((BaseActivity) BubbleView.this.getContext()).getSupportFragmentManager(), "warningDialog");
        } else {
            if (this.listener != null) {
                this.listener.onFinish();
            }
        }
    }

    /**
     * Stores a prepared label for bubble id 0 to 5; other indexes are ignored.
     */
    void setLabelFor(int index, TextView label) {
        switch (index) {
            case 0:
                this.labelSlot0 = label;
                break;
            case 1:
                this.labelSlot1 = label;
                break;
            case 2:
                this.labelSlot2 = label;
                break;
            case 3:
                this.labelSlot3 = label;
                break;
            case 4:
                this.labelSlot4 = label;
                break;
            case 5:
                this.labelSlot5 = label;
                break;
        }
    }

    /**
     * Does nothing until resetBubbles has created the list. Removing any queued redrawTask before
     * scheduling means repeated calls do not start a second frame chain.
     */
    void resume() {
        if (this.bubbles == null) {
            return;
        }
        this.paused = false;
        this.removeCallbacks(this.redrawTask);
        this.scheduleRedraw();
    }

    /**
     * Takes the hosting context as the listener, so the view must live in an activity implementing
     * BubbleListener or the cast throws ClassCastException; then asks it to load content.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.listener = (BubbleListener) this.getContext();
        this.listener.loadBubbles(false);
    }

    /**
     * Pops every bubble under the touch point whose visible flag is false; plus bubbles ignore
     * double taps. The copy plays the pop animation while the live bubble is marked hidden and
     * passed to updateBubble with flat true, which removes it from the list and saves it through
     * the listener. Removing inside this loop works because the copy-on-write iterator reads a
     * snapshot.
     */
    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        for (Bubble bubble : this.bubbles) {
            if (bubble.containsPoint(x, y) && !bubble.visible) {
                Bubble xBubble = this.copyBubble(bubble);
                this.poppedBubbles.add(xBubble);
                this.popBubble(xBubble);
                bubble.hidden = true;
                this.updateBubble(bubble, true);
            }
        }
        return true;
    }

    /**
     * Each pass both advances and paints the scene: for every bubble it resolves collisions,
     * applies edge bounces, moves one step and draws; popped copies and then the selected copy are
     * drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.listener == null) {
            return;
        }

        // Collision test: the other bubble's bounding square is sampled at its side midpoints and
        // corners, clockwise from the right. When a sampled point lies inside this bubble, the two
        // are sent apart: this bubble moves the way that point faces and the other moves the
        // opposite way. If the other's right midpoint is inside, this bubble goes right (2) and
        // the other left (6); later matches overwrite earlier ones.
        for (Bubble currentBubble : this.bubbles) {

            int bubbleColor = currentBubble.bubbleId;

            for (Bubble targetBubble : this.bubbles) {

                if (targetBubble.bubbleId != bubbleColor) {

                    if (currentBubble.containsPoint(targetBubble.centerX + targetBubble.radius, targetBubble.centerY)) {
                        currentBubble.sortOrder = 2;
                        targetBubble.sortOrder = 6;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX + targetBubble.radius, targetBubble.centerY + targetBubble.radius)) {
                        currentBubble.sortOrder = 3;
                        targetBubble.sortOrder = 7;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX, targetBubble.centerY + targetBubble.radius)) {
                        currentBubble.sortOrder = 4;
                        targetBubble.sortOrder = 0;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX - targetBubble.radius, targetBubble.centerY + targetBubble.radius)) {
                        currentBubble.sortOrder = 5;
                        targetBubble.sortOrder = 1;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX - targetBubble.radius, targetBubble.centerY)) {
                        currentBubble.sortOrder = 6;
                        targetBubble.sortOrder = 2;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX - targetBubble.radius, targetBubble.centerY - targetBubble.radius)) {
                        currentBubble.sortOrder = 7;
                        targetBubble.sortOrder = 3;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX, targetBubble.centerY - targetBubble.radius)) {
                        currentBubble.sortOrder = 0;
                        targetBubble.sortOrder = 4;
                    }

                    if (currentBubble.containsPoint(targetBubble.centerX + targetBubble.radius, targetBubble.centerY - targetBubble.radius)) {
                        currentBubble.sortOrder = 1;
                        targetBubble.sortOrder = 5;
                    }

                }

            }

            // Edge bounces are applied after collisions, so a wall wins over a neighbour when both
            // apply in the same pass.
            currentBubble.sortOrder = nextDirection(currentBubble);

            // Move one step; y grows downward, so direction 0 decreases centerY, and diagonals
            // move moveStep on both axes.
            if (currentBubble.sortOrder == 0) {
                currentBubble.centerY -= this.moveStep;
            }

            if (currentBubble.sortOrder == 1) {
                currentBubble.centerX += this.moveStep;
                currentBubble.centerY -= this.moveStep;
            }

            if (currentBubble.sortOrder == 2) {
                currentBubble.centerX += this.moveStep;
            }

            if (currentBubble.sortOrder == 3) {
                currentBubble.centerX += this.moveStep;
                currentBubble.centerY += this.moveStep;
            }

            if (currentBubble.sortOrder == 4) {
                currentBubble.centerY += this.moveStep;
            }

            if (currentBubble.sortOrder == 5) {
                currentBubble.centerX -= this.moveStep;
                currentBubble.centerY += this.moveStep;
            }

            if (currentBubble.sortOrder == 6) {
                currentBubble.centerX -= this.moveStep;
            }

            if (currentBubble.sortOrder == 7) {
                currentBubble.centerX -= this.moveStep;
                currentBubble.centerY -= this.moveStep;
            }

            // An exception while drawing one bubble, for example from a null label view, is
            // swallowed so the loop carries on with the rest.
            try {
                // During a transition the live bubble with the selected id is left undrawn because
                // the selected copy is painted in its place further down.
                if (!this.transitioning || this.selectedBubble == null || currentBubble.bubbleId != this.selectedBubble.bubbleId) {
                    canvas.drawCircle(currentBubble.centerX, currentBubble.centerY,
                            currentBubble.radius, currentBubble.paint);

                    if (currentBubble.visible) {
                        // Plus bubbles draw their text directly, vertically centred by
                        // textBaselineOffset.
                        canvas.drawText(currentBubble.text, currentBubble.centerX, currentBubble.centerY + this.textBaselineOffset, this.plusTextPaint);

                    } else {

                        // Half the side of the square inscribed in the circle: radius 100 gives
                        // (int)(141.4) / 2 = 70, so the label's top edge sits 70 px above centre,
                        // matching the sqrt(2) * radius box built in refreshLabels.
                        int minVal = (int) (Math.sqrt(2) * currentBubble.radius) / 2;

                        TextView labelView = this.labelViewFor(currentBubble.bubbleId);

                        // The label is rendered into a bitmap through its drawing cache; when the
                        // cache is null the label is skipped for this pass.
                        labelView.setDrawingCacheEnabled(true);
                        if(labelView.getDrawingCache() != null){
                            Bitmap bitmap = labelView.getDrawingCache();

                            canvas.drawBitmap(bitmap, currentBubble.getXOnCircle(135), currentBubble.centerY - minVal, this.labelPaint);
                            labelView.setDrawingCacheEnabled(false);
                        }
                    }
                }

            } catch (Exception ignored) {

            }

        }

        // Popped copies are not moved; drawing them after the live bubbles keeps them on top while
        // they grow and fade.
        for (Bubble poppedBubble : this.poppedBubbles) {
            canvas.drawCircle(poppedBubble.centerX, poppedBubble.centerY, poppedBubble.radius, poppedBubble.paint);
        }

        // The selected copy is drawn last so it covers everything while it changes size. Its label
        // bitmap is centred on the copy using the label's minimum height, the sqrt(2) * radius
        // side set in refreshLabels from the live bubble's radius, so the label keeps its size as
        // the circle changes.
        if (this.transitioning && this.selectedBubble != null) {
            canvas.drawCircle(this.selectedBubble.centerX, this.selectedBubble.centerY,
                    this.selectedBubble.radius, this.selectedBubble.paint);

            if (!this.selectedBubble.visible) {

                TextView labelView = this.labelViewFor(this.selectedBubble.bubbleId);

                labelView.setDrawingCacheEnabled(true);
                if(labelView.getDrawingCache() != null){
                    Bitmap bitmap = labelView.getDrawingCache();

                    int minVal = labelView.getMinHeight();

                    canvas.drawBitmap(bitmap, this.selectedBubble.centerX - minVal / 2,
                            this.selectedBubble.centerY - minVal / 2,
                            this.selectedLabelPaint);

                    labelView.setDrawingCacheEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    /**
     * Returning true makes onTouchEvent claim the down event, so the rest of the gesture,
     * including taps, keeps arriving.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    /**
     * Taps within 500 ms of the last handled one are dropped. A hit on a plus bubble starts
     * centerSelectedBubble and a hit on any other bubble starts dismissSelectedBubble, each on a
     * fresh copy, so the live bubble keeps being moved though not drawn. The time is recorded even
     * when no bubble was hit.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

        if (Math.abs(this.lastTapTime - motionEvent.getEventTime()) < 500) {
            return true;
        }

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        for (Bubble bubble : this.bubbles) {

            if (bubble.containsPoint(x, y) && bubble.visible) {
                this.selectedBubble = this.copyBubble(bubble);
                this.centerSelectedBubble();
            } else if (bubble.containsPoint(x, y)) {
                this.selectedBubble = this.copyBubble(bubble);
                this.dismissSelectedBubble();
            }
        }
        this.lastTapTime = motionEvent.getEventTime();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * Zero sizes are ignored; every real size change re-lays out and re-randomises all bubbles
     * through resetBubbles.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (width > 0 && height > 0) {
            this.height = height;
            //noinspection SuspiciousNameCombination
            this.width = width;
            this.resetBubbles(false);
        }
    }

    /**
     * All touch events go to the gesture detector, and its result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Stops the frame loop while the window is hidden and restarts it when the window becomes
     * visible again.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            this.resume();
        } else {
            this.pause();
        }
    }


    /**
     * The flag blocks rescheduling and removeCallbacks drops any queued redrawTask.
     */
    void pause() {
        this.paused = true;
        this.removeCallbacks(this.redrawTask);
    }

    /**
     * Grows a plus bubble's copy over 500 ms from its place toward x = width / 2, y = pivotY / 3
     * while fading its fill in from alpha 0 to 255, then adds BubbleCreationFragment into
     * content_frame on the back stack. The fill colour comes from paintFor by id because
     * refreshLabels gave plus bubbles the dashed outline. The copy stays until 1000 ms after the
     * animation ends.
     */
    void centerSelectedBubble() {
        final float startingX = this.selectedBubble.centerX;
        final float startingY = this.selectedBubble.centerY;
        final int startingRadius = this.selectedBubble.radius;

        Paint transparentPaint = new Paint();
        transparentPaint.setAntiAlias(true);
        transparentPaint.setColor(this.paintFor(this.selectedBubble.bubbleId).getColor());
        transparentPaint.setAlpha(0);
        this.selectedBubble.paint = transparentPaint;

        final float deltaX, deltaY;
        final int deltaRadius;
        // Target radius is the full width on tablets and the full height on phones, so the circle
        // grows past the view bounds. Deltas are fixed here and scaled by the animated fraction
        // each frame.
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            int newRadiusBottom = width;
            float newY = 1f / 3 * this.pivotY;
            float newX = width / 2;

            deltaX = newX - startingX;
            deltaY = newY - startingY;
            deltaRadius = newRadiusBottom - startingRadius;
        } else {
            int newRadiusBottom = (int) (height * 1f);
            // Integer division: pivotY 900 gives 300, while the tablet branch keeps the fraction.
            int newY = this.pivotY / 3;
            int newX = width / 2;
            deltaX = newX - startingX;
            deltaY = newY - startingY;
            deltaRadius = newRadiusBottom - startingRadius;
        }

        ValueAnimator popAnimator = ValueAnimator.ofFloat(0f, 1f);
        popAnimator.setDuration(500);
        popAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float fraction = (float) animation.getAnimatedValue();
                // selectedBubble can be cleared by the delayed reset of an earlier transition
                // while this animator runs.
                if (BubbleView.this.selectedBubble != null) {
                    BubbleView.this.selectedBubble.centerX = startingX + (deltaX * fraction);
                    BubbleView.this.selectedBubble.centerY = startingY + (deltaY * fraction);
                    BubbleView.this.selectedBubble.radius = (int) (startingRadius + (deltaRadius * fraction));
                    BubbleView.this.selectedBubble.paint.setAlpha((int) (255 * fraction));
                }
            }
        });
        popAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (BubbleView.this.selectedBubble != null) {
                    FragmentManager fragmentManager = ((BaseActivity) BubbleView.this.getContext()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out, android.R.anim.fade_in,
                            android.R.anim.fade_out)
                            .add(R.id.content_frame, BubbleCreationFragment.newInstance(BubbleView.this.selectedBubble, false)).addToBackStack("returnToBase")
                            .commit();
                }

                // Reset only 1000 ms later, so the copy stays drawn over its live bubble while the
                // fragment fades in.
                BubbleView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BubbleView.this.transitioning = false;
                        BubbleView.this.selectedBubble = null;
                    }
                }, 1000);

            }
        });
        popAnimator.start();
        // onDraw runs later on the same thread, so setting this after start() still takes effect
        // before the first frame is painted.
        this.transitioning = true;

    }

    /**
     * Moves a labelled bubble's copy over 250 ms to x = width / 2, y = pivotY / 3 and resizes it
     * while selectedLabelPaint fades the copy's label from 255 to 0, then adds
     * BubbleSelectionFragment under the tag bubbleSelectionFragment. The copy keeps the shared
     * fill paint, which is not changed here, so the live bubbles keep their colour.
     */
    void dismissSelectedBubble() {
        final float startingX = this.selectedBubble.centerX;
        final float startingY = this.selectedBubble.centerY;
        final int startingRadius = this.selectedBubble.radius;

        final float deltaX, deltaY;
        final int deltaRadius;
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            // Tablet radius is 80 % of pivotY less 50 dp, times 0.4: pivotY 1000 at density 2
            // gives (800 - 100) * 0.4 = 280. Phone radius is half of the width less 50 dp: width
            // 1080 at density 3 gives (1080 - 150) / 2 = 465.
            int newRadiusBottom = (int) (((int) (this.pivotY * 0.8) - 50f * this.density) * 0.4f);
            float newY = 1f / 3 * this.pivotY;
            float newX = width / 2;

            deltaX = newX - startingX;
            deltaY = newY - startingY;
            deltaRadius = newRadiusBottom - startingRadius;
        } else {
            int newRadiusBottom = (int) ((width - 50f * this.density) / 2);
            int newY = this.pivotY / 3;
            int newX = width / 2;
            deltaX = newX - startingX;
            deltaY = newY - startingY;
            deltaRadius = newRadiusBottom - startingRadius;
        }

        ValueAnimator popAnimator = ValueAnimator.ofFloat(0f, 1f);
        popAnimator.setDuration(250);
        popAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float fraction = (float) animation.getAnimatedValue();
                if (BubbleView.this.selectedBubble != null) {
                    BubbleView.this.selectedBubble.centerX = startingX + (deltaX * fraction);
                    BubbleView.this.selectedBubble.centerY = startingY + (deltaY * fraction);
                    BubbleView.this.selectedBubble.radius = (int) (startingRadius + (deltaRadius * fraction));
                }
                BubbleView.this.selectedLabelPaint.setAlpha((int) (255 - (255 * fraction)));
            }
        });
        popAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (BubbleView.this.selectedBubble != null) {
                    FragmentManager fragmentManager = ((BaseActivity) BubbleView.this.getContext()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out, android.R.anim.fade_in,
                            android.R.anim.fade_out)
                            .add(R.id.content_frame, BubbleSelectionFragment.newInstance(BubbleView.this.selectedBubble), "bubbleSelectionFragment")
                            .addToBackStack("returnToBase")
                            .commit();
                }


                BubbleView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BubbleView.this.transitioning = false;
                        BubbleView.this.selectedBubble = null;
                    }
                }, 1000);
            }

        });
        popAnimator.start();
        this.transitioning = true;
    }

    /**
     * Applies one bubble's state to the live bubble with the same id and tells the listener. A
     * hidden bubble is removed from the list; otherwise visible, text and recurring are copied.
     * With flat true the incoming bubble is saved, otherwise deleted, and the host is notified in
     * both cases; an id with no live bubble changes nothing before the emptiness check.
     */
    public void updateBubble(final Bubble bubble, final boolean flat) {
        for (Bubble targetBubble : this.bubbles) {
            if (targetBubble.bubbleId == bubble.bubbleId) {

                if (bubble.hidden) {
                    this.bubbles.remove(targetBubble);
                } else {
                    targetBubble.visible = bubble.visible;
                    targetBubble.text = bubble.text;
                    targetBubble.recurring = bubble.recurring;
                }

                if (flat) {
                    if (this.listener != null) {
                        this.listener.saveBubble(bubble);
                        this.listener.notifyChanged(true);
                    }
                } else {
                    if (this.listener != null) {
                        this.listener.deleteBubble(bubble);
                        this.listener.notifyChanged(true);
                    }
                }
            }
        }
        // When the last bubble has gone, onEmpty and onFinish run 1000 ms later, the length of the
        // pop animation, and labels are not rebuilt; otherwise refreshLabels restyles the
        // remaining bubbles.
        if (this.bubbles.size() == 0) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BubbleView.this.listener != null) {
                        BubbleView.this.listener.onEmpty();
                        BubbleView.this.listener.onFinish();
                    }
                }
            }, 1000);

        } else {
            this.refreshLabels(false);
        }

    }

    /**
     * Copies the on-screen position and direction of the live bubble with the same id into the
     * incoming bubble, so the object handed to updateBubble and on to the listener carries the
     * current placement.
     */
    public void syncBubbleState(Bubble newBubble, boolean flat) {
        for (Bubble existingBubble : this.bubbles) {
            if (existingBubble.bubbleId == newBubble.bubbleId) {
                newBubble.centerX = existingBubble.centerX;
                newBubble.centerY = existingBubble.centerY;
                newBubble.sortOrder = existingBubble.sortOrder;
            }
        }
        this.updateBubble(newBubble, flat);
    }

    /**
     * Restyles every live bubble from its flags and rebuilds the label views onDraw paints,
     * pausing the frame loop for the duration and resuming it at the end. With flat false hidden
     * bubbles are removed; with flat true they are unhidden and saved, which brings them back. A
     * removed bubble still goes through the styling below in this pass because the loop walks a
     * snapshot.
     */
    void refreshLabels(boolean flat) {

        this.pause();
        boolean onlyPlusBubbles = true;

        for (Bubble bubble : this.bubbles) {

            if (bubble.hidden && !flat) {
                bubbles.remove(bubble);
            } else if (bubble.hidden) {
                bubble.hidden = false;
                if (this.listener != null) {
                    this.listener.saveBubble(bubble);
                }
            }

            // Plus bubbles get the dashed outline and the text "+", overwriting any earlier text.
            if (bubble.visible) {

                bubble.paint = this.dashedPaint;
                bubble.text = "+";

            } else {
                bubble.paint = this.paintFor(bubble.bubbleId);

                // The label is a square of side sqrt(2) * radius, the largest square that fits in
                // the circle: radius 180 gives 254 px. Text is 20 sp, centred, and cut to three
                // lines with an ellipsis.
                int minVal = (int) (Math.sqrt(2) * bubble.radius);
                TextView textView = new TextView(this.getContext());
                textView.setVisibility(View.VISIBLE);
                textView.setTextSize(20f);
                textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.mk_black));
                textView.setTypeface(this.typeface);
                textView.setMinHeight(minVal);
                textView.setMaxLines(3);
                textView.setGravity(Gravity.CENTER);
                textView.setText(bubble.text);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setDrawingCacheEnabled(true);

                // Measuring and laying out by hand is needed because this view is never attached
                // to a window; without it the view would have zero size and its drawing cache
                // nothing to draw.
                int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(
                        minVal, View.MeasureSpec.EXACTLY);

                int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(
                        minVal, View.MeasureSpec.EXACTLY);

                textView.measure(measureSpecWidth, measureSpecHeight);
                textView.layout(0, 0,
                        textView.getMeasuredWidth(), textView.getMeasuredHeight());

                // Replaces the slot for this id, so onDraw picks up the new label on its next
                // pass.
                this.setLabelFor(bubble.bubbleId, textView);

                onlyPlusBubbles = false;
            }
        }
        // The host is notified only when at least one bubble carries a label; a list of only plus
        // bubbles, or an empty list, sends nothing.
        if (this.bubbles.size() > 0 && !onlyPlusBubbles) {
            if (this.listener != null) {
                this.listener.notifyChanged(true);
            }
        }
        this.resume();
    }

}
