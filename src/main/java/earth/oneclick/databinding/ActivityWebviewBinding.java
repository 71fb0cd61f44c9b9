/*
 * Gives typed access to the activity_webview layout under a ConstraintLayout root. It holds a
 * Guideline, an error TextView, ImageView and retry Button, a JSBridgeWebView and a Loading view.
 * Inflating builds the tree and passes it to bind. bind resolves each id in turn and either
 * constructs the binding with all six views or throws, naming the first one it could not find. No
 * state is kept besides these final references.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;
import earth.oneclick.webview.JSBridgeWebView;
import earth.oneclick.widget.loading.Loading;

public final class ActivityWebviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The Guideline is looked up like any other view, so removing it from the layout makes bind
   * throw even if no code reads this field.
   */
  @NonNull
  public final Guideline kernelGuidelineHorizontal;

  @NonNull
  public final TextView networkErrorDesc;

  @NonNull
  public final ImageView networkErrorImage;

  @NonNull
  public final Button networkErrorRetry;

  @NonNull
  public final JSBridgeWebView webview;

  @NonNull
  public final Loading webviewLoading;

  private ActivityWebviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline kernelGuidelineHorizontal, @NonNull TextView networkErrorDesc,
      @NonNull ImageView networkErrorImage, @NonNull Button networkErrorRetry,
      @NonNull JSBridgeWebView webview, @NonNull Loading webviewLoading) {
    this.rootView = rootView;
    this.kernelGuidelineHorizontal = kernelGuidelineHorizontal;
    this.networkErrorDesc = networkErrorDesc;
    this.networkErrorImage = networkErrorImage;
    this.networkErrorRetry = networkErrorRetry;
    this.webview = webview;
    this.webviewLoading = webviewLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the ConstraintLayout root itself reaches bind. A true attachToParent
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so that, on a break, it names the view that was not found.
    missingId: {
      id = R.id.kernel_guideline_horizontal;
      Guideline kernelGuidelineHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (kernelGuidelineHorizontal == null) {
        break missingId;
      }

      id = R.id.network_error_desc;
      TextView networkErrorDesc = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorDesc == null) {
        break missingId;
      }

      id = R.id.network_error_image;
      ImageView networkErrorImage = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorImage == null) {
        break missingId;
      }

      id = R.id.network_error_retry;
      Button networkErrorRetry = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorRetry == null) {
        break missingId;
      }

      id = R.id.webview;
      // Because the lookup is generic, a view with this id but not of class JSBridgeWebView throws
      // ClassCastException at this assignment, not the missing-view error; the same holds for
      // Loading below.
      JSBridgeWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      id = R.id.webview_loading;
      Loading webviewLoading = ViewBindings.findChildViewById(rootView, id);
      if (webviewLoading == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. The root cast still throws ClassCastException
      // if the layout root is not a ConstraintLayout.
      return new ActivityWebviewBinding((ConstraintLayout) rootView, kernelGuidelineHorizontal,
          networkErrorDesc, networkErrorImage, networkErrorRetry, webview, webviewLoading);
    }
    // For example, a layout without webview_loading passes the first five lookups and breaks with
    // id set to R.id.webview_loading. The message then ends in id/webview_loading.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
