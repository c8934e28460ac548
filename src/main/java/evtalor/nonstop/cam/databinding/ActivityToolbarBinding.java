/*
 * Binds the toolbar layout: a LinearLayout root holding a RelativeLayout toolbar, two LinearLayout
 * button containers and two NTextViews. inflate builds the tree detached, optionally adds it to a
 * parent, then passes it to bind. bind looks each child up by ID and either returns a fully
 * populated binding or throws a NullPointerException naming the first ID it could not find. Every
 * view field is final and non-null once construction succeeds.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivityToolbarBinding implements ViewBinding {
    /**
     * Backs getRoot. The trailing underscore keeps it apart from the public rootView field, which
     * refers to the same LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView_;

    @NonNull
    public final LinearLayout endButtonsContainer;

    @NonNull
    public final NTextView rightMostTextView;

    /**
     * Same instance as rootView_, exposed publicly under the layout's root name.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final LinearLayout startButtonsContainer;

    @NonNull
    public final NTextView titleView;

    @NonNull
    public final RelativeLayout toolbarView;

    /**
     * Only bind calls this, and only after every lookup succeeded, so the arguments are stored
     * without checks.
     */
    private ActivityToolbarBinding(@NonNull LinearLayout rootView_,
                                   @NonNull LinearLayout endButtonsContainer,
                                   @NonNull NTextView rightMostTextView,
                                   @NonNull LinearLayout rootView,
                                   @NonNull LinearLayout startButtonsContainer,
                                   @NonNull NTextView titleView,
                                   @NonNull RelativeLayout toolbarView) {
        this.rootView_ = rootView_;
        this.endButtonsContainer = endButtonsContainer;
        this.rightMostTextView = rightMostTextView;
        this.rootView = rootView;
        this.startButtonsContainer = startButtonsContainer;
        this.titleView = titleView;
        this.toolbarView = toolbarView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView_;
    }

    @NonNull
    public static ActivityToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no parent-derived layout params and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityToolbarBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the layout root rather than
        // parent, which is what bind needs.
        View root = inflater.inflate(R.layout.activity_toolbar, parent, false);
        // A true flag requires a non-null parent, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityToolbarBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // A failed lookup records its ID and breaks past the return to the throw. For example, if
        // titleView and toolbarView are both absent, only titleView is named, because it is
        // checked first.
        missingId: {
            LinearLayout endButtonsContainer = ViewBindings.findChildViewById(rootView, R.id.endButtonsContainer);
            if (endButtonsContainer == null) {
                id = R.id.endButtonsContainer;
                break missingId;
            }

            NTextView rightMostTextView = ViewBindings.findChildViewById(rootView, R.id.rightMostTextView);
            if (rightMostTextView == null) {
                id = R.id.rightMostTextView;
                break missingId;
            }

            // This cast runs between lookups, so a root of the wrong type throws
            // ClassCastException before startButtonsContainer, titleView and toolbarView are
            // checked.
            LinearLayout rootView_ = (LinearLayout) rootView;

            LinearLayout startButtonsContainer = ViewBindings.findChildViewById(rootView, R.id.startButtonsContainer);
            if (startButtonsContainer == null) {
                id = R.id.startButtonsContainer;
                break missingId;
            }

            NTextView titleView = ViewBindings.findChildViewById(rootView, R.id.titleView);
            if (titleView == null) {
                id = R.id.titleView;
                break missingId;
            }

            RelativeLayout toolbarView = ViewBindings.findChildViewById(rootView, R.id.toolbarView);
            if (toolbarView == null) {
                id = R.id.toolbarView;
                break missingId;
            }

            // The first argument and rootView_ are the same cast root; they fill the private
            // getRoot field and the public rootView field.
            return new ActivityToolbarBinding((LinearLayout) rootView, endButtonsContainer,
                    rightMostTextView, rootView_, startButtonsContainer, titleView, toolbarView);
        }
        // Resolves the numeric ID to its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
