/*
 * Binds R.layout.item_recycler_server_list, a FrameLayout root that contains a ConstraintLayout
 * wrapper and, below the root, a checkbox image, three action rows for edit, remove and share, an
 * options area, a ServerType view, and two texts for the name and test result. inflate builds the
 * tree and calls bind. bind looks up the nine children in a fixed order and constructs the binding
 * only when all exist. Otherwise it throws, naming the first id it could not find.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;
import earth.oneclick.widget.ServerType;

public final class ItemRecyclerServerListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Although named checkbox, this is an ImageView. Callers can use only ImageView methods on it.
   */
  @NonNull
  public final ImageView checkbox;

  @NonNull
  public final LinearLayout layoutEdit;

  @NonNull
  public final LinearLayout layoutRemove;

  @NonNull
  public final LinearLayout layoutShare;

  @NonNull
  public final LinearLayout optionsArea;

  /**
   * A ServerType from earth.oneclick.widget. The view under server_type must be of that class, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ServerType serverType;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTestResult;

  /**
   * A ConstraintLayout found below the FrameLayout root. It is a separate object from getRoot.
   */
  @NonNull
  public final ConstraintLayout wrapper;

  private ItemRecyclerServerListBinding(@NonNull FrameLayout rootView, @NonNull ImageView checkbox,
      @NonNull LinearLayout layoutEdit, @NonNull LinearLayout layoutRemove,
      @NonNull LinearLayout layoutShare, @NonNull LinearLayout optionsArea,
      @NonNull ServerType serverType, @NonNull TextView tvName, @NonNull TextView tvTestResult,
      @NonNull ConstraintLayout wrapper) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.layoutEdit = layoutEdit;
    this.layoutRemove = layoutRemove;
    this.layoutShare = layoutShare;
    this.optionsArea = optionsArea;
    this.serverType = serverType;
    this.tvName = tvName;
    this.tvTestResult = tvTestResult;
    this.wrapper = wrapper;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerServerListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecyclerServerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the item root rather than the parent. The
    // parent is used only for layout parameters.
    View root = inflater.inflate(R.layout.item_recycler_server_list, parent, false);
    // A true attachToParent requires a non-null parent, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecyclerServerListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The lookups run from checkbox through wrapper. Breaking out of the block leaves id on the
    // first one that returned null.
    missingId: {
      id = R.id.checkbox;
      ImageView checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.layout_edit;
      LinearLayout layoutEdit = ViewBindings.findChildViewById(rootView, id);
      if (layoutEdit == null) {
        break missingId;
      }

      id = R.id.layout_remove;
      LinearLayout layoutRemove = ViewBindings.findChildViewById(rootView, id);
      if (layoutRemove == null) {
        break missingId;
      }

      id = R.id.layout_share;
      LinearLayout layoutShare = ViewBindings.findChildViewById(rootView, id);
      if (layoutShare == null) {
        break missingId;
      }

      id = R.id.options_area;
      LinearLayout optionsArea = ViewBindings.findChildViewById(rootView, id);
      if (optionsArea == null) {
        break missingId;
      }

      id = R.id.server_type;
      // findChildViewById returns whatever view has this id, and this assignment casts it to
      // ServerType.
      ServerType serverType = ViewBindings.findChildViewById(rootView, id);
      if (serverType == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_test_result;
      TextView tvTestResult = ViewBindings.findChildViewById(rootView, id);
      if (tvTestResult == null) {
        break missingId;
      }

      id = R.id.wrapper;
      // wrapper is looked up last, so a missing wrapper is reported only after all eight other
      // views have been found.
      ConstraintLayout wrapper = ViewBindings.findChildViewById(rootView, id);
      if (wrapper == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast. Every other argument is already known to be
      // non-null.
      return new ItemRecyclerServerListBinding((FrameLayout) rootView, checkbox, layoutEdit,
          layoutRemove, layoutShare, optionsArea, serverType, tvName, tvTestResult, wrapper);
    }
    // The message names the resource for the stored id. For example, if only tv_test_result is
    // missing, the message reports tv_test_result.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
