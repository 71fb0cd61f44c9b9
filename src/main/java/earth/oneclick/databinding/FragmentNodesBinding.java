/*
 * Gives typed access to the views of the nodes screen layout, whose root is a FrameLayout. inflate
 * builds the tree from R.layout.fragment_nodes and hands it to bind, which finds nineteen children
 * by id and passes them to the private constructor. A missing id aborts with a
 * NullPointerException instead of yielding a partial object. There are no nested bindings here, so
 * the list, search bar, group tabs and empty-state views are all reached directly from one
 * instance.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class FragmentNodesBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot typed as FrameLayout; bind casts to this type, so
   * the layout's root must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnAdd;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final TextView emptyButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout fabTest;

  @NonNull
  public final ImageView fabTestIcon;

  @NonNull
  public final ProgressBar fabTestProgress;

  @NonNull
  public final View groupDivider;

  @NonNull
  public final HorizontalScrollView groupScroll;

  @NonNull
  public final LinearLayout groupTabs;

  /**
   * Only located here; this class attaches no adapter or layout manager, so whoever uses the
   * binding must set those up.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final ImageView searchClose;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView title;

  /**
   * Stores references only; the non-null guarantee for each argument comes from the checks in
   * bind, the sole caller.
   */
  private FragmentNodesBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnAdd,
      @NonNull TextView btnDelete, @NonNull TextView btnDone, @NonNull ImageView btnMore,
      @NonNull ImageView btnSearch, @NonNull LinearLayout empty, @NonNull TextView emptyButton,
      @NonNull TextView emptyText, @NonNull LinearLayout fabTest, @NonNull ImageView fabTestIcon,
      @NonNull ProgressBar fabTestProgress, @NonNull View groupDivider,
      @NonNull HorizontalScrollView groupScroll, @NonNull LinearLayout groupTabs,
      @NonNull RecyclerView list, @NonNull LinearLayout searchBar, @NonNull ImageView searchClose,
      @NonNull EditText searchInput, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnDelete = btnDelete;
    this.btnDone = btnDone;
    this.btnMore = btnMore;
    this.btnSearch = btnSearch;
    this.empty = empty;
    this.emptyButton = emptyButton;
    this.emptyText = emptyText;
    this.fabTest = fabTest;
    this.fabTestIcon = fabTestIcon;
    this.fabTestProgress = fabTestProgress;
    this.groupDivider = groupDivider;
    this.groupScroll = groupScroll;
    this.groupTabs = groupTabs;
    this.list = list;
    this.searchBar = searchBar;
    this.searchClose = searchClose;
    this.searchInput = searchInput;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so the returned root is detached and carries no
   * container layout params.
   */
  @NonNull
  public static FragmentNodesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater returning the layout root instead of the parent, while the parent
    // still shapes the root's layout params; attaching happens below.
    View root = inflater.inflate(R.layout.fragment_nodes, parent, false);
    // A null parent together with attachToParent set to true fails here, since addView is called
    // on parent directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind can still throw if the inflated layout lacks any expected id, so a successful return
    // means all nineteen views were found.
    return bind(root);
  }

  @NonNull
  public static FragmentNodesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported after the block.
    int id;
    missingId: {
      // R.id.btn_add is the same id the home binding looks up. Searches are confined to rootView's
      // subtree, so each binding finds only the view in its own layout.
      id = R.id.btn_add;
      ImageView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_done;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_button;
      TextView emptyButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyButton == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.fab_test;
      LinearLayout fabTest = ViewBindings.findChildViewById(rootView, id);
      if (fabTest == null) {
        break missingId;
      }

      id = R.id.fab_test_icon;
      ImageView fabTestIcon = ViewBindings.findChildViewById(rootView, id);
      if (fabTestIcon == null) {
        break missingId;
      }

      id = R.id.fab_test_progress;
      ProgressBar fabTestProgress = ViewBindings.findChildViewById(rootView, id);
      if (fabTestProgress == null) {
        break missingId;
      }

      id = R.id.group_divider;
      View groupDivider = ViewBindings.findChildViewById(rootView, id);
      if (groupDivider == null) {
        break missingId;
      }

      id = R.id.group_scroll;
      HorizontalScrollView groupScroll = ViewBindings.findChildViewById(rootView, id);
      if (groupScroll == null) {
        break missingId;
      }

      id = R.id.group_tabs;
      LinearLayout groupTabs = ViewBindings.findChildViewById(rootView, id);
      if (groupTabs == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.search_close;
      ImageView searchClose = ViewBindings.findChildViewById(rootView, id);
      if (searchClose == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after every lookup above succeeds. The FrameLayout cast throws
      // ClassCastException if the layout root has another type.
      return new FragmentNodesBinding((FrameLayout) rootView, btnAdd, btnDelete, btnDone, btnMore,
          btnSearch, empty, emptyButton, emptyText, fabTest, fabTestIcon, fabTestProgress,
          groupDivider, groupScroll, groupTabs, list, searchBar, searchClose, searchInput, title);
    }
    // Runs only after a break, so id is the first lookup that returned null; for example, if both
    // btn_more and title are absent, btn_more is reported because it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps the invariant that no FragmentNodesBinding exists with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
