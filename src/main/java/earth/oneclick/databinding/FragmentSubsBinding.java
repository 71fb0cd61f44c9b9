/*
 * Gives typed references to the children of R.layout.fragment_subs: a refresh image, several
 * import and add entries, a list container, a scroll view and a FrameLayout slot. inflate builds
 * the tree and hands it to bind. bind looks up the nine children in order and builds the object
 * only if all are present. Otherwise it throws, naming the first absent id. The references are
 * final, so one instance always refers to the same views.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class FragmentSubsBinding implements ViewBinding {
  /**
   * The root is a FrameLayout here, unlike the settings layout. bind casts to this type, so the
   * XML root must match.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnRefresh;

  @NonNull
  public final LinearLayout fabAdd;

  @NonNull
  public final LinearLayout importByPaste;

  @NonNull
  public final LinearLayout importByScan;

  @NonNull
  public final LinearLayout importGuide;

  @NonNull
  public final LinearLayout importMore;

  /**
   * The name list refers to a LinearLayout, not a list widget. Any rows placed in it are added to
   * it directly.
   */
  @NonNull
  public final LinearLayout list;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final FrameLayout sponsorSlot;

  private FragmentSubsBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnRefresh,
      @NonNull LinearLayout fabAdd, @NonNull LinearLayout importByPaste,
      @NonNull LinearLayout importByScan, @NonNull LinearLayout importGuide,
      @NonNull LinearLayout importMore, @NonNull LinearLayout list, @NonNull ScrollView scroll,
      @NonNull FrameLayout sponsorSlot) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.fabAdd = fabAdd;
    this.importByPaste = importByPaste;
    this.importByScan = importByScan;
    this.importGuide = importGuide;
    this.importMore = importMore;
    this.list = list;
    this.scroll = scroll;
    this.sponsorSlot = sponsorSlot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view the layout root. The parent, when given,
    // is used only for layout parameters until addView runs below.
    View root = inflater.inflate(R.layout.fragment_subs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup jumps out of this block to the throw. id then tells which of the nine views
    // was missing.
    missingId: {
      id = R.id.btn_refresh;
      ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.fab_add;
      LinearLayout fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.import_by_paste;
      LinearLayout importByPaste = ViewBindings.findChildViewById(rootView, id);
      if (importByPaste == null) {
        break missingId;
      }

      id = R.id.import_by_scan;
      LinearLayout importByScan = ViewBindings.findChildViewById(rootView, id);
      if (importByScan == null) {
        break missingId;
      }

      id = R.id.import_guide;
      LinearLayout importGuide = ViewBindings.findChildViewById(rootView, id);
      if (importGuide == null) {
        break missingId;
      }

      id = R.id.import_more;
      LinearLayout importMore = ViewBindings.findChildViewById(rootView, id);
      if (importMore == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sponsor_slot;
      FrameLayout sponsorSlot = ViewBindings.findChildViewById(rootView, id);
      if (sponsorSlot == null) {
        break missingId;
      }

      // The order of the constructor arguments must match the order of the fields. Each argument
      // here has already been checked for null.
      return new FragmentSubsBinding((FrameLayout) rootView, btnRefresh, fabAdd, importByPaste,
          importByScan, importGuide, importMore, list, scroll, sponsorSlot);
    }
    // Resolves the last id that was tried into its resource name. For example, if only
    // sponsor_slot is absent, the message names sponsor_slot.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
