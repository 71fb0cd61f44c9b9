/*
 * Gives typed access to the activity_server2 views: a ScrollView root holding two EditText fields,
 * etRemarks and tvContent. inflate builds the tree and calls bind. bind finds both fields by id
 * and throws before construction if either one is absent.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityServer2Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etRemarks;

  @NonNull
  public final EditText tvContent;

  private ActivityServer2Binding(@NonNull ScrollView rootView, @NonNull EditText etRemarks,
      @NonNull EditText tvContent) {
    this.rootView = rootView;
    this.etRemarks = etRemarks;
    this.tvContent = tvContent;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServer2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServer2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent but not attached to it. A true attachToParent then adds
    // it on the next line, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_server2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServer2Binding bind(@NonNull View rootView) {
    int id;
    // If et_remarks is missing, the break happens while id is still set to it, so the exception
    // names et_remarks even when tv_content is also absent.
    missingId: {
      id = R.id.et_remarks;
      EditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.tv_content;
      EditText tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView.
      return new ActivityServer2Binding((ScrollView) rootView, etRemarks, tvContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
