/*
 * Keeps typed references to the views of the server list's sticky title row, inflated from
 * R.layout.item_recycler_server_list_sticky_title. Both inflate overloads end in bind, which finds
 * sub_info, sub_title and sub_title_open_in_browser under a ConstraintLayout root and stores them.
 * An instance therefore exists only after every view was found, and its fields never change.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ItemRecyclerServerListStickyTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView subInfo;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final ImageView subTitleOpenInBrowser;

  private ItemRecyclerServerListStickyTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView subInfo, @NonNull TextView subTitle,
      @NonNull ImageView subTitleOpenInBrowser) {
    this.rootView = rootView;
    this.subInfo = subInfo;
    this.subTitle = subTitle;
    this.subTitleOpenInBrowser = subTitleOpenInBrowser;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerServerListStickyTitleBinding inflate(
        @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecyclerServerListStickyTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so inflate returns the row itself; attaching is done by the
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_recycler_server_list_sticky_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecyclerServerListStickyTitleBinding bind(@NonNull View rootView) {
    // id always holds the resource of the lookup in progress, so a break leaves it naming the
    // first missing view.
    int id;
    missingId: {
      id = R.id.sub_info;
      TextView subInfo = ViewBindings.findChildViewById(rootView, id);
      if (subInfo == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.sub_title_open_in_browser;
      ImageView subTitleOpenInBrowser = ViewBindings.findChildViewById(rootView, id);
      if (subTitleOpenInBrowser == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException instead of
      // the missing-view error.
      return new ItemRecyclerServerListStickyTitleBinding((ConstraintLayout) rootView, subInfo,
          subTitle, subTitleOpenInBrowser);
    }
    // Reached only through a break; e.g. if sub_info is found but sub_title is not, id is
    // R.id.sub_title and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
