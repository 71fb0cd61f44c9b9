/*
 * Binds the custom routing edit layout, a ScrollView holding a single remarks EditText. inflate
 * creates the tree and passes it to bind, which returns a binding only when the et_remarks child
 * is found below the root.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityCustomRoutingEditBinding implements ViewBinding {
    private final ScrollView rootView;

    public final EditText etRemarks;

    /**
     * Private, so instances come only from bind, after the lookup has succeeded.
     */
    private ActivityCustomRoutingEditBinding(ScrollView rootView, EditText etRemarks) {
        this.rootView = rootView;
        this.etRemarks = etRemarks;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ActivityCustomRoutingEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCustomRoutingEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_custom_routing_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ActivityCustomRoutingEditBinding bind(View view) {
        int id;
        // With one required view, id can only be R.id.et_remarks when the else branch runs.
        EditText etRemarks = ViewBindings.findChildViewById(view, id = R.id.et_remarks);
        if (etRemarks != null) {
            return new ActivityCustomRoutingEditBinding((ScrollView)view, etRemarks);
        } else {
            // The message ends in "id/et_remarks", naming the one view this layout needs.
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
    }
}
