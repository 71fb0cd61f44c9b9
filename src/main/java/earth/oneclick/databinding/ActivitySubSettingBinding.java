/*
 * Resolves the three views of activity_sub_setting under a ConstraintLayout root: a Button, a
 * LinearLayout and a RecyclerView. Either inflate path ends in bind, which checks the ids in
 * order. It returns a binding only when all three exist; otherwise it throws, naming the first
 * missing one.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivitySubSettingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button emptyButton;

  @NonNull
  public final LinearLayout emptyWrapper;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivitySubSettingBinding(@NonNull ConstraintLayout rootView, @NonNull Button emptyButton,
      @NonNull LinearLayout emptyWrapper, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyButton = emptyButton;
    this.emptyWrapper = emptyWrapper;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the ConstraintLayout as the inflater's result. The optional attach
    // follows by hand, so bind always sees the layout root, and a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_sub_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubSettingBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves the failing id behind for the
    // message.
    missingId: {
      id = R.id.empty_button;
      Button emptyButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyButton == null) {
        break missingId;
      }

      id = R.id.empty_wrapper;
      LinearLayout emptyWrapper = ViewBindings.findChildViewById(rootView, id);
      if (emptyWrapper == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // With all three children found, the only remaining failure is a ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivitySubSettingBinding((ConstraintLayout) rootView, emptyButton, emptyWrapper,
          recyclerView);
    }
    // For example, a layout missing recycler_view passes the first two lookups, and the message
    // reports recycler_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
