/*
 * Binds a loading widget layout whose ConstraintLayout root holds a ProgressBar, an ImageView and
 * a TextView. bind resolves the three children in the order animation, image, message and stops at
 * the first one that is absent. It then reports that view's resource name in a
 * NullPointerException. The root needs no lookup and is exposed both through getRoot and as
 * widgetLoadingWhite.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class WidgetCommonLoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar animation;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView message;

  /**
   * Always the same object as rootView. bind takes it from the root view rather than finding it by
   * id.
   */
  @NonNull
  public final ConstraintLayout widgetLoadingWhite;

  private WidgetCommonLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar animation, @NonNull ImageView image, @NonNull TextView message,
      @NonNull ConstraintLayout widgetLoadingWhite) {
    this.rootView = rootView;
    this.animation = animation;
    this.image = image;
    this.message = message;
    this.widgetLoadingWhite = widgetLoadingWhite;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetCommonLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetCommonLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. The check below does the attaching, and it
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_common_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetCommonLoadingBinding bind(@NonNull View rootView) {
    // A missing view leaves the block so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.animation;
      ProgressBar animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // Taken from the root itself rather than looked up, so this view can never be reported
      // missing. The cast fails if the root is not a ConstraintLayout.
      ConstraintLayout widgetLoadingWhite = (ConstraintLayout) rootView;

      return new WidgetCommonLoadingBinding((ConstraintLayout) rootView, animation, image, message,
          widgetLoadingWhite);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
