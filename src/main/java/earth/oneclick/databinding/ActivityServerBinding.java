/*
 * Gives typed access to the activity_server views: a ScrollView root with seven EditText fields,
 * four Spinners and the tvAlterId TextView. The inflate overloads create the tree and pass its
 * root to bind. bind resolves all twelve children by id in a fixed order and only then calls the
 * private constructor with them. Any missing child stops binding with a NullPointerException
 * naming that id, so an instance either has every field set or is never made. bind also works on a
 * tree inflated elsewhere, as long as its root is a ScrollView.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityServerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etAddress;

  @NonNull
  public final EditText etAlterId;

  @NonNull
  public final EditText etId;

  @NonNull
  public final EditText etPath;

  @NonNull
  public final EditText etPort;

  @NonNull
  public final EditText etRemarks;

  @NonNull
  public final EditText etRequestHost;

  @NonNull
  public final Spinner spHeaderType;

  @NonNull
  public final Spinner spNetwork;

  @NonNull
  public final Spinner spSecurity;

  @NonNull
  public final Spinner spStreamSecurity;

  @NonNull
  public final TextView tvAlterId;

  private ActivityServerBinding(@NonNull ScrollView rootView, @NonNull EditText etAddress,
      @NonNull EditText etAlterId, @NonNull EditText etId, @NonNull EditText etPath,
      @NonNull EditText etPort, @NonNull EditText etRemarks, @NonNull EditText etRequestHost,
      @NonNull Spinner spHeaderType, @NonNull Spinner spNetwork, @NonNull Spinner spSecurity,
      @NonNull Spinner spStreamSecurity, @NonNull TextView tvAlterId) {
    this.rootView = rootView;
    this.etAddress = etAddress;
    this.etAlterId = etAlterId;
    this.etId = etId;
    this.etPath = etPath;
    this.etPort = etPort;
    this.etRemarks = etRemarks;
    this.etRequestHost = etRequestHost;
    this.spHeaderType = spHeaderType;
    this.spNetwork = spNetwork;
    this.spSecurity = spSecurity;
    this.spStreamSecurity = spStreamSecurity;
    this.tvAlterId = tvAlterId;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the root afterwards keeps the returned view
    // as the layout's root, which bind needs. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerBinding bind(@NonNull View rootView) {
    int id;
    // id is declared outside this labeled block and assigned before every lookup, so after a break
    // it is still in scope and names the first missing view. The String declared after the block
    // reuses the label's name without a clash, since labels have their own namespace.
    missingId: {
      id = R.id.et_address;
      EditText etAddress = ViewBindings.findChildViewById(rootView, id);
      if (etAddress == null) {
        break missingId;
      }

      // Each id must match the layout exactly, or the lookup returns null and binding stops here.
      id = R.id.et_alterId;
      EditText etAlterId = ViewBindings.findChildViewById(rootView, id);
      if (etAlterId == null) {
        break missingId;
      }

      id = R.id.et_id;
      EditText etId = ViewBindings.findChildViewById(rootView, id);
      if (etId == null) {
        break missingId;
      }

      id = R.id.et_path;
      EditText etPath = ViewBindings.findChildViewById(rootView, id);
      if (etPath == null) {
        break missingId;
      }

      id = R.id.et_port;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.et_remarks;
      EditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.et_request_host;
      EditText etRequestHost = ViewBindings.findChildViewById(rootView, id);
      if (etRequestHost == null) {
        break missingId;
      }

      id = R.id.sp_header_type;
      Spinner spHeaderType = ViewBindings.findChildViewById(rootView, id);
      if (spHeaderType == null) {
        break missingId;
      }

      id = R.id.sp_network;
      Spinner spNetwork = ViewBindings.findChildViewById(rootView, id);
      if (spNetwork == null) {
        break missingId;
      }

      id = R.id.sp_security;
      Spinner spSecurity = ViewBindings.findChildViewById(rootView, id);
      if (spSecurity == null) {
        break missingId;
      }

      id = R.id.sp_stream_security;
      Spinner spStreamSecurity = ViewBindings.findChildViewById(rootView, id);
      if (spStreamSecurity == null) {
        break missingId;
      }

      // tv_alterId is searched last, so it is reported missing only when all eleven views before
      // it are present.
      id = R.id.tv_alterId;
      TextView tvAlterId = ViewBindings.findChildViewById(rootView, id);
      if (tvAlterId == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. Many of them share a type, so
      // a swapped pair would still compile.
      return new ActivityServerBinding((ScrollView) rootView, etAddress, etAlterId, etId, etPath,
          etPort, etRemarks, etRequestHost, spHeaderType, spNetwork, spSecurity, spStreamSecurity,
          tvAlterId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
