/*
 * Binds the activity_launch layout, a ConstraintLayout root holding one TextView with id version.
 * inflate builds the tree and passes it to bind. bind needs that TextView beneath the root and
 * otherwise throws before any instance exists.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView version;

  private ActivityLaunchBinding(@NonNull ConstraintLayout rootView, @NonNull TextView version) {
    this.rootView = rootView;
    this.version = version;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached even when attachToParent is true. In that case parent must
    // be non-null, because it receives the root on the next line.
    View root = inflater.inflate(R.layout.activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaunchBinding bind(@NonNull View rootView) {
    // With only one required view there is no labeled block, and a failed lookup reports its
    // resource name at once.
    int id = R.id.version;
    TextView version = ViewBindings.findChildViewById(rootView, id);
    if (version == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ActivityLaunchBinding((ConstraintLayout) rootView, version);
  }
}
