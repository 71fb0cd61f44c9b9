/*
 * Holds typed references to the views of a subscription card: a LinearLayout root with three
 * TextViews and a ProgressBar. inflate builds the view tree and forwards it to bind. bind looks up
 * every child by id in a fixed order and builds the binding only when all four are found. Callers
 * then write to the public fields directly.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ViewHomeSubCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView subExpire;

  @NonNull
  public final TextView subName;

  @NonNull
  public final ProgressBar subProgress;

  @NonNull
  public final TextView subUsage;

  private ViewHomeSubCardBinding(@NonNull LinearLayout rootView, @NonNull TextView subExpire,
      @NonNull TextView subName, @NonNull ProgressBar subProgress, @NonNull TextView subUsage) {
    this.rootView = rootView;
    this.subExpire = subExpire;
    this.subName = subName;
    this.subProgress = subProgress;
    this.subUsage = subUsage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomeSubCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomeSubCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater give the root the parent's
    // layout params without adding it. The explicit addView below does the attaching, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_home_sub_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomeSubCardBinding bind(@NonNull View rootView) {
    // A missing view leaves the block so its resource name can be reported.
    int id;
    // id always holds the id of the latest lookup, so when a child is missing the break leaves it
    // pointing at that child. Lookups stop at the first miss, so only one missing view is ever
    // named, even if several are absent.
    missingId: {
      id = R.id.sub_expire;
      TextView subExpire = ViewBindings.findChildViewById(rootView, id);
      if (subExpire == null) {
        break missingId;
      }

      id = R.id.sub_name;
      TextView subName = ViewBindings.findChildViewById(rootView, id);
      if (subName == null) {
        break missingId;
      }

      id = R.id.sub_progress;
      ProgressBar subProgress = ViewBindings.findChildViewById(rootView, id);
      if (subProgress == null) {
        break missingId;
      }

      id = R.id.sub_usage;
      TextView subUsage = ViewBindings.findChildViewById(rootView, id);
      if (subUsage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ViewHomeSubCardBinding((LinearLayout) rootView, subExpire, subName, subProgress,
          subUsage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
