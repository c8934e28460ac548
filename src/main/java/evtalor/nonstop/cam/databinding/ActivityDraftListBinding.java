/*
 * Binds the activity_draft_list layout, giving typed access to an empty-state text view, a
 * progress bar and a RecyclerView. inflate builds the tree and defers to bind. bind checks each
 * required view in a fixed order and throws a NullPointerException naming the first one it cannot
 * find.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivityDraftListBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final NTextView emptyView;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;

    private ActivityDraftListBinding(ConstraintLayout rootView, NTextView emptyView, ProgressBar progressBar,
            RecyclerView recyclerView) {
        this.rootView = rootView;
        this.emptyView = emptyView;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityDraftListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDraftListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached, and attachment, if requested, happens through
        // parent.addView.
        View root = inflater.inflate(R.layout.activity_draft_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDraftListBinding bind(View rootView) {
        // Each lookup sets id first, so the error path after the nested checks reports the view
        // that was missing. With only recyclerView absent, id still equals R.id.recyclerView at
        // the throw.
        int id = R.id.emptyView;
        NTextView emptyView = ViewBindings.findChildViewById(rootView, id);
        if (emptyView != null) {
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar != null) {
                id = R.id.recyclerView;
                RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    // Casts the root to ConstraintLayout, so bind must be given a view of that
                    // type.
                    return new ActivityDraftListBinding((ConstraintLayout) rootView, emptyView, progressBar,
                            recyclerView);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
