/*
 * Turns single taps on the RecyclerView into header clicks. The GestureDetector's tap handler asks
 * the StickyHeaderDecoration which header rectangle it drew under the touch point. If one is found
 * and a listener is set, it passes that header's view, adapter position and id to the
 * ExpandableListener. Hit testing works only after the decoration has drawn at least once, because
 * its rectangles are refilled in onDrawOver.
 */
package common.widget.stickyheaders;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Hands taps on the drawn sticky headers to an {@link ExpandableListener}. */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ExpandableListener {
        void onHeaderClick(View header, int position, long headerId);
    }

    private final StickyHeaderDecoration decoration;
    private final GestureDetector detector;
    private ExpandableListener listener;

    public RecyclerItemClickListener(RecyclerView recyclerView, StickyHeaderDecoration decoration) {
        this.decoration = decoration;
        this.detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                long id = RecyclerItemClickListener.this.decoration.findHeaderIdUnder((int) e.getX(), (int) e.getY());
                // -1 is the decoration's value for no header at this point; returning false leaves
                // the tap to the rows below.
                if (id == -1 || listener == null) {
                    return false;
                }
                listener.onHeaderClick(RecyclerItemClickListener.this.decoration.getHeaderView(id),
                        RecyclerItemClickListener.this.decoration.getHeaderPosition(id), id);
                return true;
            }
        });
    }

    public void setExpandableListener(ExpandableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // With no listener set, touches are never intercepted and the detector never sees them, so
        // rows keep their normal touch handling.
        return listener != null && detector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
