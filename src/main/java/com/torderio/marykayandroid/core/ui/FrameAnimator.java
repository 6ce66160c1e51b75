package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Utility class to animate from a set of Drawable
 */
public class FrameAnimator {

    private SoftReference<ImageView> viewRef;
    private ArrayList<Frame> frames;
    private int currentIndex;
    private boolean running;
    private boolean scheduled;
    private Handler handler;
    private FrameListener frameListener;
    private CycleFinishedListener cycleListener;

    private class Frame {
        private int resourceId;
        private int duration;

        Frame(int resourceId, int duration) {
            this.resourceId = resourceId;
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * Loads one drawable on a background thread and sets it on the main thread. The index reported
     * is currentIndex at that moment, which a later tick may already have moved on.
     */
    private class LoadFrameTask extends AsyncTask<Integer, Void, Drawable> {

        private android.content.Context context;
        private ImageView view;

        public LoadFrameTask(ImageView view) {
            this.view = view;
            this.context = view.getContext();
        }

        @Override
        protected Drawable doInBackground(Integer... params) {
            return ContextCompat.getDrawable(context, params[0]);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            if (drawable != null) {
                this.view.setImageDrawable(drawable);
            }

            if (frameListener != null) {
                frameListener.onFrameChanged(currentIndex);
            }
        }
    }

    private class FrameTickRunnable implements Runnable {

        @Override
        public void run() {

            ImageView view = viewRef.get();

            // stop() only clears the flag, so the loop ends here on the next tick and the cycle
            // listener is notified then.
            if (!running || view == null) {
                // We're canceled, bail out.
                scheduled = false;
                if (cycleListener != null) {
                    // Notify cycle listener
                    cycleListener.onCycleFinished();
                }
                return;
            }
            scheduled = true;

            if (view.isShown()) {
                // Request new frame
                Frame nextFrame = nextFrame();
                new LoadFrameTask(view).execute(new Integer[]{nextFrame.getResourceId()});

                // Schedule next frame
                handler.postDelayed(this, nextFrame.getDuration());
            } else {
                scheduled = false;
            }
        }
    }

    public FrameAnimator(ImageView view) {
        initialize(view);
    }

    /**
     * Gets the next frame. Returns first frame if we finished the previous loop.
     *
     * @return The next frame
     */
    private Frame nextFrame() {
        // currentIndex starts at -1, so the first call returns frame 0; after the last frame it
        // wraps to 0. With no frames, get(0) throws IndexOutOfBoundsException.
        if (++currentIndex >= frames.size()) {
            currentIndex = 0;
        }
        return frames.get(currentIndex);
    }

    /**
     * Add a frame collection to current animation
     *
     * @param frameIds          Array of drawable resource identifiers
     * @param frameDurationInMs Frame duration
     */
    public void addFrames(int[] frameIds, int frameDurationInMs) {
        // New frames are appended after existing ones, all with the same duration.
        for (int frameId : frameIds) {
            frames.add(new Frame(frameId, frameDurationInMs));
        }
    }

    public void initialize(ImageView view) {
        frames = new ArrayList<>();
        viewRef = new SoftReference<>(view);
        // The Handler binds to the calling thread's Looper, so call this on a thread that has one.
        handler = new Handler();

        // Stop if started already
        if (scheduled) {
            stop();
        }
        running = false;
        scheduled = false;
        currentIndex = -1;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public synchronized void start() {
        running = true;

        // A loop already scheduled keeps running; only the running flag changes, so no second loop
        // is posted.
        if (scheduled) {
            // We're already looping, will continue with the new changes
            return;
        }

        handler.post(new FrameTickRunnable());
    }

    public synchronized void stop() {
        running = false;
    }

    /**
     * Implement this to notify when a frame is changed
     */
    public interface FrameListener {
        /**
         * @param index Index of frame
         */
        void onFrameChanged(int index);
    }

    /**
     * Implement this to receive notification when animation cycle is finished
     */
    public interface CycleFinishedListener {
        void onCycleFinished();
    }
}
