/*
 * Binds a video quality list item whose LinearLayout root must contain a TextView with ID
 * qualityTextView. The inflate overloads produce the view and pass it to bind. bind returns a
 * binding with that TextView set, or throws a NullPointerException naming the ID when the TextView
 * is absent.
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

public final class VideoQualityItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView qualityTextView;

    private VideoQualityItemBinding(@NonNull LinearLayout rootView,
                                    @NonNull TextView qualityTextView) {
        this.rootView = rootView;
        this.qualityTextView = qualityTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VideoQualityItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static VideoQualityItemBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Inflates without attaching so the call returns the item root instead of parent; a given
        // parent still provides layout params.
        View root = inflater.inflate(R.layout.video_quality_item, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static VideoQualityItemBinding bind(@NonNull View rootView) {
        // On a missing view, id holds its ID for the error message.
        int id;
        // On a failed lookup, break skips the return and reaches the throw.
        missingId: {
            TextView qualityTextView = ViewBindings.findChildViewById(rootView, R.id.qualityTextView);
            if (qualityTextView == null) {
                id = R.id.qualityTextView;
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new VideoQualityItemBinding((LinearLayout) rootView, qualityTextView);
        }
        // The resource name of the missing ID is embedded in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
