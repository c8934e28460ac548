/*
 * Gives typed access to the activity_settings layout, rooted in a ScrollView, with rows for the
 * camera selector, language, ads and unsubscribing, plus a quality list and a terms container.
 * inflate inflates the layout without attaching it, optionally adds it to a parent, and passes the
 * root to bind. bind looks up eleven children in a fixed order and calls the private constructor
 * only when every one is found. Otherwise it throws a NullPointerException naming the first id
 * that was missing.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Holds the object passed to bind, cast to ScrollView, and is returned by getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout cameraSelectorLayout;

  @NonNull
  public final NTextView changeLanguage;

  @NonNull
  public final LinearLayout changeLanguageLayout;

  @NonNull
  public final RecyclerView qualitiesRecyclerView;

  @NonNull
  public final LinearLayout removeAdsLayout;

  @NonNull
  public final SwitchMaterial removeAdsToggle;

  @NonNull
  public final FrameLayout termsViewSettings;

  @NonNull
  public final NTextView textGetStarted;

  @NonNull
  public final LinearLayout unsubscribeLayout;

  @NonNull
  public final TextView unsubscribeText;

  @NonNull
  public final NTextView videoQuality;

  /**
   * Only bind calls this, once every lookup has returned a non-null view.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout cameraSelectorLayout, @NonNull NTextView changeLanguage,
      @NonNull LinearLayout changeLanguageLayout, @NonNull RecyclerView qualitiesRecyclerView,
      @NonNull LinearLayout removeAdsLayout, @NonNull SwitchMaterial removeAdsToggle,
      @NonNull FrameLayout termsViewSettings, @NonNull NTextView textGetStarted,
      @NonNull LinearLayout unsubscribeLayout, @NonNull TextView unsubscribeText,
      @NonNull NTextView videoQuality) {
    this.rootView = rootView;
    this.cameraSelectorLayout = cameraSelectorLayout;
    this.changeLanguage = changeLanguage;
    this.changeLanguageLayout = changeLanguageLayout;
    this.qualitiesRecyclerView = qualitiesRecyclerView;
    this.removeAdsLayout = removeAdsLayout;
    this.removeAdsToggle = removeAdsToggle;
    this.termsViewSettings = termsViewSettings;
    this.textGetStarted = textGetStarted;
    this.unsubscribeLayout = unsubscribeLayout;
    this.unsubscribeText = unsubscribeText;
    this.videoQuality = videoQuality;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // This passes no parent and does not attach, so the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so bind receives the inflated root and not the parent, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id holding the failing id, and the success
    // path returns before the end of the block.
    missingId: {
      id = R.id.cameraSelectorLayout;
      LinearLayout cameraSelectorLayout = ViewBindings.findChildViewById(rootView, id);
      if (cameraSelectorLayout == null) {
        break missingId;
      }

      id = R.id.changeLanguage;
      NTextView changeLanguage = ViewBindings.findChildViewById(rootView, id);
      if (changeLanguage == null) {
        break missingId;
      }

      id = R.id.changeLanguageLayout;
      LinearLayout changeLanguageLayout = ViewBindings.findChildViewById(rootView, id);
      if (changeLanguageLayout == null) {
        break missingId;
      }

      id = R.id.qualitiesRecyclerView;
      // The binding only exposes the RecyclerView, so its adapter and layout manager still have to
      // be set elsewhere.
      RecyclerView qualitiesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (qualitiesRecyclerView == null) {
        break missingId;
      }

      // The layout id remove_ads_layout is bound to the field removeAdsLayout, so a search for the
      // field name will not find the id.
      id = R.id.remove_ads_layout;
      LinearLayout removeAdsLayout = ViewBindings.findChildViewById(rootView, id);
      if (removeAdsLayout == null) {
        break missingId;
      }

      id = R.id.removeAdsToggle;
      // The layout must declare a SwitchMaterial under this id, or the assignment from the generic
      // lookup fails with ClassCastException.
      SwitchMaterial removeAdsToggle = ViewBindings.findChildViewById(rootView, id);
      if (removeAdsToggle == null) {
        break missingId;
      }

      id = R.id.termsViewSettings;
      FrameLayout termsViewSettings = ViewBindings.findChildViewById(rootView, id);
      if (termsViewSettings == null) {
        break missingId;
      }

      // This uses the same R.id.textGetStarted constant as the home layout's binding, and each
      // binding searches only its own root, so the two do not clash.
      id = R.id.textGetStarted;
      NTextView textGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (textGetStarted == null) {
        break missingId;
      }

      id = R.id.unsubscribeLayout;
      LinearLayout unsubscribeLayout = ViewBindings.findChildViewById(rootView, id);
      if (unsubscribeLayout == null) {
        break missingId;
      }

      // Unlike the other labels, this one is a plain TextView and not an NTextView.
      id = R.id.unsubscribeText;
      TextView unsubscribeText = ViewBindings.findChildViewById(rootView, id);
      if (unsubscribeText == null) {
        break missingId;
      }

      // The id video_quality is bound to the field videoQuality.
      id = R.id.video_quality;
      NTextView videoQuality = ViewBindings.findChildViewById(rootView, id);
      if (videoQuality == null) {
        break missingId;
      }

      // The root is cast only after all eleven lookups succeed, and a root that is not a
      // ScrollView throws ClassCastException.
      return new ActivitySettingsBinding((ScrollView) rootView, cameraSelectorLayout, changeLanguage,
          changeLanguageLayout, qualitiesRecyclerView, removeAdsLayout, removeAdsToggle,
          termsViewSettings, textGetStarted, unsubscribeLayout, unsubscribeText, videoQuality);
    }
    // Only a failed lookup reaches this line. The full resource name of the first missing id is
    // attached to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
