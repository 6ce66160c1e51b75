/*
 * Resolves data-binding objects for this module's layouts. A layout resource id is first
 * translated to a small local constant, then the view's tag picks the binding class. The only
 * registered layout is report_chooser_list_item, which is bound by TextPairBindingImpl. BindIds
 * and LayoutIds give the reverse lookups for binding-variable names and layout tags.
 * collectDependencies returns the base adapters mapper.
 */
package app.binding;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.torderio.marykayandroid.R;

import app.binding2.TextPairBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBindingMapper extends DataBinderMapper {
  private static final int LAYOUT_REPORTCHOOSERLISTITEM = 1;

  /**
   * Keys are layout resource ids and values are the local constants. SparseIntArray.get returns 0
   * for an unknown id, which is why callers test for > 0.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.report_chooser_list_item, LAYOUT_REPORTCHOOSERLISTITEM);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return BindIds.names.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int internalLayoutId) {
    // Example: a layout id that is not registered maps to 0, skips the whole block and returns
    // null.
    int localizedLayoutId = layoutIds.get(internalLayoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_REPORTCHOOSERLISTITEM: {
          // The tag must equal the "_0" string exactly; any other non-null tag throws
          // IllegalArgumentException instead of returning null.
          if("layout/report_chooser_list_item_0".equals(tag)) {
            return new TextPairBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for report_chooser_list_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives 0, the same value returned for a null tag.
    Integer tmpVal = LayoutIds.tagToLayout.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int internalLayoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(internalLayoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No multi-root layouts are registered, so this switch matches nothing and the method
      // returns null after the tag check; a null tag on the first view still throws.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }
  private static class BindIds {
    /**
     * The index is the binding variable id. convertBrIdToString returns null for ids outside 0..4,
     * because SparseArray.get yields null for absent keys.
     */
    static final SparseArray<String> names = new SparseArray<String>(5);

    static {
      names.put(0, "_all");
      names.put(1, "detail");
      names.put(2, "fragment");
      names.put(3, "listItemModel");
      names.put(4, "name");
    }
  }

  private static class LayoutIds {
    static final HashMap<String, Integer> tagToLayout = new HashMap<String, Integer>(1);

    static {
      tagToLayout.put("layout/report_chooser_list_item_0", R.layout.report_chooser_list_item);
    }
  }
}
