/*
 * Binds the send_dialog layout to typed fields. inflate builds the view tree from the layout
 * resource and hands its root to bind. bind looks up each required child by ID and calls the
 * private constructor only once every one is found. The binding keeps no state beyond the view
 * references found when bind ran. The first absent child ends binding with a NullPointerException
 * naming that view.
 */
package com.evtalor.supportsystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.evtalor.supportsystem.R;

public final class SendDialogBinding implements ViewBinding {
    /**
     * This is the same object as dialogMain, because bind passes the root LinearLayout into both
     * constructor slots.
     */
    private final LinearLayout rootView;
    public final View bottomSheetHandle;
    public final LinearLayout dialogMain;
    public final MaterialCardView inputCard;
    public final View line;
    public final TextInputEditText reason;
    public final MaterialButton send;
    public final MaterialButton showDetails;
    public final TextView title;

    private SendDialogBinding(LinearLayout rootView, View bottomSheetHandle, LinearLayout dialogMain,
            MaterialCardView inputCard, View line, TextInputEditText reason, MaterialButton send,
            MaterialButton showDetails, TextView title) {
        this.rootView = rootView;
        this.bottomSheetHandle = bottomSheetHandle;
        this.dialogMain = dialogMain;
        this.inputCard = inputCard;
        this.line = line;
        this.reason = reason;
        this.send = send;
        this.showDetails = showDetails;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root takes no layout params from a container and is not
     * attached anywhere.
     */
    public static SendDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SendDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false and then adding the view by hand still lets parent
        // supply layout params. When attachToParent is true, parent must be non-null or addView
        // throws.
        View root = inflater.inflate(R.layout.send_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SendDialogBinding bind(View rootView) {
        // id always holds the ID of the lookup in progress, so a failed check falls through to the
        // throw with that view's ID. For example, a layout lacking inputCard ends with a message
        // naming inputCard.
        int id = R.id.bottomSheetHandle;
        View bottomSheetHandle = ViewBindings.findChildViewById(rootView, id);
        if (bottomSheetHandle != null) {
            // The root itself serves as dialogMain, so the view passed in must be a LinearLayout
            // or this cast throws ClassCastException.
            LinearLayout dialogMain = (LinearLayout) rootView;
            id = R.id.inputCard;
            MaterialCardView inputCard = ViewBindings.findChildViewById(rootView, id);
            if (inputCard != null) {
                id = R.id.line;
                View line = ViewBindings.findChildViewById(rootView, id);
                if (line != null) {
                    id = R.id.reason;
                    TextInputEditText reason = ViewBindings.findChildViewById(rootView, id);
                    if (reason != null) {
                        id = R.id.send;
                        MaterialButton send = ViewBindings.findChildViewById(rootView, id);
                        if (send != null) {
                            id = R.id.showDetails;
                            MaterialButton showDetails = ViewBindings.findChildViewById(rootView, id);
                            if (showDetails != null) {
                                id = R.id.title;
                                TextView title = ViewBindings.findChildViewById(rootView, id);
                                if (title != null) {
                                    return new SendDialogBinding(dialogMain, bottomSheetHandle, dialogMain, inputCard,
                                            line, reason, send, showDetails, title);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
