/*
 * Binds the share-server chooser from R.layout.layout_share_server, exposing its cancel,
 * export-to-clipboard and QR-code buttons. The inflate overloads produce the view tree and
 * delegate to bind, which finds the three buttons in order and constructs the binding only if all
 * of them exist.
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

public final class LayoutShareServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button shareMethodCancel;

  @NonNull
  public final Button shareMethodExportToClipboard;

  @NonNull
  public final Button shareMethodQrCode;

  private LayoutShareServerBinding(@NonNull LinearLayout rootView,
      @NonNull Button shareMethodCancel, @NonNull Button shareMethodExportToClipboard,
      @NonNull Button shareMethodQrCode) {
    this.rootView = rootView;
    this.shareMethodCancel = shareMethodCancel;
    this.shareMethodExportToClipboard = shareMethodExportToClipboard;
    this.shareMethodQrCode = shareMethodQrCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutShareServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutShareServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the root itself; it is attached by addView only
    // when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_share_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutShareServerBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup so a break leaves it naming the missing button.
    int id;
    missingId: {
      id = R.id.share_method_cancel;
      Button shareMethodCancel = ViewBindings.findChildViewById(rootView, id);
      if (shareMethodCancel == null) {
        break missingId;
      }

      id = R.id.share_method_export_to_clipboard;
      Button shareMethodExportToClipboard = ViewBindings.findChildViewById(rootView, id);
      if (shareMethodExportToClipboard == null) {
        break missingId;
      }

      id = R.id.share_method_qr_code;
      Button shareMethodQrCode = ViewBindings.findChildViewById(rootView, id);
      if (shareMethodQrCode == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast.
      return new LayoutShareServerBinding((LinearLayout) rootView, shareMethodCancel,
          shareMethodExportToClipboard, shareMethodQrCode);
    }
    // Example: if share_method_qr_code is the only missing id, both earlier lookups pass and its
    // resource name is put into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
