/*
 * Binds R.layout.item_group_tab, a LinearLayout root holding a label TextView and an underline
 * view. The underline is typed only as View, so any view class with that id is accepted. inflate
 * builds the tree and calls bind. bind requires both children and throws, naming the first missing
 * one.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ItemGroupTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView label;

  /**
   * Typed as plain View, so callers can use only View methods on it without casting.
   */
  @NonNull
  public final View underline;

  private ItemGroupTabBinding(@NonNull LinearLayout rootView, @NonNull TextView label,
      @NonNull View underline) {
    this.rootView = rootView;
    this.label = label;
    this.underline = underline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the item root, not the parent, comes back for bind. Attaching, if
    // requested, happens next.
    View root = inflater.inflate(R.layout.item_group_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupTabBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // If label is missing, the search stops there and underline is never looked up.
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.underline;
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      return new ItemGroupTabBinding((LinearLayout) rootView, label, underline);
    }
    // id holds whichever lookup failed last, which becomes the readable name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
