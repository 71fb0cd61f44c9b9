/*
 * Holds direct, typed references to the sixteen named children of R.layout.fragment_settings, so
 * callers can read and update each row without repeated id lookups. Instances come from inflate,
 * which builds the view tree and can add it to a parent, or from bind, which takes a tree that has
 * already been built. Both paths end in bind. bind resolves every child in a fixed order and calls
 * the private constructor only when none is missing. All references are final and set once, so a
 * binding always points at the same views for its whole life.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

/**
 * Most settings pair a LinearLayout row with a TextView for its value. Proxy-only pairs its row
 * with a SwitchCompat instead, and the about value aside, feedback and logcat have a row but no
 * value view.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The layout's top view. getRoot returns it, and bind casts it to LinearLayout, so the layout's
   * root element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settingAbout;

  @NonNull
  public final TextView settingAboutValue;

  @NonNull
  public final LinearLayout settingCustomRoutingDirect;

  @NonNull
  public final TextView settingCustomRoutingDirectValue;

  @NonNull
  public final LinearLayout settingCustomRoutingProxy;

  @NonNull
  public final TextView settingCustomRoutingProxyValue;

  @NonNull
  public final LinearLayout settingFeedback;

  @NonNull
  public final LinearLayout settingLanguage;

  @NonNull
  public final TextView settingLanguageValue;

  @NonNull
  public final LinearLayout settingLogcat;

  @NonNull
  public final LinearLayout settingPerAppProxy;

  @NonNull
  public final TextView settingPerAppProxyValue;

  @NonNull
  public final LinearLayout settingProxyOnly;

  @NonNull
  public final SwitchCompat settingProxyOnlySwitch;

  @NonNull
  public final LinearLayout settingSocksPort;

  @NonNull
  public final TextView settingSocksPortValue;

  /**
   * This constructor is private, so instances come only from bind, which has already checked every
   * argument for null. The arguments are stored unchanged.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settingAbout, @NonNull TextView settingAboutValue,
      @NonNull LinearLayout settingCustomRoutingDirect,
      @NonNull TextView settingCustomRoutingDirectValue,
      @NonNull LinearLayout settingCustomRoutingProxy,
      @NonNull TextView settingCustomRoutingProxyValue, @NonNull LinearLayout settingFeedback,
      @NonNull LinearLayout settingLanguage, @NonNull TextView settingLanguageValue,
      @NonNull LinearLayout settingLogcat, @NonNull LinearLayout settingPerAppProxy,
      @NonNull TextView settingPerAppProxyValue, @NonNull LinearLayout settingProxyOnly,
      @NonNull SwitchCompat settingProxyOnlySwitch, @NonNull LinearLayout settingSocksPort,
      @NonNull TextView settingSocksPortValue) {
    this.rootView = rootView;
    this.settingAbout = settingAbout;
    this.settingAboutValue = settingAboutValue;
    this.settingCustomRoutingDirect = settingCustomRoutingDirect;
    this.settingCustomRoutingDirectValue = settingCustomRoutingDirectValue;
    this.settingCustomRoutingProxy = settingCustomRoutingProxy;
    this.settingCustomRoutingProxyValue = settingCustomRoutingProxyValue;
    this.settingFeedback = settingFeedback;
    this.settingLanguage = settingLanguage;
    this.settingLanguageValue = settingLanguageValue;
    this.settingLogcat = settingLogcat;
    this.settingPerAppProxy = settingPerAppProxy;
    this.settingPerAppProxyValue = settingPerAppProxyValue;
    this.settingProxyOnly = settingProxyOnly;
    this.settingProxyOnlySwitch = settingProxyOnlySwitch;
    this.settingSocksPort = settingSocksPort;
    this.settingSocksPortValue = settingSocksPortValue;
  }

  /**
   * Returns the very object bind received, with its type narrowed from View to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so layout parameters on the XML root that need a parent are not
   * resolved, and nothing is attached.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because an attaching inflate returns the parent
    // rather than the new root. The root is then added by hand, so bind still receives the
    // layout's own top view. The parent is still passed so the root gets layout parameters that
    // suit it.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing child makes bind throw, so a layout that does not match fails at this point
    // rather than at first use.
    return bind(root);
  }

  /**
   * Each child is found with ViewBindings.findChildViewById, which searches the views below
   * rootView and never matches rootView itself. The first null result ends the search.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Breaking out of this labeled block skips the return and falls through to the throw below. At
    // that point id still holds the lookup that failed.
    missingId: {
      id = R.id.setting_about;
      // The result is cast to the declared type at this assignment. A view that has this id but a
      // different class therefore raises ClassCastException instead of yielding null.
      LinearLayout settingAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingAbout == null) {
        break missingId;
      }

      id = R.id.setting_about_value;
      TextView settingAboutValue = ViewBindings.findChildViewById(rootView, id);
      if (settingAboutValue == null) {
        break missingId;
      }

      id = R.id.setting_custom_routing_direct;
      LinearLayout settingCustomRoutingDirect = ViewBindings.findChildViewById(rootView, id);
      if (settingCustomRoutingDirect == null) {
        break missingId;
      }

      id = R.id.setting_custom_routing_direct_value;
      TextView settingCustomRoutingDirectValue = ViewBindings.findChildViewById(rootView, id);
      if (settingCustomRoutingDirectValue == null) {
        break missingId;
      }

      id = R.id.setting_custom_routing_proxy;
      LinearLayout settingCustomRoutingProxy = ViewBindings.findChildViewById(rootView, id);
      if (settingCustomRoutingProxy == null) {
        break missingId;
      }

      id = R.id.setting_custom_routing_proxy_value;
      TextView settingCustomRoutingProxyValue = ViewBindings.findChildViewById(rootView, id);
      if (settingCustomRoutingProxyValue == null) {
        break missingId;
      }

      id = R.id.setting_feedback;
      LinearLayout settingFeedback = ViewBindings.findChildViewById(rootView, id);
      if (settingFeedback == null) {
        break missingId;
      }

      id = R.id.setting_language;
      LinearLayout settingLanguage = ViewBindings.findChildViewById(rootView, id);
      if (settingLanguage == null) {
        break missingId;
      }

      id = R.id.setting_language_value;
      TextView settingLanguageValue = ViewBindings.findChildViewById(rootView, id);
      if (settingLanguageValue == null) {
        break missingId;
      }

      id = R.id.setting_logcat;
      LinearLayout settingLogcat = ViewBindings.findChildViewById(rootView, id);
      if (settingLogcat == null) {
        break missingId;
      }

      id = R.id.setting_per_app_proxy;
      LinearLayout settingPerAppProxy = ViewBindings.findChildViewById(rootView, id);
      if (settingPerAppProxy == null) {
        break missingId;
      }

      id = R.id.setting_per_app_proxy_value;
      TextView settingPerAppProxyValue = ViewBindings.findChildViewById(rootView, id);
      if (settingPerAppProxyValue == null) {
        break missingId;
      }

      id = R.id.setting_proxy_only;
      LinearLayout settingProxyOnly = ViewBindings.findChildViewById(rootView, id);
      if (settingProxyOnly == null) {
        break missingId;
      }

      id = R.id.setting_proxy_only_switch;
      SwitchCompat settingProxyOnlySwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingProxyOnlySwitch == null) {
        break missingId;
      }

      id = R.id.setting_socks_port;
      LinearLayout settingSocksPort = ViewBindings.findChildViewById(rootView, id);
      if (settingSocksPort == null) {
        break missingId;
      }

      id = R.id.setting_socks_port_value;
      TextView settingSocksPortValue = ViewBindings.findChildViewById(rootView, id);
      if (settingSocksPortValue == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups have succeeded.
      return new FragmentSettingsBinding((LinearLayout) rootView, settingAbout, settingAboutValue,
          settingCustomRoutingDirect, settingCustomRoutingDirectValue, settingCustomRoutingProxy,
          settingCustomRoutingProxyValue, settingFeedback, settingLanguage, settingLanguageValue,
          settingLogcat, settingPerAppProxy, settingPerAppProxyValue, settingProxyOnly,
          settingProxyOnlySwitch, settingSocksPort, settingSocksPortValue);
    }
    // Converts the numeric id into its resource name for the message. For example, if
    // setting_about resolves but setting_about_value does not, id was last set to
    // R.id.setting_about_value, and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is named, even when several are absent, because the search stops
    // at the first null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
