/*
 * Holds the five buttons of the language picker in R.layout.layout_language: auto, cancel, en_us,
 * zh_cn and zh_tw. inflate produces the LinearLayout tree and bind looks up each button by id,
 * building the binding only when all five exist; otherwise it throws naming the first missing one.
 * Each binding keeps fixed references into one inflated tree.
 */
package earth.oneclick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import earth.oneclick.R;

public final class LayoutLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button languageAuto;

  @NonNull
  public final Button languageCancel;

  @NonNull
  public final Button languageEnUs;

  @NonNull
  public final Button languageZhCn;

  @NonNull
  public final Button languageZhTw;

  /**
   * Private, so bind is the sole way to create an instance and every argument has passed its null
   * check.
   */
  private LayoutLanguageBinding(@NonNull LinearLayout rootView, @NonNull Button languageAuto,
      @NonNull Button languageCancel, @NonNull Button languageEnUs, @NonNull Button languageZhCn,
      @NonNull Button languageZhTw) {
    this.rootView = rootView;
    this.languageAuto = languageAuto;
    this.languageCancel = languageCancel;
    this.languageEnUs = languageEnUs;
    this.languageZhCn = languageZhCn;
    this.languageZhTw = languageZhTw;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the return value is the picker root; addView attaches it
    // afterwards when attachToParent is set, requiring a non-null parent.
    View root = inflater.inflate(R.layout.layout_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLanguageBinding bind(@NonNull View rootView) {
    // The lookups below share this variable; a break leaves it at the id that failed.
    int id;
    missingId: {
      id = R.id.language_auto;
      Button languageAuto = ViewBindings.findChildViewById(rootView, id);
      if (languageAuto == null) {
        break missingId;
      }

      id = R.id.language_cancel;
      Button languageCancel = ViewBindings.findChildViewById(rootView, id);
      if (languageCancel == null) {
        break missingId;
      }

      id = R.id.language_en_us;
      Button languageEnUs = ViewBindings.findChildViewById(rootView, id);
      if (languageEnUs == null) {
        break missingId;
      }

      id = R.id.language_zh_cn;
      Button languageZhCn = ViewBindings.findChildViewById(rootView, id);
      if (languageZhCn == null) {
        break missingId;
      }

      id = R.id.language_zh_tw;
      Button languageZhTw = ViewBindings.findChildViewById(rootView, id);
      if (languageZhTw == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout for the cast to succeed.
      return new LayoutLanguageBinding((LinearLayout) rootView, languageAuto, languageCancel,
          languageEnUs, languageZhCn, languageZhTw);
    }
    // Example: if language_en_us is absent, id is R.id.language_en_us here and its resource name
    // completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
