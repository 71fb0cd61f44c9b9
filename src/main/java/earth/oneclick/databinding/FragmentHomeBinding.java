/*
 * Binds the home screen layout to typed view references, so callers reach every named child
 * without repeated lookups. Control runs from inflate, which builds the view tree from
 * R.layout.fragment_home, into bind, which finds each required child by id under the root and
 * passes them all to the private constructor. The resulting object keeps the root plus one final
 * field per child. Two of those fields are nested ViewHomeSubCardBinding objects rather than
 * views. Instances share no state; each bind call yields a fresh set of references tied to one
 * view tree.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;
import earth.oneclick.widget.SparklineView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot, which narrows the
   * ViewBinding return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final ImageView btnAdd;

  @NonNull
  public final LinearLayout exitCard;

  @NonNull
  public final TextView exitCode;

  @NonNull
  public final TextView exitDetail;

  @NonNull
  public final ProgressBar exitLoading;

  @NonNull
  public final TextView exitPlace;

  @NonNull
  public final FrameLayout fabConnect;

  @NonNull
  public final ImageView fabIcon;

  @NonNull
  public final ProgressBar fabProgress;

  @NonNull
  public final LinearLayout modeAuto;

  @NonNull
  public final LinearLayout modeDirect;

  @NonNull
  public final LinearLayout modeGlobal;

  @NonNull
  public final LinearLayout modeRow;

  @NonNull
  public final TextView nodeDetail;

  @NonNull
  public final TextView nodeLabel;

  @NonNull
  public final TextView nodeName;

  @NonNull
  public final LinearLayout nodeRow;

  @NonNull
  public final SparklineView sparkline;

  @NonNull
  public final TextView speedText;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusExtra;

  @NonNull
  public final TextView statusText;

  /**
   * Holds a nested binding rather than a view, so the sub-card's own children are reached through
   * it; subCardWide below is built the same way from a second view.
   */
  @NonNull
  public final ViewHomeSubCardBinding subCardCompact;

  @NonNull
  public final ViewHomeSubCardBinding subCardWide;

  @NonNull
  public final TextView trafficDown;

  @NonNull
  public final TextView trafficUp;

  /**
   * Private so that every instance comes from bind, which has already checked that each argument
   * was found; the constructor itself only stores references and performs no checks.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomRow,
      @NonNull ImageView btnAdd, @NonNull LinearLayout exitCard, @NonNull TextView exitCode,
      @NonNull TextView exitDetail, @NonNull ProgressBar exitLoading, @NonNull TextView exitPlace,
      @NonNull FrameLayout fabConnect, @NonNull ImageView fabIcon, @NonNull ProgressBar fabProgress,
      @NonNull LinearLayout modeAuto, @NonNull LinearLayout modeDirect,
      @NonNull LinearLayout modeGlobal, @NonNull LinearLayout modeRow, @NonNull TextView nodeDetail,
      @NonNull TextView nodeLabel, @NonNull TextView nodeName, @NonNull LinearLayout nodeRow,
      @NonNull SparklineView sparkline, @NonNull TextView speedText, @NonNull View statusDot,
      @NonNull TextView statusExtra, @NonNull TextView statusText,
      @NonNull ViewHomeSubCardBinding subCardCompact, @NonNull ViewHomeSubCardBinding subCardWide,
      @NonNull TextView trafficDown, @NonNull TextView trafficUp) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.btnAdd = btnAdd;
    this.exitCard = exitCard;
    this.exitCode = exitCode;
    this.exitDetail = exitDetail;
    this.exitLoading = exitLoading;
    this.exitPlace = exitPlace;
    this.fabConnect = fabConnect;
    this.fabIcon = fabIcon;
    this.fabProgress = fabProgress;
    this.modeAuto = modeAuto;
    this.modeDirect = modeDirect;
    this.modeGlobal = modeGlobal;
    this.modeRow = modeRow;
    this.nodeDetail = nodeDetail;
    this.nodeLabel = nodeLabel;
    this.nodeName = nodeName;
    this.nodeRow = nodeRow;
    this.sparkline = sparkline;
    this.speedText = speedText;
    this.statusDot = statusDot;
    this.statusExtra = statusExtra;
    this.statusText = statusText;
    this.subCardCompact = subCardCompact;
    this.subCardWide = subCardWide;
    this.trafficDown = trafficDown;
    this.trafficUp = trafficUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and stays
   * detached until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so the inflater returns the layout's own root rather
    // than the parent. The parent is still supplied so the root receives layout params that suit
    // it. Attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects a view whose tree came from fragment_home. Every id must resolve somewhere under
   * rootView, and rootView itself must be a LinearLayout for the final cast to succeed.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported after the block.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several ids are absent only the earliest in this
      // sequence is reported; for example, if both exit_code and node_name are missing, the
      // message names exit_code.
      id = R.id.bottom_row;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.btn_add;
      ImageView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.exit_card;
      LinearLayout exitCard = ViewBindings.findChildViewById(rootView, id);
      if (exitCard == null) {
        break missingId;
      }

      id = R.id.exit_code;
      TextView exitCode = ViewBindings.findChildViewById(rootView, id);
      if (exitCode == null) {
        break missingId;
      }

      id = R.id.exit_detail;
      TextView exitDetail = ViewBindings.findChildViewById(rootView, id);
      if (exitDetail == null) {
        break missingId;
      }

      id = R.id.exit_loading;
      ProgressBar exitLoading = ViewBindings.findChildViewById(rootView, id);
      if (exitLoading == null) {
        break missingId;
      }

      id = R.id.exit_place;
      TextView exitPlace = ViewBindings.findChildViewById(rootView, id);
      if (exitPlace == null) {
        break missingId;
      }

      id = R.id.fab_connect;
      FrameLayout fabConnect = ViewBindings.findChildViewById(rootView, id);
      if (fabConnect == null) {
        break missingId;
      }

      id = R.id.fab_icon;
      ImageView fabIcon = ViewBindings.findChildViewById(rootView, id);
      if (fabIcon == null) {
        break missingId;
      }

      id = R.id.fab_progress;
      ProgressBar fabProgress = ViewBindings.findChildViewById(rootView, id);
      if (fabProgress == null) {
        break missingId;
      }

      id = R.id.mode_auto;
      LinearLayout modeAuto = ViewBindings.findChildViewById(rootView, id);
      if (modeAuto == null) {
        break missingId;
      }

      id = R.id.mode_direct;
      LinearLayout modeDirect = ViewBindings.findChildViewById(rootView, id);
      if (modeDirect == null) {
        break missingId;
      }

      id = R.id.mode_global;
      LinearLayout modeGlobal = ViewBindings.findChildViewById(rootView, id);
      if (modeGlobal == null) {
        break missingId;
      }

      id = R.id.mode_row;
      LinearLayout modeRow = ViewBindings.findChildViewById(rootView, id);
      if (modeRow == null) {
        break missingId;
      }

      id = R.id.node_detail;
      TextView nodeDetail = ViewBindings.findChildViewById(rootView, id);
      if (nodeDetail == null) {
        break missingId;
      }

      id = R.id.node_label;
      TextView nodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (nodeLabel == null) {
        break missingId;
      }

      id = R.id.node_name;
      TextView nodeName = ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.node_row;
      LinearLayout nodeRow = ViewBindings.findChildViewById(rootView, id);
      if (nodeRow == null) {
        break missingId;
      }

      id = R.id.sparkline;
      SparklineView sparkline = ViewBindings.findChildViewById(rootView, id);
      if (sparkline == null) {
        break missingId;
      }

      id = R.id.speed_text;
      TextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      id = R.id.status_dot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.status_extra;
      TextView statusExtra = ViewBindings.findChildViewById(rootView, id);
      if (statusExtra == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.sub_card_compact;
      View subCardCompact = ViewBindings.findChildViewById(rootView, id);
      if (subCardCompact == null) {
        break missingId;
      }
      // The sub-card view is checked for presence first and only then handed to
      // ViewHomeSubCardBinding.bind; only the resulting nested binding is kept, not the raw view.
      ViewHomeSubCardBinding binding_subCardCompact = ViewHomeSubCardBinding.bind(subCardCompact);

      id = R.id.sub_card_wide;
      View subCardWide = ViewBindings.findChildViewById(rootView, id);
      if (subCardWide == null) {
        break missingId;
      }
      ViewHomeSubCardBinding binding_subCardWide = ViewHomeSubCardBinding.bind(subCardWide);

      id = R.id.traffic_down;
      TextView trafficDown = ViewBindings.findChildViewById(rootView, id);
      if (trafficDown == null) {
        break missingId;
      }

      id = R.id.traffic_up;
      TextView trafficUp = ViewBindings.findChildViewById(rootView, id);
      if (trafficUp == null) {
        break missingId;
      }

      // Reached only when all 27 lookups succeed. The cast assumes the root of fragment_home is a
      // LinearLayout; any other root type makes it throw ClassCastException here.
      return new FragmentHomeBinding((LinearLayout) rootView, bottomRow, btnAdd, exitCard,
          exitCode, exitDetail, exitLoading, exitPlace, fabConnect, fabIcon, fabProgress, modeAuto,
          modeDirect, modeGlobal, modeRow, nodeDetail, nodeLabel, nodeName, nodeRow, sparkline,
          speedText, statusDot, statusExtra, statusText, binding_subCardCompact, binding_subCardWide,
          trafficDown, trafficUp);
    }
    // Runs only after a break, so id still holds the lookup that failed. getResourceName turns
    // that integer into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning a partial binding means every public field is non-null
    // whenever an instance exists.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
