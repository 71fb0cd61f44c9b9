/*
 * Binds one subscription card from R.layout.item_sub_card: both inflate overloads hand the new
 * tree to bind, which checks eight named children in a fixed order and builds the binding only
 * when all exist. The card field is not looked up but taken from the root LinearLayout itself, so
 * card and getRoot() return the same object. The first missing id stops the lookups and becomes
 * the text of the thrown exception.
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

public final class ItemSubCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  /**
   * Same object as rootView; set in bind by cast, not by id lookup.
   */
  @NonNull
  public final LinearLayout card;

  @NonNull
  public final TextView info;

  @NonNull
  public final ImageView more;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView usage;

  @NonNull
  public final LinearLayout warning;

  @NonNull
  public final TextView warningText;

  private ItemSubCardBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull LinearLayout card, @NonNull TextView info, @NonNull ImageView more,
      @NonNull TextView name, @NonNull ProgressBar progress, @NonNull TextView usage,
      @NonNull LinearLayout warning, @NonNull TextView warningText) {
    this.rootView = rootView;
    this.badge = badge;
    this.card = card;
    this.info = info;
    this.more = more;
    this.name = name;
    this.progress = progress;
    this.usage = usage;
    this.warning = warning;
    this.warningText = warningText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only shapes the layout params here; the card joins parent through addView
    // when attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_sub_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      // No findChildViewById and no null check for card, so it cannot trigger the missing-view
      // error; a root that is not a LinearLayout fails here with ClassCastException.
      LinearLayout card = (LinearLayout) rootView;

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.more;
      ImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.usage;
      TextView usage = ViewBindings.findChildViewById(rootView, id);
      if (usage == null) {
        break missingId;
      }

      id = R.id.warning;
      LinearLayout warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      id = R.id.warning_text;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      // rootView is cast a second time for the root field; both casts yield the object already
      // held in card.
      return new ItemSubCardBinding((LinearLayout) rootView, badge, card, info, more, name,
          progress, usage, warning, warningText);
    }
    // Example: with badge, info, more and name present but progress absent, id is R.id.progress
    // when control arrives here, and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
