/*
 * Binds the views of the activity_sub_edit layout: two EditTexts, a title TextView, a CardView and
 * an ImageView under a ScrollView root. Both inflate overloads build the tree and pass it to bind.
 * bind checks the ids in declaration order and throws on the first one it cannot find, so a
 * returned binding never holds a null view.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivitySubEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etRemarks;

  @NonNull
  public final EditText etUrl;

  @NonNull
  public final TextView providedByTitle;

  @NonNull
  public final CardView providerInfoWrapper;

  @NonNull
  public final ImageView providerLogo;

  private ActivitySubEditBinding(@NonNull ScrollView rootView, @NonNull EditText etRemarks,
      @NonNull EditText etUrl, @NonNull TextView providedByTitle,
      @NonNull CardView providerInfoWrapper, @NonNull ImageView providerLogo) {
    this.rootView = rootView;
    this.etRemarks = etRemarks;
    this.etUrl = etUrl;
    this.providedByTitle = providedByTitle;
    this.providerInfoWrapper = providerInfoWrapper;
    this.providerLogo = providerLogo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned root is the ScrollView itself. Attaching here
    // would make the inflater return the parent and break the cast in bind; a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sub_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubEditBinding bind(@NonNull View rootView) {
    int id;
    // After a break, id still holds the id whose lookup returned null, which the code after the
    // block turns into a resource name.
    missingId: {
      id = R.id.et_remarks;
      EditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.et_url;
      EditText etUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUrl == null) {
        break missingId;
      }

      id = R.id.provided_by_title;
      TextView providedByTitle = ViewBindings.findChildViewById(rootView, id);
      if (providedByTitle == null) {
        break missingId;
      }

      id = R.id.provider_info_wrapper;
      // A view with this id but of a class other than CardView throws ClassCastException here
      // rather than the missing-view error.
      CardView providerInfoWrapper = ViewBindings.findChildViewById(rootView, id);
      if (providerInfoWrapper == null) {
        break missingId;
      }

      id = R.id.provider_logo;
      ImageView providerLogo = ViewBindings.findChildViewById(rootView, id);
      if (providerLogo == null) {
        break missingId;
      }

      // The ScrollView cast fails with ClassCastException if the layout root is another class,
      // even though every child was found.
      return new ActivitySubEditBinding((ScrollView) rootView, etRemarks, etUrl, providedByTitle,
          providerInfoWrapper, providerLogo);
    }
    // For example, if et_url is absent, et_remarks is found, the break leaves id as R.id.et_url,
    // and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
