/*
 * Wraps the about screen's layout and keeps typed references to its description text, logo image
 * and version text, so callers need no repeated id lookups. Both inflate overloads end in bind,
 * which resolves every child and fails fast if one is absent; getRoot returns the ConstraintLayout
 * to show.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class ActivityAboutBinding implements ViewBinding {
    /**
     * The same view that bind received, cast to ConstraintLayout; getRoot returns it without
     * another lookup.
     */
    private final ConstraintLayout rootView;

    public final TextView aboutDesc;
    public final ImageView aboutLogo;
    public final TextView aboutVersion;

    private ActivityAboutBinding(ConstraintLayout rootView, TextView aboutDesc, ImageView aboutLogo, TextView aboutVersion) {
        this.rootView = rootView;
        this.aboutDesc = aboutDesc;
        this.aboutLogo = aboutLogo;
        this.aboutVersion = aboutVersion;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAboutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityAboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the returned view is the layout root itself and the
        // parent only supplies layout params. Attaching happens by hand below, so attachToParent
        // true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static ActivityAboutBinding bind(View view) {
        int id;
        // id is reassigned before each lookup, so after a failed check it still holds the missing
        // id, e.g. about_logo, and the exception names that view.
        TextView aboutDesc = ViewBindings.findChildViewById(view, id = R.id.about_desc);
        if (aboutDesc != null) {
            ImageView aboutLogo = ViewBindings.findChildViewById(view, id = R.id.about_logo);
            if (aboutLogo != null) {
                TextView aboutVersion = ViewBindings.findChildViewById(view, id = R.id.about_version);
                if (aboutVersion != null) {
                    return new ActivityAboutBinding((ConstraintLayout)view, aboutDesc, aboutLogo, aboutVersion);
                }
            }
        }

        // getResourceName gives a package:type/entry name, producing a message ending in
        // "id/about_logo" when the logo is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
