/*
 * Wraps the splash layout's view tree in one object that holds typed references to its
 * RelativeLayout root, an NTextView, an ImageView and a LinearLayout. Both inflate overloads end
 * in bind, and callers that already have the inflated tree can call bind directly. bind resolves
 * each child once by ID and throws a NullPointerException naming the first ID it cannot find. A
 * binding that is returned therefore has every public field set, and the fields never change
 * afterwards.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivitySplashBinding implements ViewBinding {
    /**
     * Backs getRoot; the same RelativeLayout instance is also exposed through the public root
     * field.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final NTextView appNameView;

    @NonNull
    public final ImageView logoView;

    @NonNull
    public final LinearLayout productByView;

    /**
     * Holds the same object as rootView, since bind passes the cast root for both arguments.
     */
    @NonNull
    public final RelativeLayout root;

    private ActivitySplashBinding(@NonNull RelativeLayout rootView,
                                  @NonNull NTextView appNameView,
                                  @NonNull ImageView logoView,
                                  @NonNull LinearLayout productByView,
                                  @NonNull RelativeLayout root) {
        this.rootView = rootView;
        this.appNameView = appNameView;
        this.logoView = logoView;
        this.productByView = productByView;
        this.root = root;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToParent false inflates the layout standalone, with no parent
        // to supply layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // Passing false keeps the inflater returning the layout's own root instead of parent; a
        // non-null parent still supplies the root's layout params.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            // The caller must pass a non-null parent whenever attachToParent is true, or this call
            // throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // A failed lookup sets id and breaks out of this labeled block, skipping the return and
        // reaching the throw. Lookups run in field order, so only the first missing ID is
        // reported.
        missingId: {
            NTextView appNameView = ViewBindings.findChildViewById(rootView, R.id.appNameView);
            if (appNameView == null) {
                id = R.id.appNameView;
                break missingId;
            }

            ImageView logoView = ViewBindings.findChildViewById(rootView, R.id.logoView);
            if (logoView == null) {
                id = R.id.logoView;
                break missingId;
            }

            LinearLayout productByView = ViewBindings.findChildViewById(rootView, R.id.productByView);
            if (productByView == null) {
                id = R.id.productByView;
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a RelativeLayout, before any
            // binding is built.
            RelativeLayout root = (RelativeLayout) rootView;

            return new ActivitySplashBinding((RelativeLayout) rootView, appNameView, logoView,
                    productByView, root);
        }
        // getResourceName turns the numeric ID into its full resource name so the message is
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
