/*
 * Exposes the four buttons of the routing-mode chooser in R.layout.layout_routing_mode: auto,
 * cancel, direct and global. Either inflate overload finishes in bind, which finds each button
 * under the LinearLayout root and fails fast on the first absent id, so a binding never holds a
 * null view.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class LayoutRoutingModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button routingModeAuto;

  @NonNull
  public final Button routingModeCancel;

  @NonNull
  public final Button routingModeDirect;

  @NonNull
  public final Button routingModeGlobal;

  /**
   * Only bind calls this, after each view was found.
   */
  private LayoutRoutingModeBinding(@NonNull LinearLayout rootView, @NonNull Button routingModeAuto,
      @NonNull Button routingModeCancel, @NonNull Button routingModeDirect,
      @NonNull Button routingModeGlobal) {
    this.rootView = rootView;
    this.routingModeAuto = routingModeAuto;
    this.routingModeCancel = routingModeCancel;
    this.routingModeDirect = routingModeDirect;
    this.routingModeGlobal = routingModeGlobal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRoutingModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is returned unattached and without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRoutingModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent informs the root's layout params even when attachToParent is false; when it is true,
    // the explicit addView below needs parent to be non-null.
    View root = inflater.inflate(R.layout.layout_routing_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRoutingModeBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the failure path reports the view that was not found.
    int id;
    missingId: {
      id = R.id.routing_mode_auto;
      Button routingModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (routingModeAuto == null) {
        break missingId;
      }

      id = R.id.routing_mode_cancel;
      Button routingModeCancel = ViewBindings.findChildViewById(rootView, id);
      if (routingModeCancel == null) {
        break missingId;
      }

      id = R.id.routing_mode_direct;
      Button routingModeDirect = ViewBindings.findChildViewById(rootView, id);
      if (routingModeDirect == null) {
        break missingId;
      }

      id = R.id.routing_mode_global;
      Button routingModeGlobal = ViewBindings.findChildViewById(rootView, id);
      if (routingModeGlobal == null) {
        break missingId;
      }

      return new LayoutRoutingModeBinding((LinearLayout) rootView, routingModeAuto,
          routingModeCancel, routingModeDirect, routingModeGlobal);
    }
    // Example: with routing_mode_auto and routing_mode_cancel present but routing_mode_direct
    // missing, the message names routing_mode_direct.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
