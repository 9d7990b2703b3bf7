/*
 * Shows the signed-in user's profile screen. onCreateView inflates the layout, binds the name,
 * image and action views, and wires four of them to one shared click listener. The user's first
 * and last name come from the application's user info, set in onActivityCreated and again on every
 * onResume. Clicks, matched by view id, either turn help hints on or open the change-password,
 * edit-profile or walkthrough screen. An image download manager is built with a callback that
 * places a downloaded bitmap, blurred and plain, into the two image views.
 */
package com.evveren.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.evveren.ChangePasswordActivity;
import com.evveren.EditProfileActivity;
import com.evveren.IntroductionActivity;
import com.evveren.R;
import com.evveren.facebook.ImageDownloadManager;
import com.evveren.facebook.onCompleteDownloadingImageListner;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.util.IntentUtils;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

public class UserProfileFragment extends ParentFragment {
    View view;
    CapsuleTextView txtUserName, txtChangePassword, txtWalkThro, txtAbout, txtEnableTuto;
    ImageView imageView, userImage;
    FontIcon fontIconEdit;
    ImageDownloadManager imageDownloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_profile, null);
        txtUserName = (CapsuleTextView) view.findViewById(R.id.txtUserName);
        txtChangePassword = (CapsuleTextView) view.findViewById(R.id.txtChangePassword);
        txtAbout = (CapsuleTextView) view.findViewById(R.id.txtAboutApp);
        imageView = (ImageView) view.findViewById(R.id.profileImage);
        userImage = (ImageView) view.findViewById(R.id.userImage);
        txtEnableTuto = (CapsuleTextView) view.findViewById(R.id.txtEnableTuto);
        // One listener instance serves all four clickable views and tells them apart by id, so
        // each view bound here needs a matching case in onClick.
        txtEnableTuto.setOnClickListener(onClickListener);
        txtChangePassword.setOnClickListener(onClickListener);
        fontIconEdit = (FontIcon) view.findViewById(R.id.fontIconEdit);
        fontIconEdit.setOnClickListener(onClickListener);
        txtWalkThro = (CapsuleTextView) view.findViewById(R.id.txtWalkThro);
        txtWalkThro.setOnClickListener(onClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name is read again on each resume, so a name changed while another screen such as
        // edit-profile was in front shows when the user returns. The framework calls onCreateView
        // first, so txtUserName is already bound here.
        CapsuleUserInfo capsuleUserInfo = mCapsuleApplication.getUserInfo();
        txtUserName.setText(capsuleUserInfo.firstName + " " + capsuleUserInfo.lastName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback field below is set when the fragment is constructed, so it is non-null by
        // the time it is passed here.
        imageDownloadManager = new ImageDownloadManager(getActivity(), onCompleteDownloadingImageListner);
        CapsuleUserInfo capsuleUserInfo = mCapsuleApplication.getUserInfo();
        txtUserName.setText(capsuleUserInfo.firstName + " " + capsuleUserInfo.lastName);
    }


    onCompleteDownloadingImageListner onCompleteDownloadingImageListner = new onCompleteDownloadingImageListner() {
        @Override
        public void onCompleteFetchingBitmap(Bitmap bitmapMain) {
            // The background view gets a blurred copy made by ParseUtility, while the avatar view
            // shows the bitmap unchanged.
            imageView.setImageBitmap(ParseUtility.getBlurDrawable(bitmapMain));
            userImage.setImageBitmap(bitmapMain);

        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.txtEnableTuto:
                    // Turns help hints back on through the application object and confirms with a
                    // short toast; no screen is opened.
                    mCapsuleApplication.enableHelp();
                    Toast.makeText(getActivity(), "Help view enabled",
                            Toast.LENGTH_SHORT).show();
                    break;
                case R.id.txtChangePassword:
                    // Each action screen is started through IntentUtils with a plain intent that
                    // carries no extras.
                    Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                    IntentUtils.startPreviewActivity(getActivity(), intent);
                    break;
                case R.id.fontIconEdit:
                    Intent editIntent = new Intent(getActivity(), EditProfileActivity.class);
                    IntentUtils.startPreviewActivity(getActivity(), editIntent);
                    break;
                case R.id.txtWalkThro:
                    Intent walkThroughIntent = new Intent(getActivity(), IntroductionActivity.class);
                    IntentUtils.startPreviewActivity(getActivity(), walkThroughIntent);
                    break;

            }
        }
    };

}
