/*
 * Binds R.layout.item_qrcode, which has a LinearLayout root and a single required ImageView,
 * iv_qcode. inflate builds the tree and calls bind. bind either returns the binding or throws,
 * naming iv_qcode.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ItemQrcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only child reference. Its field name follows the id iv_qcode exactly.
   */
  @NonNull
  public final ImageView ivQcode;

  private ItemQrcodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivQcode) {
    this.rootView = rootView;
    this.ivQcode = ivQcode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so the item's own root is returned. The parent, if any, only
    // supplies layout parameters until the optional addView.
    View root = inflater.inflate(R.layout.item_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQrcodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // With a single lookup, the only way to reach the throw is a missing iv_qcode.
    missingId: {
      id = R.id.iv_qcode;
      ImageView ivQcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQcode == null) {
        break missingId;
      }

      return new ItemQrcodeBinding((LinearLayout) rootView, ivQcode);
    }
    // Here id can only be R.id.iv_qcode, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
