/*
 * Binds the activity_export layout, exposing as public fields the name text, the video preview
 * with its play/pause image, the save-to-library text, and the share rows with their icons.
 * inflate turns the layout resource into views and passes the root to bind. bind resolves thirteen
 * child IDs one at a time in a fixed order. Only when all thirteen are present does it cast the
 * root to LinearLayout and call the private constructor. The first absent view ends binding with a
 * NullPointerException carrying its resource name.
 */
package evtalor.nonstop.cam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import evtalor.nonstop.cam.R;
import evtalor.nonstop.cam.ui.views.NImageView;
import evtalor.nonstop.cam.ui.views.NTextView;

public final class ActivityExportBinding implements ViewBinding {
    /**
     * The top-level LinearLayout of the inflated tree, returned by getRoot. It is set from the
     * view handed to bind.
     */
    private final LinearLayout rootView;
    public final NTextView editNameView;
    public final LinearLayout facebookShare;
    public final LinearLayout instagramShare;
    public final NImageView ivFB;
    public final NImageView ivInstaGram;
    public final NImageView ivSend;
    public final NImageView ivYoutube;
    public final NImageView playPauseView;
    public final LinearLayout shareAll;
    public final LinearLayout shareToContainer;
    public final NTextView textSaveToLibrary;
    public final NImageView videoPreviewView;
    public final LinearLayout youtubeShare;

    /**
     * Private so that instances come only from bind, after every child has been checked non-null.
     */
    private ActivityExportBinding(LinearLayout rootView, NTextView editNameView, LinearLayout facebookShare,
            LinearLayout instagramShare, NImageView ivFB, NImageView ivInstaGram, NImageView ivSend,
            NImageView ivYoutube, NImageView playPauseView, LinearLayout shareAll, LinearLayout shareToContainer,
            NTextView textSaveToLibrary, NImageView videoPreviewView, LinearLayout youtubeShare) {
        this.rootView = rootView;
        this.editNameView = editNameView;
        this.facebookShare = facebookShare;
        this.instagramShare = instagramShare;
        this.ivFB = ivFB;
        this.ivInstaGram = ivInstaGram;
        this.ivSend = ivSend;
        this.ivYoutube = ivYoutube;
        this.playPauseView = playPauseView;
        this.shareAll = shareAll;
        this.shareToContainer = shareToContainer;
        this.textSaveToLibrary = textSaveToLibrary;
        this.videoPreviewView = videoPreviewView;
        this.youtubeShare = youtubeShare;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form for callers with no container: no layout params are taken from a parent and
     * nothing is attached.
     */
    public static ActivityExportBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityExportBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false even when attachToParent is true, then attaches with
        // addView. A true flag with a null parent throws NullPointerException there.
        View root = inflater.inflate(R.layout.activity_export, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityExportBinding bind(View rootView) {
        // The lookups form a chain of nested null checks, and any null skips every later lookup
        // and drops to the throw below with id still set to that view's ID. For example, if
        // shareAll is missing, editNameView through playPauseView are found, id becomes
        // R.id.shareAll, and the exception names shareAll.
        int id = R.id.editNameView;
        NTextView editNameView = ViewBindings.findChildViewById(rootView, id);
        if (editNameView != null) {
            id = R.id.facebookShare;
            LinearLayout facebookShare = ViewBindings.findChildViewById(rootView, id);
            if (facebookShare != null) {
                id = R.id.instagramShare;
                LinearLayout instagramShare = ViewBindings.findChildViewById(rootView, id);
                if (instagramShare != null) {
                    id = R.id.ivFB;
                    NImageView ivFB = ViewBindings.findChildViewById(rootView, id);
                    if (ivFB != null) {
                        id = R.id.ivInstaGram;
                        NImageView ivInstaGram = ViewBindings.findChildViewById(rootView, id);
                        if (ivInstaGram != null) {
                            id = R.id.ivSend;
                            NImageView ivSend = ViewBindings.findChildViewById(rootView, id);
                            if (ivSend != null) {
                                id = R.id.ivYoutube;
                                NImageView ivYoutube = ViewBindings.findChildViewById(rootView, id);
                                if (ivYoutube != null) {
                                    id = R.id.playPauseView;
                                    NImageView playPauseView = ViewBindings.findChildViewById(rootView, id);
                                    if (playPauseView != null) {
                                        id = R.id.shareAll;
                                        LinearLayout shareAll = ViewBindings.findChildViewById(rootView, id);
                                        if (shareAll != null) {
                                            id = R.id.shareToContainer;
                                            LinearLayout shareToContainer = ViewBindings.findChildViewById(rootView, id);
                                            if (shareToContainer != null) {
                                                id = R.id.textSaveToLibrary;
                                                NTextView textSaveToLibrary = ViewBindings.findChildViewById(rootView, id);
                                                if (textSaveToLibrary != null) {
                                                    id = R.id.videoPreviewView;
                                                    NImageView videoPreviewView = ViewBindings.findChildViewById(rootView, id);
                                                    if (videoPreviewView != null) {
                                                        id = R.id.youtubeShare;
                                                        LinearLayout youtubeShare = ViewBindings.findChildViewById(rootView, id);
                                                        if (youtubeShare != null) {
                                                            // This cast requires the root passed to bind to be a
                                                            // LinearLayout. Any other root type throws
                                                            // ClassCastException here rather than the
                                                            // missing-view error.
                                                            return new ActivityExportBinding((LinearLayout) rootView,
                                                                    editNameView, facebookShare, instagramShare, ivFB,
                                                                    ivInstaGram, ivSend, ivYoutube, playPauseView,
                                                                    shareAll, shareToContainer, textSaveToLibrary,
                                                                    videoPreviewView, youtubeShare);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName gives the
        // package:type/entry form of that ID for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
