/*
 * Base binding for a two-text-view layout: it holds the title and subtitle views mapped from the
 * layout and the bound ReportFormModel item, which the generated implementation fills in and
 * rebinds.
 */
package app.binding2;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.report.model.ReportFormModel;

public abstract class TextPairBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final TextView subtitle;

  @Bindable
  protected ReportFormModel item;

  /**
   * The subclass decides which mapped views become title and subtitle.
   */
  protected TextPairBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView title, TextView subtitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.subtitle = subtitle;
  }
}
