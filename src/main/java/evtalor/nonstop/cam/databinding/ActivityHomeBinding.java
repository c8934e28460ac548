/*
 * Gives typed access to the views of the activity_home layout, rooted in a LinearLayout. Both
 * inflate overloads end in bind, which can also be called directly with a root that is already
 * inflated. bind looks up ten child views by id in a fixed order and passes them, with the root,
 * to the private constructor. The first id it cannot find stops the search and produces a
 * NullPointerException that names that id.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Holds the same object that was passed to bind, cast to LinearLayout, and is returned by
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout draftLayout;

  @NonNull
  public final LinearLayout getStartedLayout;

  @NonNull
  public final ImageView helpView;

  @NonNull
  public final ImageView reportBugView;

  @NonNull
  public final ImageView settingsView;

  @NonNull
  public final NTextView textGetStarted;

  @NonNull
  public final NTextView textHeading;

  @NonNull
  public final NTextView textSubHeading;

  @NonNull
  public final ImageView topImage;

  @NonNull
  public final LinearLayout topLayout;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so no argument is ever
   * null.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout draftLayout, @NonNull LinearLayout getStartedLayout,
      @NonNull ImageView helpView, @NonNull ImageView reportBugView,
      @NonNull ImageView settingsView, @NonNull NTextView textGetStarted,
      @NonNull NTextView textHeading, @NonNull NTextView textSubHeading,
      @NonNull ImageView topImage, @NonNull LinearLayout topLayout) {
    this.rootView = rootView;
    this.draftLayout = draftLayout;
    this.getStartedLayout = getStartedLayout;
    this.helpView = helpView;
    this.reportBugView = reportBugView;
    this.settingsView = settingsView;
    this.textGetStarted = textGetStarted;
    this.textHeading = textHeading;
    this.textSubHeading = textSubHeading;
    this.topImage = topImage;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached, so the
    // caller must add getRoot() to a hierarchy or set it as content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflated layout root is returned rather than the
    // parent, which is the view bind needs. The parent still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException, so a
    // parent is required when attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The success path returns inside this block, so execution reaches the code after it only
    // through a break, with id still holding the id that failed.
    missingId: {
      id = R.id.draftLayout;
      LinearLayout draftLayout = ViewBindings.findChildViewById(rootView, id);
      if (draftLayout == null) {
        break missingId;
      }

      id = R.id.getStartedLayout;
      LinearLayout getStartedLayout = ViewBindings.findChildViewById(rootView, id);
      if (getStartedLayout == null) {
        break missingId;
      }

      id = R.id.helpView;
      ImageView helpView = ViewBindings.findChildViewById(rootView, id);
      if (helpView == null) {
        break missingId;
      }

      id = R.id.reportBugView;
      ImageView reportBugView = ViewBindings.findChildViewById(rootView, id);
      if (reportBugView == null) {
        break missingId;
      }

      id = R.id.settingsView;
      ImageView settingsView = ViewBindings.findChildViewById(rootView, id);
      if (settingsView == null) {
        break missingId;
      }

      id = R.id.textGetStarted;
      NTextView textGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (textGetStarted == null) {
        break missingId;
      }

      id = R.id.textHeading;
      NTextView textHeading = ViewBindings.findChildViewById(rootView, id);
      if (textHeading == null) {
        break missingId;
      }

      id = R.id.textSubHeading;
      NTextView textSubHeading = ViewBindings.findChildViewById(rootView, id);
      if (textSubHeading == null) {
        break missingId;
      }

      id = R.id.topImage;
      ImageView topImage = ViewBindings.findChildViewById(rootView, id);
      if (topImage == null) {
        break missingId;
      }

      id = R.id.topLayout;
      LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      // The root is cast only after all ten lookups succeed, so a root that is not a LinearLayout
      // throws ClassCastException here instead of the missing-view error.
      return new ActivityHomeBinding((LinearLayout) rootView, draftLayout, getStartedLayout,
          helpView, reportBugView, settingsView, textGetStarted, textHeading, textSubHeading,
          topImage, topLayout);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message,
    // and it throws Resources.NotFoundException for an id these resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
