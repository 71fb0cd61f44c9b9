/*
 * Gives typed access to the six buttons of R.layout.layout_add_server_by_config: one importing
 * from the clipboard, one cancelling, and one manual-entry button each for socks, ss, trojan and
 * vmess. inflate builds the tree and passes its root to bind, which verifies every button exists
 * before the private constructor stores them. The stored references are final, so a binding stays
 * tied to the tree it was created from.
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

public final class LayoutAddServerByConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button importClipboard;

  @NonNull
  public final Button importManuallyCancel;

  @NonNull
  public final Button importManuallySocks;

  @NonNull
  public final Button importManuallySs;

  @NonNull
  public final Button importManuallyTrojan;

  @NonNull
  public final Button importManuallyVmess;

  private LayoutAddServerByConfigBinding(@NonNull LinearLayout rootView,
      @NonNull Button importClipboard, @NonNull Button importManuallyCancel,
      @NonNull Button importManuallySocks, @NonNull Button importManuallySs,
      @NonNull Button importManuallyTrojan, @NonNull Button importManuallyVmess) {
    this.rootView = rootView;
    this.importClipboard = importClipboard;
    this.importManuallyCancel = importManuallyCancel;
    this.importManuallySocks = importManuallySocks;
    this.importManuallySs = importManuallySs;
    this.importManuallyTrojan = importManuallyTrojan;
    this.importManuallyVmess = importManuallyVmess;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAddServerByConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent for layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAddServerByConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets the inflater fit the root's layout params to that
    // container while still returning the root itself; addView below attaches it only on request.
    View root = inflater.inflate(R.layout.layout_add_server_by_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAddServerByConfigBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it identifies exactly the button that was not
    // found.
    int id;
    missingId: {
      id = R.id.import_clipboard;
      Button importClipboard = ViewBindings.findChildViewById(rootView, id);
      if (importClipboard == null) {
        break missingId;
      }

      id = R.id.import_manually_cancel;
      Button importManuallyCancel = ViewBindings.findChildViewById(rootView, id);
      if (importManuallyCancel == null) {
        break missingId;
      }

      id = R.id.import_manually_socks;
      Button importManuallySocks = ViewBindings.findChildViewById(rootView, id);
      if (importManuallySocks == null) {
        break missingId;
      }

      id = R.id.import_manually_ss;
      Button importManuallySs = ViewBindings.findChildViewById(rootView, id);
      if (importManuallySs == null) {
        break missingId;
      }

      id = R.id.import_manually_trojan;
      Button importManuallyTrojan = ViewBindings.findChildViewById(rootView, id);
      if (importManuallyTrojan == null) {
        break missingId;
      }

      id = R.id.import_manually_vmess;
      Button importManuallyVmess = ViewBindings.findChildViewById(rootView, id);
      if (importManuallyVmess == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new LayoutAddServerByConfigBinding((LinearLayout) rootView, importClipboard,
          importManuallyCancel, importManuallySocks, importManuallySs, importManuallyTrojan,
          importManuallyVmess);
    }
    // Example: if only the trojan button is missing, the four lookups before it pass, id ends as
    // R.id.import_manually_trojan and its name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
