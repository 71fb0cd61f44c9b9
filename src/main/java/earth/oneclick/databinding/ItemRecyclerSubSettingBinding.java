/*
 * Holds the views of one sub-setting row from R.layout.item_recycler_sub_setting: inflate builds
 * the tree, bind finds root, tv_name and wrapper, and the private constructor stores them. getRoot
 * returns the outer FrameLayout, while the public field root is a separate LinearLayout found
 * beneath it by R.id.root; the two names refer to different views.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ItemRecyclerSubSettingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final LinearLayout wrapper;

  private ItemRecyclerSubSettingBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout root,
      @NonNull TextView tvName, @NonNull LinearLayout wrapper) {
    this.rootView = rootView;
    this.root = root;
    this.tvName = tvName;
    this.wrapper = wrapper;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerSubSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecyclerSubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so inflate returns the row itself; it is added to parent only on
    // request, and a null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.item_recycler_sub_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecyclerSubSettingBinding bind(@NonNull View rootView) {
    // Lookups run in fixed order and stop at the first null; id then names that view for the error
    // message.
    int id;
    missingId: {
      id = R.id.root;
      LinearLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.wrapper;
      LinearLayout wrapper = ViewBindings.findChildViewById(rootView, id);
      if (wrapper == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a FrameLayout.
      return new ItemRecyclerSubSettingBinding((FrameLayout) rootView, root, tvName, wrapper);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
