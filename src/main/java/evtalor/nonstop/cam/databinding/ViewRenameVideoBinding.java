/*
 * Binds the rename-video layout to its save button and name editor. The inflate overloads inflate
 * the layout and pass its root to bind. bind looks both views up by id and throws naming the first
 * one it cannot find.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NEditTextView;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ViewRenameVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NTextView btnSaveName;

  @NonNull
  public final NEditTextView editVideoName;

  private ViewRenameVideoBinding(@NonNull LinearLayout rootView, @NonNull NTextView btnSaveName,
      @NonNull NEditTextView editVideoName) {
    this.rootView = rootView;
    this.btnSaveName = btnSaveName;
    this.editVideoName = editVideoName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRenameVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRenameVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root, not the parent, so bind searches
    // the right tree. addView then attaches it only on request.
    View root = inflater.inflate(R.layout.view_rename_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRenameVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.btnSaveName;
      NTextView btnSaveName = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveName == null) {
        break missingId;
      }

      id = R.id.editVideoName;
      NEditTextView editVideoName = ViewBindings.findChildViewById(rootView, id);
      if (editVideoName == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ViewRenameVideoBinding((LinearLayout) rootView, btnSaveName, editVideoName);
    }
    // If btnSaveName exists but editVideoName does not, id is R.id.editVideoName when the block is
    // left, so that resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
