/*
 * Binds the list bottom-sheet dialog layout to typed fields. Both inflate overloads inflate that
 * layout and pass its root to bind. bind looks up the close image, dialog container, message text
 * and recycler by id, then builds the binding. Callers then use getRoot and the public fields. The
 * lookup order decides which missing view is named in the error.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ViewListBottomSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView crossView;

  @NonNull
  public final RelativeLayout dialogContainer;

  @NonNull
  public final NTextView messageView;

  @NonNull
  public final RecyclerView recyclerView;

  private ViewListBottomSheetDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView crossView, @NonNull RelativeLayout dialogContainer,
      @NonNull NTextView messageView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.crossView = crossView;
    this.dialogContainer = dialogContainer;
    this.messageView = messageView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewListBottomSheetDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewListBottomSheetDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the inflater returns the layout's own root rather than the
    // parent. bind therefore searches inside the layout. Attaching is done separately with addView
    // when asked.
    View root = inflater.inflate(R.layout.view_list_bottom_sheet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewListBottomSheetDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.crossView;
      ImageView crossView = ViewBindings.findChildViewById(rootView, id);
      if (crossView == null) {
        break missingId;
      }

      id = R.id.dialogContainer;
      RelativeLayout dialogContainer = ViewBindings.findChildViewById(rootView, id);
      if (dialogContainer == null) {
        break missingId;
      }

      id = R.id.messageView;
      NTextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind throws ClassCastException when given any other
      // root type.
      return new ViewListBottomSheetDialogBinding((LinearLayout) rootView, crossView,
          dialogContainer, messageView, recyclerView);
    }
    // For example, if crossView is found but dialogContainer is absent, id still holds
    // R.id.dialogContainer, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
