/*
 * Holds typed handles to the app bypass list screen: the per-app proxy and bypass-apps switches
 * with their containers, a search field, a header, a waiting spinner, the app RecyclerView and a
 * bypass-apps label. inflate builds the RelativeLayout tree and passes it to bind. bind resolves
 * all nine children in declared order and throws on the first absent one. getRoot then hands back
 * the RelativeLayout for display.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityBypassListBinding implements ViewBinding {
    /**
     * Same object as the view given to bind, so the root and the fields below always describe one
     * tree.
     */
    private final RelativeLayout rootView;

    /**
     * All fields are final and set once in the private constructor, so a binding always refers to
     * the views found at bind time; a re-inflated layout needs a new binding.
     */
    public final RelativeLayout containerBypassApps;
    public final RelativeLayout containerPerAppProxy;
    public final AppCompatEditText etSearch;
    public final LinearLayoutCompat headerView;
    public final ProgressBar pbWaiting;
    public final RecyclerView recyclerView;
    public final SwitchCompat switchBypassApps;
    public final SwitchCompat switchPerAppProxy;
    public final AppCompatTextView tvBypassApps;

    private ActivityBypassListBinding(RelativeLayout rootView, RelativeLayout containerBypassApps, RelativeLayout containerPerAppProxy, AppCompatEditText etSearch, LinearLayoutCompat headerView, ProgressBar pbWaiting, RecyclerView recyclerView, SwitchCompat switchBypassApps, SwitchCompat switchPerAppProxy, AppCompatTextView tvBypassApps) {
        this.rootView = rootView;
        this.containerBypassApps = containerBypassApps;
        this.containerPerAppProxy = containerPerAppProxy;
        this.etSearch = etSearch;
        this.headerView = headerView;
        this.pbWaiting = pbWaiting;
        this.recyclerView = recyclerView;
        this.switchBypassApps = switchBypassApps;
        this.switchPerAppProxy = switchPerAppProxy;
        this.tvBypassApps = tvBypassApps;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static ActivityBypassListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating against parent with attachToRoot false lets the parent's LayoutParams apply to the
     * root while the flag alone decides attaching. Passing true with a null parent fails with
     * NullPointerException at addView.
     */
    public static ActivityBypassListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_bypass_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * findChildViewById searches the descendants of view, not view itself. Passing a subview
     * instead of the layout root therefore misses ids outside it, and bind throws.
     */
    public static ActivityBypassListBinding bind(View view) {
        int id;
        RelativeLayout containerBypassApps = ViewBindings.findChildViewById(view, id = R.id.container_bypass_apps);
        if (containerBypassApps != null) {
            RelativeLayout containerPerAppProxy = ViewBindings.findChildViewById(view, id = R.id.container_per_app_proxy);
            if (containerPerAppProxy != null) {
                AppCompatEditText etSearch = ViewBindings.findChildViewById(view, id = R.id.et_search);
                if (etSearch != null) {
                    LinearLayoutCompat headerView = ViewBindings.findChildViewById(view, id = R.id.header_view);
                    if (headerView != null) {
                        // The spinner, the list and both switches are all required. A layout
                        // variant that drops any of them, for example pb_waiting, makes bind throw
                        // with that id rather than return a partly filled binding.
                        ProgressBar pbWaiting = ViewBindings.findChildViewById(view, id = R.id.pb_waiting);
                        if (pbWaiting != null) {
                            RecyclerView recyclerView = ViewBindings.findChildViewById(view, id = R.id.recycler_view);
                            if (recyclerView != null) {
                                SwitchCompat switchBypassApps = ViewBindings.findChildViewById(view, id = R.id.switch_bypass_apps);
                                if (switchBypassApps != null) {
                                    SwitchCompat switchPerAppProxy = ViewBindings.findChildViewById(view, id = R.id.switch_per_app_proxy);
                                    if (switchPerAppProxy != null) {
                                        AppCompatTextView tvBypassApps = ViewBindings.findChildViewById(view, id = R.id.tv_bypass_apps);
                                        if (tvBypassApps != null) {
                                            // The cast succeeds only when the layout's root is a
                                            // RelativeLayout.
                                            return new ActivityBypassListBinding((RelativeLayout)view, containerBypassApps, containerPerAppProxy, etSearch, headerView, pbWaiting, recyclerView, switchBypassApps, switchPerAppProxy, tvBypassApps);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // id was set on the same line as the failed lookup, so a missing spinner gives a message
        // ending in "id/pb_waiting".
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
