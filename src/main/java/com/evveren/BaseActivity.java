/*
 * Wraps each subclass layout in a sliding panel so the user can swipe the screen away to go back,
 * with a scaled preview image shown beneath it. Any setContentView call first loads the fixed
 * slide layout. slideBacksetUp then inflates an optional title bar and the requested layout into
 * that layout's content frame. The two protected overloads set hideTitle or titleResId before
 * delegating, because slideBacksetUp reads those fields. The preview comes from bytes in the
 * launching intent; without a decodable image, sliding is turned off. onCreate keeps the
 * application object and its shared Volley queue for subclasses.
 */
package com.evveren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evveren.app.CapsuleApplication;
import com.evveren.interfaces.onActionItemClickListner;
import com.evveren.util.IntentUtils;
import com.evveren.widgets.FontIcon;
import com.evveren.widgets.SlidingLayout;
import com.nineoldandroids.view.ViewHelper;

public class BaseActivity extends ActionBarActivity {
    private View mPreview;
    private float mInitOffset;
    /**
     * Resting scale of the preview; mInitOffset is half the width this scale frees. Example: for a
     * width of 1080 px, the offset is 1080 × 0.35 / 2 = 189 px.
     */
    private static final float MIN_SCALE = 0.65f;
    public RequestQueue mVolleyQueue;
    public CapsuleApplication capsuleApplication;

    public TextView txtActionBarTitle;
    FontIcon btnActionLeft,btnActionRight;
    GestureDetector gestureDetector;
    onActionItemClickListner listner;
    /**
     * Both flags are read only inside slideBacksetUp, so they take effect only if set before
     * setContentView runs; -1 selects the default title bar layout.
     */
    private boolean hideTitle = false;
    private int titleResId = -1;

    protected void setContentView(int layoutResourceID, int title) {
        this.titleResId = title;
        setContentView(layoutResourceID);
    }

    protected void setContentView(int layoutResourceID, boolean hideTitle) {
        this.hideTitle = hideTitle;
        setContentView(layoutResourceID);
    }

    @Override
    public void setContentView(int layoutResourceID) {
        // The real layout is never the activity root; it is added into content_view of
        // slide_layout.
        super.setContentView(R.layout.slide_layout);
        slideBacksetUp(layoutResourceID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        capsuleApplication = (CapsuleApplication)getApplication();
        mVolleyQueue = CapsuleApplication.getRequestQueue();
    }

    /**
     * Logs at verbose level with the given tag prefixed by a fixed app label.
     */
    public void ShowLog(String TAG, String message) {
        Log.v("CapsuleShots : " + TAG, message);
    }

    @SuppressWarnings("deprecation")
    public void slideBacksetUp(int layoutResourceID) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInitOffset = dm.widthPixels * (1.0f - MIN_SCALE) / 2;
        mPreview = findViewById(R.id.iv_preview);
        final FrameLayout mContainer = (FrameLayout) findViewById(R.id.content_view);


        if (!hideTitle) {

            int resource = -1 == titleResId ? R.layout.custom_actiobar : titleResId;
            mInflater.inflate(resource, mContainer);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        int margin;

        if (hideTitle) {
            margin = 0;
        } else {
            // This is 48 dp rounded to pixels; at density 2.0, 48 × 2 + 0.5 = 96.5, which gives
            // 96. Any title layout, including a custom titleResId, gets this margin.
            margin = (int) (48 * dm.density + 0.5f);
        }

        lp.setMargins(0, margin, 0, 0);
        // The view is inflated without a parent, so its root layout params are dropped and lp is
        // applied when it is added.
        View view = mInflater.inflate(layoutResourceID, null);
        mContainer.addView(view, lp);

        final SlidingLayout slidingLayout = (SlidingLayout) findViewById(R.id.slide_layout);
        slidingLayout.setShadowResource(R.drawable.sliding_back_shadow);
        slidingLayout.setSliderFadeColor(0);
        slidingLayout.setPanelSlideListener(new SlidingLayout.SimpleSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                final int currentapiVersion = Build.VERSION.SDK_INT;
                // An offset of 0 or less means the panel is closed, so the preview returns to its
                // resting scale.
                if (slideOffset <= 0.0f) {
                    // Before Honeycomb, View has no scale, alpha or translation setters, so
                    // nineoldandroids ViewHelper is used instead.
                    if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        mPreview.setScaleX(MIN_SCALE);
                        mPreview.setScaleY(MIN_SCALE);
                    } else {
                        ViewHelper.setScaleX(mPreview, MIN_SCALE);
                        ViewHelper.setScaleY(mPreview, MIN_SCALE);
                    }
                } else if (slideOffset < 1.0f) {
                    // The preview grows linearly from MIN_SCALE to 1 and slides from mInitOffset
                    // to 0. Example: at offset 0.5, the scale is 0.65 + 0.35 × 0.5 = 0.825, the
                    // alpha is 0.5 and the shift is 94.5 px on a 1080 px screen.
                    final float factor = MIN_SCALE + (1 - MIN_SCALE) * Math.abs(slideOffset);
                    if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        mPreview.setAlpha(slideOffset);
                        mPreview.setTranslationX(mInitOffset * (1.0f - slideOffset));
                        mPreview.setScaleX(factor);
                        mPreview.setScaleY(factor);
                    } else {
                        ViewHelper.setAlpha(mPreview, slideOffset);
                        ViewHelper.setTranslationX(mPreview, mInitOffset * (1.0f - slideOffset));
                        ViewHelper.setScaleX(mPreview, factor);
                        ViewHelper.setScaleY(mPreview, factor);
                    }
                } else {
                    if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                        mPreview.setScaleX(1.0f);
                        mPreview.setScaleY(1.0f);
                        mPreview.setAlpha(1);
                        mPreview.setTranslationX(0);
                    } else {
                        ViewHelper.setScaleX(mPreview, 1.0f);
                        ViewHelper.setScaleY(mPreview, 1.0f);
                        ViewHelper.setAlpha(mPreview, 1);
                        ViewHelper.setTranslationX(mPreview, 0);
                    }
                    // Once fully slid, the activity closes with no transition, so the full-size
                    // preview is the last thing seen.
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });

        byte[] bytes = getIntent().getByteArrayExtra(IntentUtils.KEY_PREVIEW_IMAGE);
        if (bytes != null && bytes.length > 0) {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
            decodeOptions.inSampleSize = 2;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            // The cast needs iv_preview to be an ImageView; the decoded image starts at the
            // resting scale to match the closed panel.
            if (bmp != null) {
                ((ImageView) mPreview).setImageBitmap(bmp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mPreview.setScaleX(MIN_SCALE);
                    mPreview.setScaleY(MIN_SCALE);
                } else {
                    ViewHelper.setScaleX(mPreview, MIN_SCALE);
                    ViewHelper.setScaleY(mPreview, MIN_SCALE);
                }
            } else {
                // If the bytes cannot be decoded, sliding is disabled, so no swipe can reveal an
                // empty preview.
                slidingLayout.setSlideable(false);
            }
        } else {
            slidingLayout.setSlideable(false);
        }
    }

}
