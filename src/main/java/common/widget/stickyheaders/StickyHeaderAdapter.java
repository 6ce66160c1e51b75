package common.widget.stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** Adapter side of the sticky headers: rows with the same header id share one header. */
public interface StickyHeaderAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);
}
