/*
 * Binds the activity_configuration layout. inflate creates the view tree and passes its root to
 * bind, which finds the camera preview, logo, progress bar and an inner RelativeLayout by ID
 * before building the binding. The lookups run one after another and stop at the first absent
 * view, which is reported by resource name in a NullPointerException.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;

public final class ActivityConfigurationBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final PreviewView camPreview;
    public final ImageView logoView;
    public final ProgressBar progressBar;
    /**
     * This refers to the child whose ID is root, not to the binding's root view, which getRoot
     * returns.
     */
    public final RelativeLayout root;

    private ActivityConfigurationBinding(ConstraintLayout rootView, PreviewView camPreview, ImageView logoView,
            ProgressBar progressBar, RelativeLayout root) {
        this.rootView = rootView;
        this.camPreview = camPreview;
        this.logoView = logoView;
        this.progressBar = progressBar;
        this.root = root;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityConfigurationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityConfigurationBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the inflater from attaching the view itself. addView below attaches
        // it only when asked, and then parent must not be null.
        View root = inflater.inflate(R.layout.activity_configuration, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityConfigurationBinding bind(View rootView) {
        int id = R.id.camPreview;
        PreviewView camPreview = ViewBindings.findChildViewById(rootView, id);
        if (camPreview != null) {
            id = R.id.logoView;
            ImageView logoView = ViewBindings.findChildViewById(rootView, id);
            if (logoView != null) {
                id = R.id.progressBar;
                ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                if (progressBar != null) {
                    id = R.id.root;
                    RelativeLayout root = ViewBindings.findChildViewById(rootView, id);
                    if (root != null) {
                        // The root must be a ConstraintLayout, and this cast happens only after
                        // all four children are found.
                        return new ActivityConfigurationBinding((ConstraintLayout) rootView, camPreview, logoView,
                                progressBar, root);
                    }
                }
            }
        }
        // getResourceName turns the failed ID into a package:type/entry string. For example, it
        // ends in id/logoView when the logo view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
