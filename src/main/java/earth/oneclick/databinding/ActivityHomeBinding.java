/*
 * Gives typed access to the activity_home views: a LinearLayout root, a bottom bar with four nav
 * entries and a FrameLayout for tab content. Both inflate overloads build the tree and pass its
 * root to bind. bind finds each child by id and passes them all to the private constructor, so
 * every field of a returned instance is set. bind also accepts a tree inflated elsewhere, as long
 * as its root is a LinearLayout and all six ids sit beneath it.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final LinearLayout navNodes;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final LinearLayout navSubs;

  @NonNull
  public final FrameLayout tabContainer;

  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull LinearLayout navHome, @NonNull LinearLayout navNodes,
      @NonNull LinearLayout navSettings, @NonNull LinearLayout navSubs,
      @NonNull FrameLayout tabContainer) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.navHome = navHome;
    this.navNodes = navNodes;
    this.navSettings = navSettings;
    this.navSubs = navSubs;
    this.tabContainer = tabContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attaching is left to the next lines so that bind gets
    // the new root either way. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so breaking out of this labeled block leaves it naming the
    // first view not found. The lookups run in this order, so a missing bottom_nav is reported
    // ahead of any later id.
    missingId: {
      id = R.id.bottom_nav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.nav_home;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.nav_nodes;
      LinearLayout navNodes = ViewBindings.findChildViewById(rootView, id);
      if (navNodes == null) {
        break missingId;
      }

      id = R.id.nav_settings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.nav_subs;
      LinearLayout navSubs = ViewBindings.findChildViewById(rootView, id);
      if (navSubs == null) {
        break missingId;
      }

      id = R.id.tab_container;
      FrameLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root itself is a LinearLayout.
      return new ActivityHomeBinding((LinearLayout) rootView, bottomNav, navHome, navNodes,
          navSettings, navSubs, tabContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
