/*
 * Binds a quality list item: a LinearLayout root with an ImageView, a plain divider View, a
 * TextView and a RadioButton. Both inflate overloads delegate to bind, which finds the four
 * children by ID in field order. bind returns a populated binding, or throws a
 * NullPointerException naming the first child it could not find.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;

public final class ItemQualityBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView crownIcon;

    /**
     * Typed as plain View, so any kind of view with ID dividerView satisfies the lookup.
     */
    @NonNull
    public final View dividerView;

    @NonNull
    public final TextView qualityName;

    /**
     * Declared as RadioButton, so the view with ID selectedCheckRadio must be a RadioButton or
     * subclass, or the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final RadioButton selectedCheckRadio;

    private ItemQualityBinding(@NonNull LinearLayout rootView,
                               @NonNull ImageView crownIcon,
                               @NonNull View dividerView,
                               @NonNull TextView qualityName,
                               @NonNull RadioButton selectedCheckRadio) {
        this.rootView = rootView;
        this.crownIcon = crownIcon;
        this.dividerView = dividerView;
        this.qualityName = qualityName;
        this.selectedCheckRadio = selectedCheckRadio;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemQualityBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the item's root gets no parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemQualityBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // attachToRoot is false so the returned view is the item's LinearLayout root; a non-null
        // parent still supplies its layout params.
        View root = inflater.inflate(R.layout.item_quality, parent, false);
        if (attachToParent) {
            // Only reached on a true flag; a null parent here throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemQualityBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // A failed lookup sets id and jumps past the return to the throw; with crownIcon and
        // qualityName both absent, only crownIcon is named, because it is checked first.
        missingId: {
            ImageView crownIcon = ViewBindings.findChildViewById(rootView, R.id.crownIcon);
            if (crownIcon == null) {
                id = R.id.crownIcon;
                break missingId;
            }

            View dividerView = ViewBindings.findChildViewById(rootView, R.id.dividerView);
            if (dividerView == null) {
                id = R.id.dividerView;
                break missingId;
            }

            TextView qualityName = ViewBindings.findChildViewById(rootView, R.id.qualityName);
            if (qualityName == null) {
                id = R.id.qualityName;
                break missingId;
            }

            RadioButton selectedCheckRadio = ViewBindings.findChildViewById(rootView, R.id.selectedCheckRadio);
            if (selectedCheckRadio == null) {
                id = R.id.selectedCheckRadio;
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new ItemQualityBinding((LinearLayout) rootView, crownIcon, dividerView,
                    qualityName, selectedCheckRadio);
        }
        // The numeric ID is converted to its resource name for the error text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
