/*
 * Callback that receives the tags added and the tags removed in one change.
 */
package app.db.tag.models;

import java.util.List;

public interface TagListener {
  void onTagsChanged(List<Tag> added, List<Tag> removed);
}
