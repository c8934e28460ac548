/*
 * Binds the terms layout, a LinearLayout root with two TextViews found by the snake_case IDs
 * privacy_policy and terms_of_use. The inflate overloads build the tree and call bind. bind
 * returns a binding with both views set, or throws a NullPointerException naming the first missing
 * ID.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;

public final class TermsConditionsLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Camel-case field for the view with ID privacy_policy; termsOfUse likewise maps to
     * terms_of_use.
     */
    @NonNull
    public final TextView privacyPolicy;

    @NonNull
    public final TextView termsOfUse;

    private TermsConditionsLayoutBinding(@NonNull LinearLayout rootView,
                                         @NonNull TextView privacyPolicy,
                                         @NonNull TextView termsOfUse) {
        this.rootView = rootView;
        this.privacyPolicy = privacyPolicy;
        this.termsOfUse = termsOfUse;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TermsConditionsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TermsConditionsLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // attachToRoot false keeps the return value as the layout's own root; attaching is a
        // separate step below.
        View root = inflater.inflate(R.layout.terms_conditions_layout, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TermsConditionsLayoutBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // Each failed lookup breaks to the throw after this block; privacy_policy is checked
        // first, so it is reported if both are absent.
        missingId: {
            TextView privacyPolicy = ViewBindings.findChildViewById(rootView, R.id.privacy_policy);
            if (privacyPolicy == null) {
                id = R.id.privacy_policy;
                break missingId;
            }

            TextView termsOfUse = ViewBindings.findChildViewById(rootView, R.id.terms_of_use);
            if (termsOfUse == null) {
                id = R.id.terms_of_use;
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new TermsConditionsLayoutBinding((LinearLayout) rootView, privacyPolicy,
                    termsOfUse);
        }
        // Builds the message from the full resource name of the missing ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
