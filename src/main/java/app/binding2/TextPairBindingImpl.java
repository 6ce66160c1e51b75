/*
 * Binds one ReportFormModel to a LinearLayout with two text views: primary text goes to the title,
 * secondary text to the subtitle, and the item's code becomes the container's tag. Changes are
 * recorded as bits in mDirtyFlags under the object lock. executeBindings takes and clears the
 * bits, then updates only the views whose bits were set. setItem and field changes on the observed
 * item set bits and request a rebind, while invalidateAll sets one bit that refreshes every view.
 */
package app.binding2;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.report.model.ReportFormModel;

import com.torderio.marykayandroid.reports.ui.ReportChooserFragment;

/**
 * Data binding implementation for a LinearLayout holding two text views.
 */
public class TextPairBindingImpl extends TextPairBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = null;
  }

  @NonNull
  private final LinearLayout container;

  /**
   * Starts with all bits set, so a first pass is pending. Going by the masks in executeBindings,
   * bit 0x1 means the item was replaced, 0x4 means secondary changed, 0x8 means primary changed
   * and 0x10 means refresh all.
   */
  private long mDirtyFlags = -1L;

  public TextPairBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings collects 3 views; by the casts below, index 0 is the container, 1 the subtitle
    // and 2 the title.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private TextPairBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // bindings[2] becomes title and bindings[1] becomes subtitle; one local field slot is reserved
    // for observing the item.
    super(bindingComponent, root, 1, (TextView) bindings[2], (TextView) bindings[1]);
    this.container = (LinearLayout) bindings[0];
    this.container.setTag(null);
    this.title.setTag(null);
    this.subtitle.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  /**
   * Maps a change on the observed item to a dirty bit: field id 0 sets 0x1, 4 sets 0x4 and 1 sets
   * 0x8. Other ids return false, meaning no rebind is needed. Example: id 4 sets 0x4, which is
   * only in the subtitle mask 0x15, so the next pass refreshes the subtitle alone.
   */
  private boolean onChangeItem(ReportFormModel Item, int fieldId) {
    if (fieldId == 0) {
      synchronized (this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    } else if (fieldId == 4) {
      synchronized (this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    } else if (fieldId == 1) {
      synchronized (this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  public void setReport(@Nullable ReportChooserFragment Report) {
  }

  public void setItem(@Nullable ReportFormModel Item) {
    // Registers the new item in slot 0 so its property changes reach onFieldChange, replacing the
    // registration of any previous item.
    updateRegistration(0, Item);
    this.item = Item;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    // Id 3 is the same id that setVariable treats as the item.
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are copied and cleared under the lock, so changes that arrive during this pass set
    // fresh bits and lead to another pass instead of being lost.
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int code = 0;
    String primary = null;
    ReportFormModel item = this.item;
    String secondary = null;

    // 0x1d is the union of the three view masks. Each read needs the item-replaced bit 0x1, the
    // refresh-all bit 0x10 or its own field bit. A null item leaves primary and secondary null and
    // code 0, which clears both texts and tags the container with 0.
    if ((dirtyFlags & 0x1dL) != 0) {

      if (((dirtyFlags & 0x19L) != 0)) {
        if (item != null) {
          // read item.primary
          primary = item.getPrimary();
        }
      }
      if (((dirtyFlags & 0x11L) != 0)) {
        if (item != null) {
          // read item.code
          code = item.getCode();
        }
      }
      if (((dirtyFlags & 0x15L) != 0)) {
        if (item != null) {
          // read item.secondary
          secondary = item.getSecondary();
        }
      }
    }
    if ((dirtyFlags & 0x11L) != 0) {

      // The int code is boxed to an Integer tag.
      container.setTag(code);
    }
    if ((dirtyFlags & 0x19L) != 0) {

      TextViewBindingAdapter.setText(this.title, primary);
    }
    if ((dirtyFlags & 0x15L) != 0) {

      TextViewBindingAdapter.setText(this.subtitle, secondary);
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Assigns rather than ORs, because 0x10 alone is part of every view mask and so refreshes
      // everything.
      mDirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only slot 0, the item, is observed.
    switch (localFieldId) {
      case 0:
        return onChangeItem((ReportFormModel) object, fieldId);
      default:
        return false;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    if (3 == variableId) {
      setItem((ReportFormModel) variable);
    } else if (2 == variableId) {
      setReport((ReportChooserFragment) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }
}
