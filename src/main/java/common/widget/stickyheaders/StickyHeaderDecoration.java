/*
 * Reserves space above the first row of each header group and draws the adapter's header views
 * over the list. The topmost visible group's header is pinned to the top until the next group's
 * header pushes it up. getItemOffsets and onDrawOver both get headers from getHeader, which caches
 * one view holder per header id and rebinds and remeasures it on every call. onDrawOver also
 * records where each header landed and for which position, and findHeaderIdUnder and
 * getHeaderPosition read that back for tap handling. invalidateHeaders drops the cached holders so
 * they are built again.
 */
package common.widget.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/** Draws the header of each group above its first row and keeps the top one pinned. */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderAdapter adapter;
    /**
     * One view holder per header id, reused across frames; rows in different parts of the list
     * that return the same id share it.
     */
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();
    /**
     * Emptied and refilled on every onDrawOver, so together with drawnPositions it describes only
     * the headers of the last frame.
     */
    private final Map<Long, Rect> drawn = new HashMap<>();
    private final Map<Long, Integer> drawnPositions = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    public void invalidateHeaders() {
        headers.clear();
    }

    private boolean startsGroup(int position) {
        // A row starts a group when it is the first row or its header id differs from the row
        // above; ids 7, 7, 9 at positions 0 to 2 make positions 0 and 2 group starts.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    private View getHeader(RecyclerView parent, int position) {
        long id = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(id);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            headers.put(id, holder);
        }
        // The holder is rebound on every call because the cache is keyed by id only and the
        // position passed in may differ from the last bind.
        adapter.onBindHeaderViewHolder(holder, position);
        View header = holder.itemView;
        int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Width is the parent's width minus its horizontal padding, and height is left unbounded
        // so the header sizes to its content. A header without layout params is treated as
        // match_parent wide and wrap_content high.
        header.measure(ViewGroup.getChildMeasureSpec(width, parent.getPaddingLeft() + parent.getPaddingRight(), lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width),
                ViewGroup.getChildMeasureSpec(height, 0, lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
        // Laid out at the origin because the header is never attached to the RecyclerView;
        // onDrawOver moves the canvas instead.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows with NO_POSITION are skipped; only a group's first row gets top space equal to its
        // header's height.
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
            outRect.top = getHeader(parent, position).getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawn.clear();
        drawnPositions.clear();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The first visible child always gets a header even in the middle of a group, which is
            // the pinned one; later children get one only where a group starts.
            if (position == RecyclerView.NO_POSITION || (i > 0 && !startsGroup(position))) {
                continue;
            }
            long id = adapter.getHeaderId(position);
            View header = getHeader(parent, position);
            // Clamped at 0 so the pinned header never goes above the list's top edge.
            int top = Math.max(0, child.getTop() - header.getHeight());
            if (i == 0) {
                // the pinned header is pushed up by the next group's header
                for (int j = 1; j < parent.getChildCount(); j++) {
                    View next = parent.getChildAt(j);
                    int nextPos = parent.getChildAdapterPosition(next);
                    if (nextPos != RecyclerView.NO_POSITION && adapter.getHeaderId(nextPos) != id) {
                        // The first later child with a different id caps the pinned header's top.
                        // With a header height of 40 and that row's top at 60, top becomes min(0,
                        // -20) = -20, so the header slides up.
                        top = Math.min(top, next.getTop() - 2 * header.getHeight());
                        break;
                    }
                }
            }
            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
            // Stored in RecyclerView coordinates, the same ones the MotionEvent gives
            // RecyclerItemClickListener.
            drawn.put(id, new Rect(parent.getPaddingLeft(), top, parent.getPaddingLeft() + header.getWidth(), top + header.getHeight()));
            drawnPositions.put(id, position);
        }
    }

    /** The header id drawn under (x, y), or -1. */
    long findHeaderIdUnder(int x, int y) {
        for (Map.Entry<Long, Rect> e : drawn.entrySet()) {
            if (e.getValue().contains(x, y)) {
                return e.getKey();
            }
        }
        return -1;
    }

    int getHeaderPosition(long id) {
        Integer p = drawnPositions.get(id);
        // Ids that were not drawn in the last frame give NO_POSITION.
        return p == null ? RecyclerView.NO_POSITION : p;
    }

    View getHeaderView(long id) {
        RecyclerView.ViewHolder holder = headers.get(id);
        // Gives null for an id whose holder has not been built since the last invalidateHeaders.
        return holder == null ? null : holder.itemView;
    }
}
