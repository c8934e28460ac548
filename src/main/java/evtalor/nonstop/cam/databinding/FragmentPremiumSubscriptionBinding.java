/*
 * Binds the premium subscription screen: a FrameLayout root with 18 child views, mostly TextViews,
 * plus an ImageView, a ProgressBar, a LinearLayout and a nested FrameLayout. Both inflate
 * overloads produce the tree and pass it to bind. bind resolves all 18 children by ID in a fixed
 * order and hands them to the private constructor. If any lookup fails, bind throws a
 * NullPointerException that names the first missing ID. Callers therefore get either a binding
 * whose public fields are all non-null, or an exception.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;

public final class FragmentPremiumSubscriptionBinding implements ViewBinding {
    /**
     * Backs getRoot. It is the one field kept private, and the one view not found by ID, since it
     * is the inflated root itself.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Numbered fields such as adRemoval1 and adRemoval2 are separate views with separate IDs, and
     * each is resolved and checked independently.
     */
    @NonNull
    public final TextView adRemoval1;

    @NonNull
    public final TextView adRemoval2;

    @NonNull
    public final TextView closeButton;

    @NonNull
    public final ImageView crownIcon;

    @NonNull
    public final TextView frameRate1;

    @NonNull
    public final TextView frameRate2;

    @NonNull
    public final TextView hdRecording1;

    @NonNull
    public final TextView hdRecording2;

    /**
     * Declared as ProgressBar, so the view with ID loadingIndicator must be a ProgressBar or
     * subclass, or bind throws ClassCastException on assignment.
     */
    @NonNull
    public final ProgressBar loadingIndicator;

    @NonNull
    public final TextView monthlyPremium;

    @NonNull
    public final TextView perMonth;

    @NonNull
    public final TextView priceText;

    /**
     * An ordinary TextView found by ID restoreButtonCallBack; the binding attaches no listener to
     * it.
     */
    @NonNull
    public final TextView restoreButtonCallBack;

    @NonNull
    public final TextView subscriptionDescription;

    @NonNull
    public final TextView subscriptionTitle;

    /**
     * A LinearLayout found by ID inside the tree, separate from termsViewFrag.
     */
    @NonNull
    public final LinearLayout termsView;

    /**
     * A FrameLayout found by ID inside the tree; it is not the FrameLayout root held in rootView.
     */
    @NonNull
    public final FrameLayout termsViewFrag;

    @NonNull
    public final TextView upgradeButton;

    /**
     * Takes the root and the 18 children in the same order as the fields, and stores them
     * unchecked because bind is the only caller and passes only successful lookups.
     */
    private FragmentPremiumSubscriptionBinding(@NonNull FrameLayout rootView,
                                               @NonNull TextView adRemoval1,
                                               @NonNull TextView adRemoval2,
                                               @NonNull TextView closeButton,
                                               @NonNull ImageView crownIcon,
                                               @NonNull TextView frameRate1,
                                               @NonNull TextView frameRate2,
                                               @NonNull TextView hdRecording1,
                                               @NonNull TextView hdRecording2,
                                               @NonNull ProgressBar loadingIndicator,
                                               @NonNull TextView monthlyPremium,
                                               @NonNull TextView perMonth,
                                               @NonNull TextView priceText,
                                               @NonNull TextView restoreButtonCallBack,
                                               @NonNull TextView subscriptionDescription,
                                               @NonNull TextView subscriptionTitle,
                                               @NonNull LinearLayout termsView,
                                               @NonNull FrameLayout termsViewFrag,
                                               @NonNull TextView upgradeButton) {
        this.rootView = rootView;
        this.adRemoval1 = adRemoval1;
        this.adRemoval2 = adRemoval2;
        this.closeButton = closeButton;
        this.crownIcon = crownIcon;
        this.frameRate1 = frameRate1;
        this.frameRate2 = frameRate2;
        this.hdRecording1 = hdRecording1;
        this.hdRecording2 = hdRecording2;
        this.loadingIndicator = loadingIndicator;
        this.monthlyPremium = monthlyPremium;
        this.perMonth = perMonth;
        this.priceText = priceText;
        this.restoreButtonCallBack = restoreButtonCallBack;
        this.subscriptionDescription = subscriptionDescription;
        this.subscriptionTitle = subscriptionTitle;
        this.termsView = termsView;
        this.termsViewFrag = termsViewFrag;
        this.upgradeButton = upgradeButton;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPremiumSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means no parent layout params and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPremiumSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup parent,
                                                             boolean attachToParent) {
        // attachToRoot is false so the returned view is this layout's FrameLayout root, which bind
        // requires, rather than parent.
        View root = inflater.inflate(R.layout.fragment_premium_subscription, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true; parent must then be non-null, or addView
            // throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPremiumSubscriptionBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // The 18 lookups run in field order. The first failure records its ID and breaks out of
        // this labeled block, skipping the return and reaching the throw. For example, if
        // closeButton and priceText are both absent, the message names only closeButton.
        missingId: {
            // findChildViewById is generic, so each assignment casts to the declared type. A view
            // with ID adRemoval1 that is not a TextView throws ClassCastException here, not
            // NullPointerException.
            TextView adRemoval1 = ViewBindings.findChildViewById(rootView, R.id.adRemoval1);
            if (adRemoval1 == null) {
                id = R.id.adRemoval1;
                break missingId;
            }

            TextView adRemoval2 = ViewBindings.findChildViewById(rootView, R.id.adRemoval2);
            if (adRemoval2 == null) {
                id = R.id.adRemoval2;
                break missingId;
            }

            TextView closeButton = ViewBindings.findChildViewById(rootView, R.id.closeButton);
            if (closeButton == null) {
                id = R.id.closeButton;
                break missingId;
            }

            // The only ImageView lookup; its type, like every other, is enforced by the
            // assignment.
            ImageView crownIcon = ViewBindings.findChildViewById(rootView, R.id.crownIcon);
            if (crownIcon == null) {
                id = R.id.crownIcon;
                break missingId;
            }

            TextView frameRate1 = ViewBindings.findChildViewById(rootView, R.id.frameRate1);
            if (frameRate1 == null) {
                id = R.id.frameRate1;
                break missingId;
            }

            TextView frameRate2 = ViewBindings.findChildViewById(rootView, R.id.frameRate2);
            if (frameRate2 == null) {
                id = R.id.frameRate2;
                break missingId;
            }

            TextView hdRecording1 = ViewBindings.findChildViewById(rootView, R.id.hdRecording1);
            if (hdRecording1 == null) {
                id = R.id.hdRecording1;
                break missingId;
            }

            TextView hdRecording2 = ViewBindings.findChildViewById(rootView, R.id.hdRecording2);
            if (hdRecording2 == null) {
                id = R.id.hdRecording2;
                break missingId;
            }

            ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, R.id.loadingIndicator);
            if (loadingIndicator == null) {
                id = R.id.loadingIndicator;
                break missingId;
            }

            TextView monthlyPremium = ViewBindings.findChildViewById(rootView, R.id.monthlyPremium);
            if (monthlyPremium == null) {
                id = R.id.monthlyPremium;
                break missingId;
            }

            TextView perMonth = ViewBindings.findChildViewById(rootView, R.id.perMonth);
            if (perMonth == null) {
                id = R.id.perMonth;
                break missingId;
            }

            TextView priceText = ViewBindings.findChildViewById(rootView, R.id.priceText);
            if (priceText == null) {
                id = R.id.priceText;
                break missingId;
            }

            // Resolved like the other TextViews; a null here stops binding before the remaining
            // five lookups run.
            TextView restoreButtonCallBack = ViewBindings.findChildViewById(rootView, R.id.restoreButtonCallBack);
            if (restoreButtonCallBack == null) {
                id = R.id.restoreButtonCallBack;
                break missingId;
            }

            TextView subscriptionDescription = ViewBindings.findChildViewById(rootView, R.id.subscriptionDescription);
            if (subscriptionDescription == null) {
                id = R.id.subscriptionDescription;
                break missingId;
            }

            TextView subscriptionTitle = ViewBindings.findChildViewById(rootView, R.id.subscriptionTitle);
            if (subscriptionTitle == null) {
                id = R.id.subscriptionTitle;
                break missingId;
            }

            LinearLayout termsView = ViewBindings.findChildViewById(rootView, R.id.termsView);
            if (termsView == null) {
                id = R.id.termsView;
                break missingId;
            }

            // Nested FrameLayout lookup; it is matched by ID among the root's descendants, not
            // against the root.
            FrameLayout termsViewFrag = ViewBindings.findChildViewById(rootView, R.id.termsViewFrag);
            if (termsViewFrag == null) {
                id = R.id.termsViewFrag;
                break missingId;
            }

            // The last lookup; reaching the return below means all 18 children were found.
            TextView upgradeButton = ViewBindings.findChildViewById(rootView, R.id.upgradeButton);
            if (upgradeButton == null) {
                id = R.id.upgradeButton;
                break missingId;
            }

            // The root cast throws ClassCastException if it is not a FrameLayout. Arguments follow
            // the constructor's parameter order exactly, so reordering either side would swap
            // same-typed TextViews silently.
            return new FragmentPremiumSubscriptionBinding((FrameLayout) rootView, adRemoval1,
                    adRemoval2, closeButton, crownIcon, frameRate1, frameRate2, hdRecording1,
                    hdRecording2, loadingIndicator, monthlyPremium, perMonth, priceText,
                    restoreButtonCallBack, subscriptionDescription, subscriptionTitle, termsView,
                    termsViewFrag, upgradeButton);
        }
        // Turns the recorded numeric ID into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
