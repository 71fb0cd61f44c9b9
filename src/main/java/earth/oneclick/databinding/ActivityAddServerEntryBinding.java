/*
 * Binds the add-server screen, a ScrollView, to nine typed fields: buttons for adding a server by
 * config, QR code or subscription, the provider chooser, the promote, title and no-server-yet
 * texts, and two "or" rows. Callers use inflate to build a fresh tree or bind to wrap one already
 * inflated. Either way bind checks every child before the constructor runs, so a returned instance
 * never holds a null field.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityAddServerEntryBinding implements ViewBinding {
    /**
     * Typed as ScrollView because bind casts the passed view to it; a layout whose root is another
     * class would throw ClassCastException there.
     */
    private final ScrollView rootView;

    public final Button addServerByConfig;
    public final Button addServerByQrCode;
    public final Button addServerBySub;
    public final TextView addServerPromote;
    public final Button chooseProvider;
    public final TextView noServerYet;
    public final LinearLayout or;
    public final LinearLayout orScan;
    public final TextView title;

    private ActivityAddServerEntryBinding(ScrollView rootView, Button addServerByConfig, Button addServerByQrCode, Button addServerBySub, TextView addServerPromote, Button chooseProvider, TextView noServerYet, LinearLayout or, LinearLayout orScan, TextView title) {
        this.rootView = rootView;
        this.addServerByConfig = addServerByConfig;
        this.addServerByQrCode = addServerByQrCode;
        this.addServerBySub = addServerBySub;
        this.addServerPromote = addServerPromote;
        this.chooseProvider = chooseProvider;
        this.noServerYet = noServerYet;
        this.or = or;
        this.orScan = orScan;
        this.title = title;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ActivityAddServerEntryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null because addView is called on it. With
     * false the root comes back detached but with layout params taken from parent, if one was
     * given.
     */
    public static ActivityAddServerEntryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_add_server_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * Lookups run in a fixed order and the first null ends the chain, so later views are never
     * searched. Each result's type comes from its assignment, so a child of the wrong widget class
     * fails with ClassCastException rather than the message below.
     */
    public static ActivityAddServerEntryBinding bind(View view) {
        int id;
        Button addServerByConfig = ViewBindings.findChildViewById(view, id = R.id.add_server_by_config);
        if (addServerByConfig != null) {
            Button addServerByQrCode = ViewBindings.findChildViewById(view, id = R.id.add_server_by_qr_code);
            if (addServerByQrCode != null) {
                Button addServerBySub = ViewBindings.findChildViewById(view, id = R.id.add_server_by_sub);
                if (addServerBySub != null) {
                    TextView addServerPromote = ViewBindings.findChildViewById(view, id = R.id.add_server_promote);
                    if (addServerPromote != null) {
                        Button chooseProvider = ViewBindings.findChildViewById(view, id = R.id.choose_provider);
                        if (chooseProvider != null) {
                            TextView noServerYet = ViewBindings.findChildViewById(view, id = R.id.no_server_yet);
                            if (noServerYet != null) {
                                LinearLayout or = ViewBindings.findChildViewById(view, id = R.id.or);
                                if (or != null) {
                                    LinearLayout orScan = ViewBindings.findChildViewById(view, id = R.id.or_scan);
                                    if (orScan != null) {
                                        TextView title = ViewBindings.findChildViewById(view, id = R.id.title);
                                        if (title != null) {
                                            // Reached only when all nine lookups succeed; the view
                                            // passed in becomes the root.
                                            return new ActivityAddServerEntryBinding((ScrollView)view, addServerByConfig, addServerByQrCode, addServerBySub, addServerPromote, chooseProvider, noServerYet, or, orScan, title);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // id holds the lookup that just failed, so if only title is missing, the message ends with
        // "id/title".
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
