/*
 * Binds the custom routing settings layout: a RecyclerView of entries plus an empty-state wrapper
 * with its button, under a ConstraintLayout root. inflate inflates without attaching, adds the
 * view to parent only when asked, then calls bind. bind finds emptyButton, emptyWrapper and
 * recyclerView in that order and builds the binding only when all three exist.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityCustomRoutingSettingBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    /**
     * Both empty-state views and the list always exist in the bound tree; nothing here changes
     * their visibility, so the caller decides which one shows.
     */
    public final Button emptyButton;
    public final LinearLayout emptyWrapper;
    public final RecyclerView recyclerView;

    private ActivityCustomRoutingSettingBinding(ConstraintLayout rootView, Button emptyButton, LinearLayout emptyWrapper, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.emptyButton = emptyButton;
        this.emptyWrapper = emptyWrapper;
        this.recyclerView = recyclerView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Same as the three-argument form with no parent and no attach, so the root gets no
     * LayoutParams from a parent.
     */
    public static ActivityCustomRoutingSettingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCustomRoutingSettingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_custom_routing_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ActivityCustomRoutingSettingBinding bind(View view) {
        int id;
        // A missing empty_wrapper stops the chain before recycler_view is looked up, so only the
        // first absent view is ever reported.
        Button emptyButton = ViewBindings.findChildViewById(view, id = R.id.empty_button);
        if (emptyButton != null) {
            LinearLayout emptyWrapper = ViewBindings.findChildViewById(view, id = R.id.empty_wrapper);
            if (emptyWrapper != null) {
                RecyclerView recyclerView = ViewBindings.findChildViewById(view, id = R.id.recycler_view);
                if (recyclerView != null) {
                    // Needs a ConstraintLayout root; the three views may sit at any depth below
                    // it, not only as direct children.
                    return new ActivityCustomRoutingSettingBinding((ConstraintLayout)view, emptyButton, emptyWrapper, recyclerView);
                }
            }
        }

        // When only the list is absent, the message ends in "id/recycler_view".
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
