/*
 * Binds the activity_help layout: a background image, a ViewPager with its page indicator, and a
 * bottom row holding next and skip text views. inflate builds the tree from the layout resource
 * and passes the root to bind. bind looks up the six children in a fixed order and creates the
 * binding only when all of them exist. The fields are final and set once, so a binding reflects
 * the views present when bind ran.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NImageView;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivityHelpBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final LinearLayout bottomButtonsView;
    public final NImageView helpBackground;
    public final ViewPager helpViewPager;
    public final ViewPagerIndicator helpViewPagerIndicator;
    public final NTextView nextView;
    public final NTextView skipView;

    /**
     * Called only from bind, with the root already cast to RelativeLayout and every child checked
     * for null.
     */
    private ActivityHelpBinding(RelativeLayout rootView, LinearLayout bottomButtonsView, NImageView helpBackground,
            ViewPager helpViewPager, ViewPagerIndicator helpViewPagerIndicator, NTextView nextView,
            NTextView skipView) {
        this.rootView = rootView;
        this.bottomButtonsView = bottomButtonsView;
        this.helpBackground = helpBackground;
        this.helpViewPager = helpViewPager;
        this.helpViewPagerIndicator = helpViewPagerIndicator;
        this.nextView = nextView;
        this.skipView = skipView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityHelpBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityHelpBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The view is never attached during inflation, but parent still shapes the root's layout
        // params. Attachment happens only through addView, so attachToParent true needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_help, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityHelpBinding bind(View rootView) {
        // Sets id before every lookup so the throw at the end names the first view not found. If
        // helpViewPagerIndicator is missing, bottomButtonsView, helpBackground and helpViewPager
        // resolve, id becomes R.id.helpViewPagerIndicator, and nextView and skipView are never
        // looked up.
        int id = R.id.bottomButtonsView;
        LinearLayout bottomButtonsView = ViewBindings.findChildViewById(rootView, id);
        if (bottomButtonsView != null) {
            id = R.id.helpBackground;
            NImageView helpBackground = ViewBindings.findChildViewById(rootView, id);
            if (helpBackground != null) {
                id = R.id.helpViewPager;
                ViewPager helpViewPager = ViewBindings.findChildViewById(rootView, id);
                if (helpViewPager != null) {
                    id = R.id.helpViewPagerIndicator;
                    ViewPagerIndicator helpViewPagerIndicator = ViewBindings.findChildViewById(rootView, id);
                    if (helpViewPagerIndicator != null) {
                        id = R.id.nextView;
                        NTextView nextView = ViewBindings.findChildViewById(rootView, id);
                        if (nextView != null) {
                            id = R.id.skipView;
                            NTextView skipView = ViewBindings.findChildViewById(rootView, id);
                            if (skipView != null) {
                                // The root must be a RelativeLayout, otherwise this cast throws
                                // ClassCastException.
                                return new ActivityHelpBinding((RelativeLayout) rootView, bottomButtonsView,
                                        helpBackground, helpViewPager, helpViewPagerIndicator, nextView, skipView);
                            }
                        }
                    }
                }
            }
        }
        // The message joins a fixed prefix with the resource name of the ID whose lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
