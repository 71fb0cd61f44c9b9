/*
 * Binds the add sheet, whose ScrollView root holds rows for adding by clipboard, by QR, by
 * subscription, manually and more, plus a cancel text view. Both inflate overloads route through
 * bind, which resolves the six ids in order and throws on the first one absent, so a returned
 * binding always carries all six views.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class LayoutAddSheetBinding implements ViewBinding {
  /**
   * Typed as ScrollView, matching the cast in bind and the return type of getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout addByClipboard;

  @NonNull
  public final LinearLayout addByQr;

  @NonNull
  public final LinearLayout addBySub;

  @NonNull
  public final TextView addCancel;

  @NonNull
  public final LinearLayout addManually;

  @NonNull
  public final LinearLayout addMore;

  private LayoutAddSheetBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout addByClipboard, @NonNull LinearLayout addByQr,
      @NonNull LinearLayout addBySub, @NonNull TextView addCancel,
      @NonNull LinearLayout addManually, @NonNull LinearLayout addMore) {
    this.rootView = rootView;
    this.addByClipboard = addByClipboard;
    this.addByQr = addByQr;
    this.addBySub = addBySub;
    this.addCancel = addCancel;
    this.addManually = addManually;
    this.addMore = addMore;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAddSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the sheet is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAddSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and joined to parent by addView only when asked;
    // attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.layout_add_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAddSheetBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved so the failure path can name the view that was not found.
    int id;
    missingId: {
      id = R.id.add_by_clipboard;
      LinearLayout addByClipboard = ViewBindings.findChildViewById(rootView, id);
      if (addByClipboard == null) {
        break missingId;
      }

      id = R.id.add_by_qr;
      LinearLayout addByQr = ViewBindings.findChildViewById(rootView, id);
      if (addByQr == null) {
        break missingId;
      }

      id = R.id.add_by_sub;
      LinearLayout addBySub = ViewBindings.findChildViewById(rootView, id);
      if (addBySub == null) {
        break missingId;
      }

      id = R.id.add_cancel;
      TextView addCancel = ViewBindings.findChildViewById(rootView, id);
      if (addCancel == null) {
        break missingId;
      }

      id = R.id.add_manually;
      LinearLayout addManually = ViewBindings.findChildViewById(rootView, id);
      if (addManually == null) {
        break missingId;
      }

      id = R.id.add_more;
      LinearLayout addMore = ViewBindings.findChildViewById(rootView, id);
      if (addMore == null) {
        break missingId;
      }

      // If the layout's root is not a ScrollView this cast throws ClassCastException.
      return new LayoutAddSheetBinding((ScrollView) rootView, addByClipboard, addByQr, addBySub,
          addCancel, addManually, addMore);
    }
    // Example: add_by_clipboard, add_by_qr and add_by_sub found but add_cancel missing leaves id
    // at R.id.add_cancel, whose name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
