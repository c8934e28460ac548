/*
 * Gives typed access to the activity_recording layout, whose root is a ConstraintLayout holding a
 * camera preview, an exposure slider, control icons, orientation widgets, a timer and a zoom
 * label. The inflate overloads inflate the layout without attaching it, optionally add it to a
 * parent, and then call bind. bind takes the root itself as activityLayout, then looks up twenty
 * children in a fixed order and builds the binding only when all of them are found. The first
 * child it cannot find ends the search with a NullPointerException naming that id.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivityRecordingBinding implements ViewBinding {
  /**
   * Holds the same object that is also stored in activityLayout, because both come from the
   * rootView passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the root view itself and is not a separate child, so it always equals getRoot().
   */
  @NonNull
  public final ConstraintLayout activityLayout;

  @NonNull
  public final NTextView backView;

  @NonNull
  public final RelativeLayout bottomLayout;

  @NonNull
  public final LinearLayout cameraButtonsContainer;

  @NonNull
  public final NTextView exportView;

  @NonNull
  public final Slider exposureSlider;

  @NonNull
  public final ImageView focusIcon;

  @NonNull
  public final ImageView ivFlash;

  @NonNull
  public final ImageView ivFlipCamera;

  @NonNull
  public final ImageView ivMute;

  @NonNull
  public final ImageView ivVideo;

  @NonNull
  public final LinearLayout originalOrientationContainer;

  @NonNull
  public final NTextView originalOrientationText;

  @NonNull
  public final ImageView originalOrientationView;

  @NonNull
  public final RelativeLayout parentRelativeLayout;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final RelativeLayout recordButtonContainer;

  @NonNull
  public final ImageView recordingIndicatorView;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final NTextView textTimer;

  @NonNull
  public final NTextView zoomView;

  /**
   * Only bind calls this, and it passes the root twice, once as rootView and once as
   * activityLayout.
   */
  private ActivityRecordingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout activityLayout, @NonNull NTextView backView,
      @NonNull RelativeLayout bottomLayout, @NonNull LinearLayout cameraButtonsContainer,
      @NonNull NTextView exportView, @NonNull Slider exposureSlider, @NonNull ImageView focusIcon,
      @NonNull ImageView ivFlash, @NonNull ImageView ivFlipCamera, @NonNull ImageView ivMute,
      @NonNull ImageView ivVideo, @NonNull LinearLayout originalOrientationContainer,
      @NonNull NTextView originalOrientationText, @NonNull ImageView originalOrientationView,
      @NonNull RelativeLayout parentRelativeLayout, @NonNull PreviewView previewView,
      @NonNull RelativeLayout recordButtonContainer, @NonNull ImageView recordingIndicatorView,
      @NonNull RelativeLayout relativeLayout, @NonNull NTextView textTimer,
      @NonNull NTextView zoomView) {
    this.rootView = rootView;
    this.activityLayout = activityLayout;
    this.backView = backView;
    this.bottomLayout = bottomLayout;
    this.cameraButtonsContainer = cameraButtonsContainer;
    this.exportView = exportView;
    this.exposureSlider = exposureSlider;
    this.focusIcon = focusIcon;
    this.ivFlash = ivFlash;
    this.ivFlipCamera = ivFlipCamera;
    this.ivMute = ivMute;
    this.ivVideo = ivVideo;
    this.originalOrientationContainer = originalOrientationContainer;
    this.originalOrientationText = originalOrientationText;
    this.originalOrientationView = originalOrientationView;
    this.parentRelativeLayout = parentRelativeLayout;
    this.previewView = previewView;
    this.recordButtonContainer = recordButtonContainer;
    this.recordingIndicatorView = recordingIndicatorView;
    this.relativeLayout = relativeLayout;
    this.textTimer = textTimer;
    this.zoomView = zoomView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is returned without a parent or layout params from a container, so the caller must
    // place getRoot() in a window or hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the return value the layout root, which is what bind
    // casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_recording, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this block with id set to the failing id. Success returns
    // inside the block, so the code after it runs only on failure.
    missingId: {
      // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException here, before any missing child can be reported.
      ConstraintLayout activityLayout = (ConstraintLayout) rootView;

      id = R.id.backView;
      NTextView backView = ViewBindings.findChildViewById(rootView, id);
      if (backView == null) {
        break missingId;
      }

      id = R.id.bottomLayout;
      RelativeLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.cameraButtonsContainer;
      LinearLayout cameraButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (cameraButtonsContainer == null) {
        break missingId;
      }

      id = R.id.exportView;
      NTextView exportView = ViewBindings.findChildViewById(rootView, id);
      if (exportView == null) {
        break missingId;
      }

      // The layout id is exposure_slider while the field is exposureSlider, so a search for the
      // field name will not find the id in the layout.
      id = R.id.exposure_slider;
      Slider exposureSlider = ViewBindings.findChildViewById(rootView, id);
      if (exposureSlider == null) {
        break missingId;
      }

      // As with the slider, the id focus_icon is bound to the camelCase field focusIcon.
      id = R.id.focus_icon;
      ImageView focusIcon = ViewBindings.findChildViewById(rootView, id);
      if (focusIcon == null) {
        break missingId;
      }

      id = R.id.ivFlash;
      ImageView ivFlash = ViewBindings.findChildViewById(rootView, id);
      if (ivFlash == null) {
        break missingId;
      }

      id = R.id.ivFlipCamera;
      ImageView ivFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivFlipCamera == null) {
        break missingId;
      }

      id = R.id.ivMute;
      ImageView ivMute = ViewBindings.findChildViewById(rootView, id);
      if (ivMute == null) {
        break missingId;
      }

      id = R.id.ivVideo;
      ImageView ivVideo = ViewBindings.findChildViewById(rootView, id);
      if (ivVideo == null) {
        break missingId;
      }

      id = R.id.originalOrientationContainer;
      LinearLayout originalOrientationContainer = ViewBindings.findChildViewById(rootView, id);
      if (originalOrientationContainer == null) {
        break missingId;
      }

      id = R.id.originalOrientationText;
      NTextView originalOrientationText = ViewBindings.findChildViewById(rootView, id);
      if (originalOrientationText == null) {
        break missingId;
      }

      id = R.id.originalOrientationView;
      ImageView originalOrientationView = ViewBindings.findChildViewById(rootView, id);
      if (originalOrientationView == null) {
        break missingId;
      }

      // The id parent_relative_layout becomes the field parentRelativeLayout. This is a different
      // view from relativeLayout further down, because the two ids are distinct.
      id = R.id.parent_relative_layout;
      RelativeLayout parentRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (parentRelativeLayout == null) {
        break missingId;
      }

      // previewView is the CameraX PreviewView, so the layout must declare exactly that type under
      // this id.
      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recordButtonContainer;
      RelativeLayout recordButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (recordButtonContainer == null) {
        break missingId;
      }

      id = R.id.recordingIndicatorView;
      ImageView recordingIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (recordingIndicatorView == null) {
        break missingId;
      }

      // The id relative_layout is separate from parent_relative_layout, and both must be present.
      id = R.id.relative_layout;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.textTimer;
      NTextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      id = R.id.zoomView;
      NTextView zoomView = ViewBindings.findChildViewById(rootView, id);
      if (zoomView == null) {
        break missingId;
      }

      // This is reached only when all twenty lookups succeed. rootView is cast again, so the first
      // two constructor arguments are the same object.
      return new ActivityRecordingBinding((ConstraintLayout) rootView, activityLayout, backView,
          bottomLayout, cameraButtonsContainer, exportView, exposureSlider, focusIcon, ivFlash,
          ivFlipCamera, ivMute, ivVideo, originalOrientationContainer, originalOrientationText,
          originalOrientationView, parentRelativeLayout, previewView, recordButtonContainer,
          recordingIndicatorView, relativeLayout, textTimer, zoomView);
    }
    // getResourceName gives the full package:type/entry name of the first missing id, for example
    // one ending in id/zoomView if only the last lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
