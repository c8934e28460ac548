/*
 * Gives typed access to the activity_play_video layout: a play/pause image, a progress bar and two
 * texture views under a RelativeLayout root. Both inflate overloads end in bind, which looks up
 * the four children in declaration order and builds the binding only when all of them are present.
 * The first child it cannot find stops the search, and bind throws a NullPointerException with
 * that id's resource name, so later ids are not checked.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;

public final class ActivityPlayVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView playPauseView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextureView textureView1;

  @NonNull
  public final TextureView textureView2;

  private ActivityPlayVideoBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView playPauseView, @NonNull ProgressBar progressBar,
      @NonNull TextureView textureView1, @NonNull TextureView textureView2) {
    this.rootView = rootView;
    this.playPauseView = playPauseView;
    this.progressBar = progressBar;
    this.textureView1 = textureView1;
    this.textureView2 = textureView2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned View is the layout root that bind expects, while
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.activity_play_video, parent, false);
    // A null parent with attachToParent set to true throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayVideoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.playPauseView;
      ImageView playPauseView = ViewBindings.findChildViewById(rootView, id);
      if (playPauseView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The two texture views have separate ids and are looked up one after the other, and both
      // must exist for the binding to be built.
      id = R.id.textureView1;
      TextureView textureView1 = ViewBindings.findChildViewById(rootView, id);
      if (textureView1 == null) {
        break missingId;
      }

      id = R.id.textureView2;
      TextureView textureView2 = ViewBindings.findChildViewById(rootView, id);
      if (textureView2 == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, and a non-RelativeLayout root throws
      // ClassCastException.
      return new ActivityPlayVideoBinding((RelativeLayout) rootView, playPauseView, progressBar,
          textureView1, textureView2);
    }
    // Only a failed lookup reaches this line, and id then holds the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
