/*
 * Holds direct references to every required view of the activity_simple_settings layout, whose
 * root is a ScrollView. Callers either inflate the layout, which builds the view tree and hands it
 * to bind, or call bind on a tree they already have. bind looks up each id in a fixed order. It
 * either returns a binding whose fields are all non-null or throws, naming the first id it could
 * not find. The object keeps no state beyond these final view references, so one binding belongs
 * to one inflated tree.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;
import earth.oneclick.widget.ServerType;

/**
 * Instances come only from bind, through the private constructor, so a caller holding one can rely
 * on every public view field being present.
 */
public final class ActivitySimpleSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. Its static type is ScrollView because bind casts the
   * root to it, so a layout whose root is another class fails in bind with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout selectedServerInfo;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final ServerType serverType;

  @NonNull
  public final LinearLayout settingAbout;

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

  /**
   * The only checkable control bound here. The binding attaches no listeners, so any reaction to
   * its state must be wired by the caller.
   */
  @NonNull
  public final SwitchCompat settingProxyOnlySwitch;

  @NonNull
  public final LinearLayout settingRoutingMode;

  @NonNull
  public final TextView settingRoutingModeValue;

  @NonNull
  public final LinearLayout settingServers;

  @NonNull
  public final TextView settingServersValue;

  @NonNull
  public final LinearLayout settingSock5ProxyPort;

  @NonNull
  public final TextView settingSock5ProxyPortValue;

  @NonNull
  public final LinearLayout settingSubscriptions;

  @NonNull
  public final TextView settingSubscriptionsValue;

  /**
   * Takes one argument per field, in the same order bind passes them. Adding a view means keeping
   * the field, this parameter, its assignment and the bind call in step.
   */
  private ActivitySimpleSettingsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout selectedServerInfo, @NonNull TextView serverName,
      @NonNull ServerType serverType, @NonNull LinearLayout settingAbout,
      @NonNull LinearLayout settingCustomRoutingDirect,
      @NonNull TextView settingCustomRoutingDirectValue,
      @NonNull LinearLayout settingCustomRoutingProxy,
      @NonNull TextView settingCustomRoutingProxyValue, @NonNull LinearLayout settingFeedback,
      @NonNull LinearLayout settingLanguage, @NonNull TextView settingLanguageValue,
      @NonNull LinearLayout settingLogcat, @NonNull LinearLayout settingPerAppProxy,
      @NonNull TextView settingPerAppProxyValue, @NonNull LinearLayout settingProxyOnly,
      @NonNull SwitchCompat settingProxyOnlySwitch, @NonNull LinearLayout settingRoutingMode,
      @NonNull TextView settingRoutingModeValue, @NonNull LinearLayout settingServers,
      @NonNull TextView settingServersValue, @NonNull LinearLayout settingSock5ProxyPort,
      @NonNull TextView settingSock5ProxyPortValue, @NonNull LinearLayout settingSubscriptions,
      @NonNull TextView settingSubscriptionsValue) {
    this.rootView = rootView;
    this.selectedServerInfo = selectedServerInfo;
    this.serverName = serverName;
    this.serverType = serverType;
    this.settingAbout = settingAbout;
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
    this.settingRoutingMode = settingRoutingMode;
    this.settingRoutingModeValue = settingRoutingModeValue;
    this.settingServers = settingServers;
    this.settingServersValue = settingServersValue;
    this.settingSock5ProxyPort = settingSock5ProxyPort;
    this.settingSock5ProxyPortValue = settingSock5ProxyPortValue;
    this.settingSubscriptions = settingSubscriptions;
    this.settingSubscriptionsValue = settingSubscriptionsValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the exact view bind received, and every field was found beneath it, so showing this
    // root shows the views the fields point at.
    return rootView;
  }

  @NonNull
  public static ActivitySimpleSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no ViewGroup to build layout params from, so the root's
    // layout_* attributes from XML are dropped. Use the three-argument form when the parent is
    // known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimpleSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the layout root rather than the parent; with true it
    // would return the parent and break the ScrollView cast in bind. The parent is still used to
    // build layout params.
    View root = inflater.inflate(R.layout.activity_simple_settings, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimpleSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // The label shares its name with the String after the block; Java keeps labels in a separate
    // namespace, so both compile. Breaking out skips the return and falls through to the error
    // path.
    missingId: {
      id = R.id.selected_server_info;
      // The search covers rootView's descendants. A null result means no view with this id exists
      // there, and every later lookup is skipped.
      LinearLayout selectedServerInfo = ViewBindings.findChildViewById(rootView, id);
      if (selectedServerInfo == null) {
        break missingId;
      }

      id = R.id.server_name;
      TextView serverName = ViewBindings.findChildViewById(rootView, id);
      if (serverName == null) {
        break missingId;
      }

      id = R.id.server_type;
      // The lookup is generic, so a view with this id but of another class throws
      // ClassCastException at this assignment instead of reaching the missing-id error.
      ServerType serverType = ViewBindings.findChildViewById(rootView, id);
      if (serverType == null) {
        break missingId;
      }

      id = R.id.setting_about;
      LinearLayout settingAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingAbout == null) {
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

      id = R.id.setting_routing_mode;
      LinearLayout settingRoutingMode = ViewBindings.findChildViewById(rootView, id);
      if (settingRoutingMode == null) {
        break missingId;
      }

      id = R.id.setting_routing_mode_value;
      TextView settingRoutingModeValue = ViewBindings.findChildViewById(rootView, id);
      if (settingRoutingModeValue == null) {
        break missingId;
      }

      id = R.id.setting_servers;
      LinearLayout settingServers = ViewBindings.findChildViewById(rootView, id);
      if (settingServers == null) {
        break missingId;
      }

      id = R.id.setting_servers_value;
      TextView settingServersValue = ViewBindings.findChildViewById(rootView, id);
      if (settingServersValue == null) {
        break missingId;
      }

      id = R.id.setting_sock5_proxy_port;
      LinearLayout settingSock5ProxyPort = ViewBindings.findChildViewById(rootView, id);
      if (settingSock5ProxyPort == null) {
        break missingId;
      }

      id = R.id.setting_sock5_proxy_port_value;
      TextView settingSock5ProxyPortValue = ViewBindings.findChildViewById(rootView, id);
      if (settingSock5ProxyPortValue == null) {
        break missingId;
      }

      id = R.id.setting_subscriptions;
      LinearLayout settingSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (settingSubscriptions == null) {
        break missingId;
      }

      // Last of the 24 lookups; getting past it means every field below has a view.
      id = R.id.setting_subscriptions_value;
      TextView settingSubscriptionsValue = ViewBindings.findChildViewById(rootView, id);
      if (settingSubscriptionsValue == null) {
        break missingId;
      }

      // The root cast is only checked at runtime. A root that is not a ScrollView throws
      // ClassCastException here, after all child lookups have already succeeded.
      return new ActivitySimpleSettingsBinding((ScrollView) rootView, selectedServerInfo,
          serverName, serverType, settingAbout, settingCustomRoutingDirect,
          settingCustomRoutingDirectValue, settingCustomRoutingProxy, settingCustomRoutingProxyValue,
          settingFeedback, settingLanguage, settingLanguageValue, settingLogcat, settingPerAppProxy,
          settingPerAppProxyValue, settingProxyOnly, settingProxyOnlySwitch, settingRoutingMode,
          settingRoutingModeValue, settingServers, settingServersValue, settingSock5ProxyPort,
          settingSock5ProxyPortValue, settingSubscriptions, settingSubscriptionsValue);
    }
    // Reached only through a break, so id is the first missing view in lookup order. For example,
    // a layout lacking setting_logcat passes the first eleven lookups and breaks at the twelfth.
    // The message then ends in "id/setting_logcat", in the package:type/entry form getResourceName
    // returns.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException so the failure surfaces where the binding is created, not
    // later at the first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
