/*
 * Shows one photo full screen as a zoomable image at the top of a ListView, with a comment-entry
 * header under it and the photo's comments as the list rows. onActivityCreated reads the
 * RecentPhotos argument, builds both headers (getHeader also builds the overflow menu through
 * initPopUpView), binds CommentAdapter to commentList and loads the first comment page; scrolling
 * to the end fetches more pages using commentNextPageToken. Deleting the photo, liking, commenting
 * and deleting comments each queue a Volley JsonObjectRequest with the application's access token
 * as the Authorization header and no retries. Saving, setting as wallpaper and posting to Facebook
 * read the bitmap from the loaded TransitionDrawable, and a Facebook post can wait in
 * pendingAction until a publish login succeeds.
 */
package com.evveren.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.ImageViewActivity;
import com.evveren.PhotoInformationActivity;
import com.evveren.R;
import com.evveren.SendToActivity;
import com.evveren.adapter.CommentAdapter;
import com.evveren.app.CapsuleApplication;
import com.evveren.cache.ImageLoader;
import com.evveren.cache.onCompleteImageLoading;
import com.evveren.dialogs.EditCaptionDialog;
import com.evveren.model.Comment;
import com.evveren.model.DataHolder;
import com.evveren.model.RecentPhotos;
import com.evveren.util.IntentUtils;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZoomViewFragment extends Fragment implements
        ImageViewTouch.OnImageViewTouchSingleTapListener {

    private String imageUrl = "???";
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Facebook action waiting to run. performPublish stores it, and handlePendingAction reads it
     * and resets it to NONE before acting, so a stored action runs once per successful path.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Set once in onActivityCreated from ShareDialog.canShow. It decides whether performPublish
     * may go ahead without an access token and whether postPhoto uses the share dialog or
     * ShareApi.
     */
    private boolean canPresentShareDialogWithPhotos;

    /**
     * The photo on screen, read from the "recent" argument and replaced from the "im" saved state.
     * The like and comment handlers change its counters and isLiked in place, so later reads see
     * the local values.
     */
    RecentPhotos recentPhotos;
    ImageViewTouch imageView;
    /**
     * Set in onAttach from getActivity and used for toasts, dialogs, the image loader and system
     * services.
     */
    private Context context;
    ActionBar mActionBar;
    LayoutInflater mLayoutInflater;
    ProgressDialog progressDialog;
    View popUpView;
    PopupWindow mpopup;
    Dialog customDialog;
    /**
     * Parent passed to onCreateView; initPopUpView inflates the menu layout against it with
     * attachToRoot false, so it only supplies layout parameters.
     */
    ViewGroup contaier;
    int screenHeight;
    ListView listviewWithImage;

    CommentAdapter commentAdapter;
    LinearLayout layoutComment, layoutLike, menuDelete, menuDownload,
            menuSetWallpaper, menuSendTo, menuInformation, menuShareOnFb;
    FontIcon fontIconEditcap, fontIconLike, fontIconShareFb, fontIconShare;
    CapsuleTextView txtCaptions, txtLikeCount, txtNoOfComment, txtOwnerName;
    CapsuleEditText textFieldComment;
    RelativeLayout commentLayout;
    View viewSeperatorCaption;

    PopupWindow menuPopupWindow;
    FontIcon FontIconDelete, FontIconBack;
    ImageLoader imageLoader;
    CapsuleApplication mCapsuleApplication;
    /**
     * Text of the most recently sent comment; onErrorComment matches against it to find the local
     * comment to take back.
     */
    String userComment = "";
    /**
     * Backing list of commentAdapter. addComment inserts at index 0 and page loads append at the
     * end, so local comments sit above fetched ones.
     */
    ArrayList<Comment> commentList = new ArrayList<>();
    /**
     * Cursor returned with the last parsed page. While it is null, onScroll requests no further
     * pages.
     */
    private String commentNextPageToken;
    private View view;
    /**
     * True while a next-page request is in flight, so repeated onScroll calls at the list end
     * queue only one request; both page listeners clear it.
     */
    private boolean isLoadingMoreComment = false;
    /**
     * Runs after the server confirms the delete. Inside ImageViewActivity the photo is handed to
     * its update method so the pager can react; in any other host the activity is finished.
     */
    private Response.Listener<JSONObject> onCompleteDeleting = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Toast.makeText(context, "Successfully deleted Photo", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            if (context instanceof ImageViewActivity) {
                ((ImageViewActivity) context).update(recentPhotos);
            } else {
                getActivity().finish();
            }
        }
    };

    /**
     * Only the progress dialog is closed and a toast shown; the photo stays on screen.
     */
    private Response.ErrorListener onErrorDeletingPhoto = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, "Error in deleting Photo", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    };

    /**
     * A long press on the image opens a bottom popup with send, delete, wallpaper, save and cancel
     * buttons, all routed to onClickListener. A new PopupWindow is built on each long press and
     * stored in mpopup, which the click handler dismisses.
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            // This local popUpView shadows the field of the same name, which holds the overflow
            // menu built by initPopUpView.
            final View popUpView = mLayoutInflater.inflate(R.layout.zoomview_image_popup, null);
            // The last constructor argument makes the popup focusable, so it takes key events
            // while shown.
            mpopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mpopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            mpopup.setOutsideTouchable(true);
            mpopup.setBackgroundDrawable(new ColorDrawable());
            mpopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = false;
                    // Outside touches arrive as ACTION_OUTSIDE because outside touches are enabled
                    // above; they close the popup and are consumed, while any other touch returns
                    // false and is handled by the popup normally.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        mpopup.dismiss();
                        consumed = true;
                    }
                    return consumed;
                }
            });
            mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
            Button btnDelete = (Button) popUpView.findViewById(R.id.btnDelete);
            // Delete is offered only when the photo reports canDelete; the other buttons are
            // always shown.
            if (recentPhotos.canDelete) {
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }
            btnDelete.setOnClickListener(onClickListener);
            Button btnCancel = (Button) popUpView.findViewById(R.id.btnCancel);
            Button btnSend = (Button) popUpView.findViewById(R.id.btnSendPhoto);
            btnSend.setOnClickListener(onClickListener);

            popUpView.findViewById(R.id.btnSetWallPaper).setOnClickListener(onClickListener);
            popUpView.findViewById(R.id.btnSave).setOnClickListener(onClickListener);

            btnCancel.setOnClickListener(onClickListener);
            return true;
        }
    };

    /**
     * Shared by the back icon in the header and the long-press popup buttons, dispatched on view
     * id. The FontIconBack case is the only one reachable before any long press, and it is also
     * the only one that does not touch mpopup, which stays null until the first long press.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.FontIconBack:
                    getActivity().finish();
                    break;
                case R.id.btnCancel:
                    mpopup.dismiss();
                    break;
                case R.id.btnSendPhoto:
                    mpopup.dismiss();
                    SendTo();
                    break;
                case R.id.btnDelete:
                    // Only the confirmation dialog opens here; deletePhoto runs after its Yes
                    // button.
                    showDialog();
                    mpopup.dismiss();
                    break;
                case R.id.btnSetWallPaper:
                    mpopup.dismiss();
                    setWallpaper();
                    break;
                case R.id.btnSave:
                    savePhoto();
                    mpopup.dismiss();
                    break;
            }
        }
    };

    /**
     * Clearing the field here also drops any text typed after sending. The loop does not stop at
     * the first match, so every pending comment with the same text gets the returned ids.
     */
    private Response.Listener<JSONObject> onAddingComment = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            textFieldComment.setText("");
            // The comment shown before the answer takes the ids the server gave it, so it can be
            // deleted.
            for (Comment comment : commentList) {
                if (comment.commentId == null && comment.comment.equals(response.optString("comment"))) {
                    comment.commentId = response.optString("id");
                    comment.photoId = response.optString("photoId");
                }
            }
            Log.v("added comment", "successfully posted comment");
        }
    };

    /**
     * The match uses userComment, which holds the latest sent text, and the loop stops after
     * removing the first pending comment with that text.
     */
    private Response.ErrorListener onErrorComment = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.v("added comment", "Failed to add comment");
            // The comment shown before the answer is taken back, and so is the raised count.
            for (Comment comment : commentList) {
                if (comment.commentId == null && comment.comment.equals(userComment)) {
                    commentAdapter.remove(comment);
                    // Pre-decrement then display: if the count was raised from 2 to 3 when
                    // sending, it reads 2 again.
                    txtNoOfComment.setText(--recentPhotos.numOfComment + "");
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, with commentList, recentPhotos and the other fields, survives
        // configuration changes; only the views are recreated through onCreateView and
        // onActivityCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflater and container are kept for the popups and dialogs built later.
        mLayoutInflater = inflater;
        contaier = container;
        // Only the ListView is looked up here; the headers are added in onActivityCreated, once
        // recentPhotos has been read from the arguments.
        view = inflater.inflate(R.layout.fragment_zoom_image_view, container, false);
        listviewWithImage = (ListView) view.findViewById(R.id.ListviewWithImage);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to callbackManager, which delivers both the share dialog
        // result and the publish login result registered in onActivityCreated; callbackManager is
        // created there, so this relies on onActivityCreated having run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current photo object, with any locally changed counters, is saved under "im".
        outState.putParcelable("im", recentPhotos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        // Android calls this after onActivityCreated, so a restored photo replaces the object the
        // headers were built from; the listeners read the field on each use and so act on the
        // restored one.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            recentPhotos = savedInstanceState.getParcelable("im");
        }
    }

    /**
     * After a rotation the image is loaded again with the same "=s1920" suffix that getHeader
     * appends; the completion callback does nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageLoader.DisplayImage(recentPhotos.imageUrl + "=s1920",
                imageView, new onCompleteImageLoading() {

                    @Override
                    public void onCompleteImageFetch() {
                    }
                });
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is created before getHeader, which uses it to display the image.
        imageLoader = new ImageLoader(context);
        // The "recent" argument has to be present, because getHeader reads its fields straight
        // away.
        recentPhotos = getArguments().getParcelable("recent");

        // The SDK is initialized before ShareDialog and CallbackManager are created from it.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        shareDialog = new ShareDialog(this);
        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(callbackManager, shareCallback);
        // A publish login started by performPublish does the pending post when it succeeds.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handlePendingAction();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        // Checked once here; performPublish and postPhoto both read the stored result.
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
        this.mActionBar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        mCapsuleApplication = (CapsuleApplication)
                ((AppCompatActivity) getActivity()).getApplication();

        // Header order fixes list positions: 0 is the image, 1 the comment box and comments start
        // at 2, which the smoothScrollToPosition calls rely on. Both headers are added before
        // setAdapter, which older Android versions require.
        View headerWithZoomableImage = getHeader();
        listviewWithImage.addHeaderView(headerWithZoomableImage);
        listviewWithImage.addHeaderView(getSecondHeader());
        // The retained list is emptied, as getComment below loads the first page again.
        commentList.clear();
        commentAdapter = new CommentAdapter(context, R.layout.comment_item, commentList);
        listviewWithImage.setAdapter(commentAdapter);


        // Header rows carry no data item, so getItem returns null for positions 0 and 1 and the
        // null check skips them. Returning false lets the long press go on to other handling.
        listviewWithImage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Comment comment = (Comment) parent.getAdapter().getItem(position);
                if (comment != null && comment.isEditable) {

                    showDeleteCommentDialog(comment);
                }
                return false;
            }
        });


        // Scroll listener first, then the first page; both page listeners append to commentList.
        listviewWithImage.setOnScrollListener(onScrollListener);
        getComment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same object as the activity argument; kept in a Context field for the rest of the
        // fragment.
        this.context = getActivity();
    }

    /**
     * Builds the comment-entry header. Send does nothing for blank input; otherwise it hides the
     * keyboard and passes the trimmed text, so "  hi " is posted as "hi" and "   " is ignored.
     */
    private View getSecondHeader() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_comment_layout, null);

        textFieldComment = (CapsuleEditText) view.findViewById(R.id.textFieldComment);
        LinearLayout btnSend = (LinearLayout) view.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textFieldComment.getText().toString().trim().length() > 0) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(textFieldComment.getWindowToken(), 0);
                    addComment(textFieldComment.getText().toString().trim());
                }
            }
        });
        return view;
    }

    /**
     * Builds the image header and wires its controls to the current recentPhotos. It is inflated
     * with a null parent, so its size is set explicitly near the end to one full screen.
     */
    private View getHeader() {
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_zoom_view, null);
        // The overflow menu has to exist before FontIconDelete can be tapped, since showPopUp
        // shows menuPopupWindow.
        initPopUpView();
        commentLayout = (RelativeLayout) view.findViewById(R.id.commentLayout);
        txtNoOfComment = (CapsuleTextView) view.findViewById(R.id.txtNoOfcomment);
        fontIconEditcap = (FontIcon) view.findViewById(R.id.fontIconEditcap);

        txtOwnerName = (CapsuleTextView) view.findViewById(R.id.txtOwnerName);
        imageView = (ImageViewTouch) view.findViewById(R.id.coverImageView);
        txtCaptions = (CapsuleTextView) view.findViewById(R.id.txtCaptions);
        txtLikeCount = (CapsuleTextView) view.findViewById(R.id.txtLikeCount);
        layoutComment = (LinearLayout) view.findViewById(R.id.layoutComment);
        layoutLike = (LinearLayout) view.findViewById(R.id.layoutLike);
        fontIconLike = (FontIcon) view.findViewById(R.id.fontIconLike);

        fontIconShare = (FontIcon) view.findViewById(R.id.fontIconShare);
        viewSeperatorCaption = view.findViewById(R.id.viewSeperatorCaption);
        FontIconDelete = (FontIcon) view.findViewById(R.id.FontIconDelete);
        // Despite its name this icon opens the overflow menu; deletion goes through the menu and a
        // confirmation dialog.
        FontIconDelete.setVisibility(View.VISIBLE);
        FontIconBack = (FontIcon) view.findViewById(R.id.FontIconBack);

        fontIconShareFb = (FontIcon) view.findViewById(R.id.fontIconShareFb);
        fontIconShareFb.setVisibility(View.VISIBLE);


        fontIconShare.setVisibility(View.GONE);
        FontIconDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp(v);
            }
        });

        FontIconBack.setOnClickListener(onClickListener);
        fontIconShareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPostPhoto();
            }
        });

        imageView.setOnLongClickListener(onLongClickListener);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setSingleTapListener(this);
        // With no caption, owners (canDelete) see an "Add Caption" prompt; for others the caption
        // text is hidden.
        if (recentPhotos.captions == null || recentPhotos.captions.trim().length() < 1) {
            txtCaptions.setVisibility(View.VISIBLE);
            fontIconEditcap.setVisibility(View.VISIBLE);
            viewSeperatorCaption.setVisibility(View.VISIBLE);
            txtCaptions.setText("Add Caption");
            txtCaptions.setTextSize(16);
            if (!recentPhotos.canDelete) {
                txtCaptions.setVisibility(View.GONE);
            }
        }

        // When the zoomed image is dragged vertically the ListView is told not to intercept the
        // touch, so the drag pans the image instead of scrolling the comments.
        imageView.setMyListner(new ImageViewTouch.onUpDownListner() {
            @Override
            public void onMoveUpDown() {

                listviewWithImage.requestDisallowInterceptTouchEvent(true);
            }
        });

        fontIconEditcap.setTextSize(20);


        // This overrides the VISIBLE set in the no-caption branch, so only owners ever see the
        // edit icon.
        if (recentPhotos.canDelete) {
            fontIconEditcap.setVisibility(View.VISIBLE);
        } else
            fontIconEditcap.setVisibility(View.GONE);

        fontIconEditcap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The dialog receives the photo under "currentPhoto"; on dismissal the listener
                // updates the label with the new text.
                EditCaptionDialog mEditCaptionDialog = new EditCaptionDialog();
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("currentPhoto", recentPhotos);
                mEditCaptionDialog.setDismisListner(new EditCaptionDialog.OnDismissListner() {
                    @Override
                    public void onDismissDialog(String updatedCap) {
                        txtCaptions.setText(updatedCap);

                        // In the pager activity the caption is updated on every pager entry with
                        // the same id, so the other pages show the new text.
                        for (int i = 0; getActivity() instanceof ImageViewActivity
                                && i < ((ImageViewActivity) (getActivity())).viewPagerAdapter.list.size(); i++) {
                            RecentPhotos oldRecent = ((ImageViewActivity) (getActivity())).viewPagerAdapter.list.get(i);
                            if (oldRecent.id.equals(recentPhotos.id)) {
                                ((ImageViewActivity) (getActivity())).viewPagerAdapter.list.get(i).captions = updatedCap;
                            }
                        }

                    }
                });
                mEditCaptionDialog.setArguments(mBundle);
                mEditCaptionDialog.show(getChildFragmentManager(), "Edit");
            }
        });

        // The icon shows the current state: font_icon_like when the photo is liked,
        // font_icon_dislike otherwise.
        fontIconLike.setText(recentPhotos.isLiked ? context.getResources().getString(R.string.font_icon_like) : context.getResources().getString(R.string.font_icon_dislike));
        txtLikeCount.setText(recentPhotos.numOfLikes + "");
        fontIconLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is passed in; getLikeDisLike sends the opposite action and
                // flips the state.
                getLikeDisLike(recentPhotos.isLiked);
            }
        });
        txtLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list of users who liked this photo, keyed by its id.
                LikeUserDialogFragment d = new LikeUserDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("photoId", recentPhotos.id);
                d.setArguments(bundle);
                d.show(getActivity().getSupportFragmentManager(), "user");
            }
        });

        layoutComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 1 is the comment-entry header, so this scrolls the input into view.
                listviewWithImage.smoothScrollToPosition(1);
            }
        });

        // Full screen size in pixels, used below so the image header fills exactly one screen.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Shows uploadedBy when it is not blank, else the owner number, plus the share count when
        // positive; for example an empty uploadedBy, ownerNumber 123 and numOfShare 2 give
        // "123(+2)". uploadedBy must be non-null because trim is called on it.
        txtOwnerName.setText((recentPhotos.uploadedBy.trim().isEmpty() ? (recentPhotos.ownerNumber + "") : recentPhotos.uploadedBy) + (recentPhotos.numOfShare > 0 ? "(+" + recentPhotos.numOfShare + ")" : ""));
        txtOwnerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sharers dialog opens only when the photo has been shared at least once.
                if (recentPhotos.numOfShare > 0) {
                    ShareUserDialogFragment d = new ShareUserDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("photoId", recentPhotos.id);
                    d.setArguments(bundle);
                    d.show(getActivity().getSupportFragmentManager(), "user");
                }

            }
        });
        txtNoOfComment.setText(recentPhotos.numOfComment + "");


        // A real caption replaces the "Add Caption" prompt set above.
        if (recentPhotos.captions != null && !recentPhotos.captions.isEmpty()) {

            txtCaptions.setText(recentPhotos.captions);
        }

        Log.v("height:Widht", height + ":" + width);
        // Width and height of the screen become the header's list layout parameters, so comments
        // begin one screen below the top.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
        view.setLayoutParams(params);
        if (imageUrl != null) {
            // The URL always comes from recentPhotos, with "=s1920" appended.
            imageLoader.DisplayImage(recentPhotos.imageUrl + "=s1920",
                    imageView, new onCompleteImageLoading() {

                        @Override
                        public void onCompleteImageFetch() {
                        }
                    });
        }
        return view;
    }

    /**
     * A confirmed single tap toggles the overlays, using FontIconDelete's visibility as the
     * current state. INVISIBLE keeps their layout space, so the image does not shift.
     */
    @Override
    public void onSingleTapConfirmed() {
        if (FontIconDelete.getVisibility() == View.VISIBLE) {
            FontIconDelete.setVisibility(View.INVISIBLE);
            commentLayout.setVisibility(View.INVISIBLE);
            FontIconBack.setVisibility(View.INVISIBLE);
        } else {
            FontIconDelete.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);
            FontIconBack.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Confirmation dialog for deleting the photo. The window is widened to match the parent after
     * show(), and setAttributes applies the change to the shown dialog.
     */
    public void showDialog() {
        customDialog = new Dialog(context);

        View contentView = mLayoutInflater.inflate(R.layout.custom_dialog_exit, null);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(contentView);

        customDialog.show();
        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        customDialog.getWindow().setAttributes(lp);

        Button btnYes = (Button) contentView.findViewById(R.id.btnYes);
        FontIcon btnNo = (FontIcon) contentView.findViewById(R.id.txtCancel);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();
                // The dialog closes before the request starts; deletePhoto shows its own progress
                // dialog.
                deletePhoto(recentPhotos);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
    }

    /**
     * Photos outside a capsule (capsuleId "-1") use the photo route, others the capsule route. For
     * id "abc", capsuleId "-1" gives BASE_URL + "photo/abc", and capsuleId "7" gives GET_CAPSULE +
     * "/7/photo/abc". capsuleId must be non-null.
     */
    private void deletePhoto(RecentPhotos recentPhotos) {

        // Both delete listeners dismiss this dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Deleting photo");
        progressDialog.show();
        String url;
        if (recentPhotos.capsuleId.equals("-1"))
            url = DataHolder.BASE_URL + "photo/" + recentPhotos.id;
        else
            url = DataHolder.GET_CAPSULE + "/" + recentPhotos.capsuleId + "/photo/" + recentPhotos.id;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, onCompleteDeleting, onErrorDeletingPhoto) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        // A retry count of 0 gives one attempt with the MY_SOCKET_TIMEOUT_MS timeout, so a slow
        // DELETE is not sent twice; every request in this class uses the same policy.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CapsuleApplication.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Returns a new file in DCIM/CapsuleShots on external storage, creating the folder if needed,
     * or null when the folder neither exists nor can be made. The name is "capsule", then day,
     * month, year, an underscore, hours, minutes, seconds, milliseconds and ".jpg".
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory(), "DCIM/CapsuleShots");
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            // The name has millisecond resolution, so each save gets its own file.
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmssSSS",
                    Locale.US).format(new Date());
            String mImageName = "capsule" + timeStamp + ".jpg";
            return new File(mediaStorageDir.getPath() + File.separator
                    + mImageName);
        } else {

            return null;
        }
    }

    /**
     * Writes the bitmap to a new gallery file and returns whether it succeeded. A null file or any
     * write error gives false; try-with-resources closes both streams on every path.
     */
    private boolean storeImage(Bitmap imageData) {
        File sdIconStorageDir = getOutputMediaFile();
        if (sdIconStorageDir == null) {
            return false;
        }
        String storepath = sdIconStorageDir.toString();
        try (FileOutputStream fileOutputStream = new FileOutputStream(storepath);
             BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream)) {
            imageData.compress(CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            Log.w("tag", "Error saving image file: " + e.getMessage());
            return false;
        } catch (IOException e) {
            Log.w("tag", "Error saving image file: " + e.getMessage());
            return false;
        }
        // The media scanner broadcast makes the new file appear in gallery apps; it is sent only
        // after a successful write.
        Uri uri = Uri.parse("file://" + storepath);
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return true;
    }

    /**
     * Posts a comment and shows it at once. Volley delivers responses on the main thread, so
     * neither listener can run before this method has inserted the local comment they look for.
     */
    private void addComment(String userComment) {

        String url = DataHolder.BASE_URL + "photo/" + recentPhotos.id + "/comment";
        // Stored before the request so onErrorComment can find this comment in the list.
        this.userComment = userComment;
        JSONObject params = new JSONObject();
        try {
            params.put("comment", userComment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params, onAddingComment, onErrorComment) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CapsuleApplication.getRequestQueue().add(jsObjRequest);
        // The local comment has no commentId or photoId until onAddingComment fills them, which is
        // how both listeners tell it apart from fetched comments.
        Comment comment = new Comment();
        comment.commentor = "Me";
        comment.isEditable = true;
        comment.commentDate = Calendar.getInstance().getTimeInMillis();
        comment.comment = userComment;
        // The new comment is inserted at the top and shown before the server answers. The success
        // listener clears the field and gives it its ids, and on error the local comment is taken
        // out of the list and the count lowered again.
        commentList.add(0, comment);
        commentAdapter.notifyDataSetChanged();
        // Position 2 is the first comment row after the two headers, where the new comment was
        // inserted.
        listviewWithImage.smoothScrollToPosition(2);
        textFieldComment.setText("");
        // Pre-increment then display: 4 comments show 5; onErrorComment lowers it again.
        txtNoOfComment.setText(++recentPhotos.numOfComment + "");
    }

    /**
     * First-page listener. ParseUtility.getPhotoComment returns the comments at index 0 and the
     * next cursor at index 1; the comments are appended after any posted locally in the meantime.
     */
    private Response.Listener<JSONObject> onGettingComment = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.v("Comment response", response.toString());
            Object[] result = ParseUtility.getPhotoComment(response);
            commentList.addAll((Collection<? extends Comment>) result[0]);
            commentAdapter.notifyDataSetChanged();
            commentNextPageToken = (String) result[1];
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Loads the next page once the last row is on screen. With firstVisibleItem 3 and
        // visibleItemCount 5, lastInScreen is 8; if totalItemCount (headers included) is 8, a
        // request is made. A lastInScreen of 0 is ignored, as before layout.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if ((lastInScreen != 0 && lastInScreen >= totalItemCount)) {
                if (!isLoadingMoreComment) {
                    if (commentNextPageToken != null) {
                        isLoadingMoreComment = true;
                        addMoreComments();
                    } else {
                        Log.v("TAG Add More  Comment", "No more comment Left");
                    }
                }
            }

        }


    };


    private Response.ErrorListener onErrorGettingComment = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.v("TAG Getting comment", "error getting comment");
        }
    };

    /**
     * First page: no limit or cursor parameter is sent.
     */
    private void getComment() {
        String url = DataHolder.BASE_URL + "photo/" + recentPhotos.id + "/comment";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                onGettingComment, onErrorGettingComment) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CapsuleApplication.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Same dialog routine as showDialog with a different layout; both use the customDialog field.
     */
    public void showDeleteCommentDialog(final Comment comment) {
        customDialog = new Dialog(context);

        View contentView = mLayoutInflater.inflate(R.layout.dialog_comment_delete, null);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(contentView);

        customDialog.show();
        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        customDialog.getWindow().setAttributes(lp);

        Button btnYes = (Button) contentView.findViewById(R.id.btnYes);
        FontIcon btnNo = (FontIcon) contentView.findViewById(R.id.txtCancel);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                deleteComment(comment);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
    }

    /**
     * The comment is removed from the list before the request, and the count is lowered only on
     * success; on error a toast is shown. The URL uses the comment's own photoId and commentId,
     * which a locally added comment receives in onAddingComment.
     */
    private void deleteComment(Comment comment) {
        final String url = DataHolder.BASE_URL + "photo/" + comment.photoId + "/comment/" + comment.commentId;
        commentAdapter.remove(comment);
        commentAdapter.notifyDataSetChanged();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("TAG Delete commet", "succesfully deleted comment");
                recentPhotos.numOfComment--;
                txtNoOfComment.setText(recentPhotos.numOfComment + "");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "Error deleting comment", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CapsuleApplication.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Next page of up to 15 comments after commentNextPageToken. onScroll only calls this with a
     * non-null token, after setting isLoadingMoreComment.
     */
    private void addMoreComments() {

        String urlLoadMoreCommet = DataHolder.BASE_URL + "photo/" + recentPhotos.id + "/comment?limit=15&cursor=" + commentNextPageToken;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlLoadMoreCommet,
                null, onCompleteFetchingMoreComments, onErrorFetchingMoreComments) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CapsuleApplication.getRequestQueue().add(jsObjRequest);
    }

    private Response.Listener<JSONObject> onCompleteFetchingMoreComments = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.v("More Comments", response.toString());
            // The flag is cleared first; the new cursor, null on the last page, decides whether
            // onScroll asks again.
            isLoadingMoreComment = false;
            Object[] objects = ParseUtility.getPhotoComment(response);
            ArrayList<Comment> list = (ArrayList<Comment>) objects[0];
            commentNextPageToken = (String) objects[1];
            commentList.addAll(list);
            commentAdapter.notifyDataSetChanged();
        }
    };

    private Response.ErrorListener onErrorFetchingMoreComments = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // The cursor is unchanged, so the next scroll to the end requests the same page again.
            isLoadingMoreComment = false;
        }
    };

    private void getLikeDisLike(boolean isLiked) {
        // isLiked is the current liked state: true sends "unlike", false sends "like".
        final String LIKE_URL = DataHolder.BASE_URL + "photo/" + recentPhotos.id + "/" + (isLiked ? "unlike" : "like");


        // The count and icon change before the request and are not reverted when the request
        // fails. For example, 4 likes with isLiked false shows 5 at once.
        txtLikeCount.setText(isLiked ? (--recentPhotos.numOfLikes) + "" : (++recentPhotos.numOfLikes) + "");
        // When the photo was liked, the unliked icon is shown, and the reverse.
        fontIconLike.setText(isLiked ? context.getResources().getText(R.string.font_icon_dislike) : context.getResources().getText(R.string.font_icon_like));

        // Flipped at once, so a second tap sends the opposite action even before the first request
        // finishes.
        recentPhotos.isLiked = !isLiked;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, LIKE_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("LIKE", "succesfully Liked");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("LIKE", "unsuccesfully Liked");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CapsuleApplication.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Receives results from both the share dialog and ShareApi. A success without a post id is
     * only logged; the others open an alert built by showResult.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            String title = "my error";
            String alertMessage = error.getMessage();
            showResult(title, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            if (result.getPostId() != null) {
                String title = "Success";
                String id = result.getPostId();
                String alertMessage = "alert message";
                showResult(title, alertMessage);
            }
        }

        private void showResult(String title, String alertMessage) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(alertMessage)
                    .setPositiveButton("Ok", null)
                    .show();
        }
    };

    /**
     * The native share dialog needs no app token, so the post may proceed without one when that
     * dialog can be shown.
     */
    private void onClickPostPhoto() {
        performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
    }

    /**
     * With a token and the publish permission the action runs at once; with a token but without
     * the permission it is stored and a publish login starts, whose success callback runs it.
     * Without a token it runs only when allowNoToken is true, otherwise nothing happens.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            pendingAction = action;
            if (hasPublishPermission()) {

                handlePendingAction();
            } else {

                LoginManager.getInstance().logInWithPublishPermissions(
                        this,
                        Arrays.asList(PERMISSION));
            }
        } else if (allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }
    }
    private static final String PERMISSION = "publish_actions";
    /**
     * True only with a current token whose granted permissions include "publish_actions".
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
    }

    /**
     * pendingAction is reset before acting because postPhoto may store POST_PHOTO again, and that
     * must not be overwritten afterwards. NONE and POST_STATUS_UPDATE have no case, so they do
     * nothing.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;

        pendingAction = PendingAction.NONE;


        switch (previouslyPendingAction) {
            case POST_PHOTO:
                postPhoto();
                break;
        }
    }

    /**
     * Shares the loaded bitmap as a one-photo post, through the share dialog when it can be shown,
     * else through ShareApi when publish permission is granted; otherwise POST_PHOTO is stored in
     * pendingAction.
     */
    private void postPhoto() {
        if(!(imageView.getDrawable() instanceof TransitionDrawable)){

            Toast.makeText(context,"Photo can't be share",Toast.LENGTH_SHORT).show();
        }else {
            // Layer 1 of the TransitionDrawable is the loaded photo and layer 0 the placeholder it
            // faded from.
            Bitmap saveBitmap = ((BitmapDrawable) ((TransitionDrawable) imageView.getDrawable()).getDrawable(1)).getBitmap();

            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setBitmap(saveBitmap)
                    .build();
            ArrayList<SharePhoto> photos = new ArrayList<>();
            photos.add(sharePhoto);

            SharePhotoContent sharePhotoContent =
                    new SharePhotoContent.Builder().setPhotos(photos).build();


            if (canPresentShareDialogWithPhotos) {
                shareDialog.show(sharePhotoContent);
            } else if (hasPublishPermission()) {
                ShareApi.share(sharePhotoContent, shareCallback);
            } else {

                pendingAction = PendingAction.POST_PHOTO;

            }
        }
    }

    /**
     * Places the overflow menu from the icon's screen position; only rect.right and rect.bottom
     * are passed to showAtLocation, as pixels from the top-left with NO_GRAVITY. For an icon at
     * (900, 100) of height 60 at density 2, padding is 10, so x = 895 and y = 100 + 60 - 16 = 144.
     */
    private void showPopUp(View more) {

        int padding = ZoomViewFragment.intToDpi(5, getActivity());
        int[] xy = new int[2];

        more.getLocationOnScreen(xy);


        Rect rect = new Rect();

        rect.left = xy[0];
        rect.top = xy[1] - more.getWidth() / 2;
        rect.right = xy[0] - padding / 2;
        rect.bottom = xy[1] + more.getHeight() - ZoomViewFragment.intToDpi(8, getActivity());


        menuPopupWindow.showAtLocation(more, Gravity.NO_GRAVITY, rect.right, rect.bottom);
        menuPopupWindow.setFocusable(true);
    }

    /**
     * Builds the overflow menu popup once per getHeader call. All six entries share
     * onPopUpmenuClickListner; the window is outside-touchable with a background drawable and is
     * made focusable only when shown.
     */
    public void initPopUpView() {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popUpView = li.inflate(R.layout.pop_up_layout, contaier, false);


        menuDelete = (LinearLayout) popUpView.findViewById(R.id.menuDelete);
        menuDownload = (LinearLayout) popUpView.findViewById(R.id.menuGallery);
        menuSetWallpaper = (LinearLayout) popUpView.findViewById(R.id.menuWallpaper);
        menuSendTo = (LinearLayout) popUpView.findViewById(R.id.menuSendTo);
        menuShareOnFb = (LinearLayout) popUpView.findViewById(R.id.menuShareOnFb);
        menuInformation = (LinearLayout) popUpView.findViewById(R.id.menuInformation);

        menuDelete.setOnClickListener(onPopUpmenuClickListner);
        menuDownload.setOnClickListener(onPopUpmenuClickListner);
        menuInformation.setOnClickListener(onPopUpmenuClickListner);
        menuSendTo.setOnClickListener(onPopUpmenuClickListner);
        menuSetWallpaper.setOnClickListener(onPopUpmenuClickListner);
        menuShareOnFb.setOnClickListener(onPopUpmenuClickListner);

        menuPopupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        menuPopupWindow.setOutsideTouchable(true);

    }

    /**
     * The menu closes before any action runs, so dialogs and new activities open over the photo
     * and not over the menu.
     */
    private View.OnClickListener onPopUpmenuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.menuSendTo:

                    SendTo();
                    break;
                case R.id.menuGallery:

                    savePhoto();

                    break;
                case R.id.menuDelete:

                    showDialog();
                    break;
                case R.id.menuInformation:

                    // Photo details open in a separate activity, passing only the photo id.
                    Intent intent = new Intent(getActivity(), PhotoInformationActivity.class);
                    intent.putExtra("id", recentPhotos.id);
                    IntentUtils.startPreviewActivity(getActivity(), intent);
                    break;
                case R.id.menuShareOnFb:
                    onClickPostPhoto();
                    break;
                case R.id.menuWallpaper:

                    setWallpaper();
                    break;


            }
        }
    };

    /**
     * Multiplies by the density scale and truncates: 5 at density 2.75 gives 13.75, returned as
     * 13.
     */
    public static int intToDpi(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales by the horizontal physical dpi over the 160 dpi baseline and rounds, unlike intToDpi,
     * which uses the density scale; 5 at xdpi 320 gives 10.
     */
    public static int dpToPx(int dp, Context mContext) {
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void setWallpaper() {
        WallpaperManager myWallpaperManager
                = WallpaperManager.getInstance(getActivity());
        // As in savePhoto and postPhoto, only the loader's TransitionDrawable holds the photo; a
        // plain BitmapDrawable is the placeholder or error image.
        if (!(imageView.getDrawable() instanceof TransitionDrawable)) {
            Toast.makeText(context, "Photo can't be set as Wallpaper", Toast.LENGTH_SHORT).show();
            return;
        }
        try {

            // Layer 1 of the TransitionDrawable is the loaded photo, cast to BitmapDrawable to
            // reach its bitmap.
            Bitmap bitmap = ((BitmapDrawable)((TransitionDrawable) imageView.getDrawable()).getDrawable(1)).getBitmap();

            if (bitmap!=null) {
                myWallpaperManager.setBitmap(bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Photo can't be set as Wallpaper", Toast.LENGTH_SHORT).show();
            return;
        }

        // The toast is shown even when the bitmap was null; when setBitmap threw, the error toast
        // was shown instead.
        Toast.makeText(context,"Successfully saved as Wallpaper",Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens SendToActivity with the photo id and the SEND_PHOTO_FROM_FEED action code, both
     * wrapped in a Bundle under the "bundle" extra.
     */
    private void SendTo() {
        Intent intent = new Intent(context, SendToActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("photoId", recentPhotos.id);
        bundle.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_PHOTO_FROM_FEED);
        intent.putExtra("bundle", bundle);
        IntentUtils.startPreviewActivity(context, intent);
    }

    private void savePhoto() {
        if(!(imageView.getDrawable() instanceof TransitionDrawable)){

            Toast.makeText(context,"Photo can't be Saved",Toast.LENGTH_SHORT).show();
        }else {
            Bitmap saveBitmap = ((BitmapDrawable) ((TransitionDrawable) imageView.getDrawable()).getDrawable(1)).getBitmap();
            boolean saved = false;
            // A null bitmap skips the write, so saved stays false.
            if (saveBitmap != null) {
                saved = storeImage(saveBitmap);
            }

            // The toast tells whether storeImage wrote the file.
            Toast.makeText(context, saved ? "Photo saved to Galley" : "Photo can't be Saved", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Facebook actions that performPublish can hold until publish permission exists;
     * handlePendingAction runs only POST_PHOTO.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }
}
