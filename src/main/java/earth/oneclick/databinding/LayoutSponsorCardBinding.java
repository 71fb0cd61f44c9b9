/*
 * Binds the sponsor card from R.layout.layout_sponsor_card, keeping its sponsor name text and the
 * sponsor row layout. bind finds both under a LinearLayout root and throws naming the first
 * missing one, so a returned binding holds both views.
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

public final class LayoutSponsorCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sponsorName;

  @NonNull
  public final LinearLayout sponsorRow;

  private LayoutSponsorCardBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sponsorName, @NonNull LinearLayout sponsorRow) {
    this.rootView = rootView;
    this.sponsorName = sponsorName;
    this.sponsorRow = sponsorRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSponsorCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSponsorCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added to parent by addView only on request; attachToParent true with a
    // null parent throws there.
    View root = inflater.inflate(R.layout.layout_sponsor_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSponsorCardBinding bind(@NonNull View rootView) {
    // Tracks the lookup in progress so the exception names the absent view.
    int id;
    missingId: {
      id = R.id.sponsor_name;
      TextView sponsorName = ViewBindings.findChildViewById(rootView, id);
      if (sponsorName == null) {
        break missingId;
      }

      id = R.id.sponsor_row;
      LinearLayout sponsorRow = ViewBindings.findChildViewById(rootView, id);
      if (sponsorRow == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout's root is not a LinearLayout.
      return new LayoutSponsorCardBinding((LinearLayout) rootView, sponsorName, sponsorRow);
    }
    // Example: sponsor_name present but sponsor_row missing gives a message ending in
    // sponsor_row's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
