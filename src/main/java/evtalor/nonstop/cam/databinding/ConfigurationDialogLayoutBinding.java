/*
 * Binds the configuration dialog layout: a CardView root containing a CameraX PreviewView, an
 * ImageView, a ProgressBar and a RelativeLayout. Every inflation path goes through bind, which
 * finds the four children by ID in field order. It throws a NullPointerException naming the first
 * one it cannot find, so a returned binding has every field set.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;

public final class ConfigurationDialogLayoutBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    /**
     * Typed as the CameraX preview widget; a view with ID cam of another class fails the
     * assignment in bind with ClassCastException.
     */
    @NonNull
    public final PreviewView cam;

    @NonNull
    public final ImageView logoView;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * A descendant found by ID root, distinct from the CardView held in rootView and returned by
     * getRoot.
     */
    @NonNull
    public final RelativeLayout root;

    private ConfigurationDialogLayoutBinding(@NonNull CardView rootView,
                                             @NonNull PreviewView cam,
                                             @NonNull ImageView logoView,
                                             @NonNull ProgressBar progressBar,
                                             @NonNull RelativeLayout root) {
        this.rootView = rootView;
        this.cam = cam;
        this.logoView = logoView;
        this.progressBar = progressBar;
        this.root = root;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ConfigurationDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the CardView is inflated standalone without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConfigurationDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent,
                                                           boolean attachToParent) {
        // attachToRoot is false so the call returns the CardView root; attaching, if requested,
        // follows as a separate step.
        View root = inflater.inflate(R.layout.configuration_dialog_layout, parent, false);
        if (attachToParent) {
            // A true flag with a null parent throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConfigurationDialogLayoutBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // Each failed lookup stores its ID and breaks to the throw after this block; when several
        // are absent, the earliest in this order is the one reported.
        missingId: {
            PreviewView cam = ViewBindings.findChildViewById(rootView, R.id.cam);
            if (cam == null) {
                id = R.id.cam;
                break missingId;
            }

            ImageView logoView = ViewBindings.findChildViewById(rootView, R.id.logoView);
            if (logoView == null) {
                id = R.id.logoView;
                break missingId;
            }

            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progressBar);
            if (progressBar == null) {
                id = R.id.progressBar;
                break missingId;
            }

            // findChildViewById searches the children of rootView, so this matches an inner view
            // with ID root, not the CardView itself.
            RelativeLayout root = ViewBindings.findChildViewById(rootView, R.id.root);
            if (root == null) {
                id = R.id.root;
                break missingId;
            }

            // The cast throws ClassCastException if the inflated root is not a CardView.
            return new ConfigurationDialogLayoutBinding((CardView) rootView, cam, logoView,
                    progressBar, root);
        }
        // The resource name of the first missing ID becomes part of the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
