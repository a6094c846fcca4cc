/*
 * Fills the player's first pager page with either the caller's photo or an ad overlay. onCreate
 * takes the photo from the host activity and picks the layout. onCreateView then shows the photo,
 * falling back to a themed default icon, or builds the overlay and hides it. onDestroy shows the
 * overlay again.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;

public class ContactPhotoFragment extends Fragment {
    private Bitmap photo = null;
    private int layoutRes = 0;
    private Overlay adController = null;

    /**
     * True when pro features are on or SettingsUtil.isSdkAtLeast14() is false; the overlay branch
     * in onCreateView tests the exact negation, so a view gets one or the other.
     */
    private boolean showContactPhoto() {
        return AppConfig.proFeaturesEnabled || !SettingsUtil.isSdkAtLeast14();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ContactPhotoProvider, or this cast throws
        // ClassCastException.
        ContactPhotoProvider contactPhotoProvider = (ContactPhotoProvider) getActivity();
        photo = contactPhotoProvider.getContactPhoto();
        if (showContactPhoto()) {
            layoutRes = R.layout.player_contact_photo;
        } else {
            layoutRes = R.layout.player_native_ads;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layoutRes, container, false);

        if (showContactPhoto()) {

            ImageView contactPicture = (ImageView) root.findViewById(R.id.imageViewPlayer);

            if (layoutRes == R.layout.player_contact_photo) {

                if (photo != null) {
                    contactPicture.setImageBitmap(photo);
                } else {
                    // With no photo, the theme's contactBigIcon attribute is read;
                    // getResourceId(0, 0) yields 0 when the theme does not set it.
                    TypedArray attrs = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.contactBigIcon});
                    if (attrs != null) {
                        contactPicture.setImageResource(attrs.getResourceId(0, 0));
                        attrs.recycle();
                    }
                }
            }

        }

        if (!AppConfig.proFeaturesEnabled && SettingsUtil.isSdkAtLeast14()) {
            // The overlay is bound to this page's root view and hidden at once; the same
            // controller is shown again in onDestroy.
            adController = OverlayFactory.createForActivity(getActivity(), (ViewGroup) root);
            adController.hide();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        if (adController != null) adController.show();
        super.onDestroy();
    }

}
