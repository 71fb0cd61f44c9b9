/*
 * Binds R.layout.item_node_card. Its LinearLayout root doubles as the card, and below it sit a
 * latency text, a latency progress bar, a mark image, a name and a protocol text. bind takes the
 * card straight from the root rather than searching for it. It then requires the five children in
 * order and throws, naming the first missing one.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ItemNodeCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, so changes made through card also show through getRoot.
   */
  @NonNull
  public final LinearLayout card;

  @NonNull
  public final TextView latency;

  @NonNull
  public final ProgressBar latencyLoading;

  @NonNull
  public final ImageView mark;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView protocol;

  private ItemNodeCardBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout card,
      @NonNull TextView latency, @NonNull ProgressBar latencyLoading, @NonNull ImageView mark,
      @NonNull TextView name, @NonNull TextView protocol) {
    this.rootView = rootView;
    this.card = card;
    this.latency = latency;
    this.latencyLoading = latencyLoading;
    this.mark = mark;
    this.name = name;
    this.protocol = protocol;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_node_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The root is reused as the card because findChildViewById searches only below rootView and
      // would never find the root's own id. This cast fails with ClassCastException if the root is
      // not a LinearLayout.
      LinearLayout card = (LinearLayout) rootView;

      // The first recorded id is latency. If the card root is wrong, the cast above fails before
      // any id is recorded.
      id = R.id.latency;
      TextView latency = ViewBindings.findChildViewById(rootView, id);
      if (latency == null) {
        break missingId;
      }

      id = R.id.latency_loading;
      ProgressBar latencyLoading = ViewBindings.findChildViewById(rootView, id);
      if (latencyLoading == null) {
        break missingId;
      }

      id = R.id.mark;
      ImageView mark = ViewBindings.findChildViewById(rootView, id);
      if (mark == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.protocol;
      TextView protocol = ViewBindings.findChildViewById(rootView, id);
      if (protocol == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once through card, so both fields refer to
      // one view.
      return new ItemNodeCardBinding((LinearLayout) rootView, card, latency, latencyLoading, mark,
          name, protocol);
    }
    // For example, if latency and name are present but latency_loading is absent, the message
    // names latency_loading, because the search stopped there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
