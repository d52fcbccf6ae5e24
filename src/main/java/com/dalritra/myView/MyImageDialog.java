/*
 * Shows a dialog with a main image, a go button, an ok button and a close button, and reports
 * clicks to an IResultListener with one of the RESULT_ codes. One constructor takes ready bitmaps
 * and builds the view tree in code. The other stores resource names and URLs; onCreate then
 * inflates the named layout, finds the views by id and, when any of the three URLs is missing,
 * fetches them as JSON before loading the main image from FttImageCacheManager or by download.
 * Clicks may open a URL through launchBrowser, and show() sizes the window in dip once the dialog
 * is visible.
 */
package com.dalritra.myView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.http.GofHttpService;
import com.dalritra.gof2d.http.IHttpListener;
import com.dalritra.gof2d.sys.MyLog;
import com.dalritra.gof2d.utils.GofUtil;
import com.dalritra.localizer.Localizer;
import com.dalritra.util.FttImageCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * MyImageDialog
 */
public class MyImageDialog extends Dialog {
    // dialog result codes
    static final public int RESULT_OK    = -1;
    /**
     * RESULT_OK is reported without dismissing the dialog, while RESULT_CLOSE is reported only
     * after dismiss() has run.
     */
    static final public int RESULT_CLOSE = -2;
    static final public int RESULT_MOVE  = -3;
    
    /**
     * Tag for every MyLog.d call in this class.
     */
    final String TAG = "MyImageDialog Debug";
    final String funterStartupActivity = "FunterStartupActivity";
    
    private final int marginPadding = 5;
    private final int textPadding   = 5;
    
    /**
     * Default window size in dip, used by show() when width or height is 0; the bitmap constructor
     * never sets those fields, so it always gets 474 by 259 dip.
     */
    private final int DLG_HEIGHT = 259;
    private final int DLG_WIDTH  = 474;
    
    /**
     * Appended to a base URL string and filled by String.format with an integral value for %d and
     * a string for %s, in that order, so the base string must hold no format specifiers of its
     * own.
     */
    public static String QuitRequestUrlPostFix = "?ssn=%d&market=%s";
    
    /**
     * customGameUrl is opened by the go button, customMarketUrl by an image click in the layout
     * path, and customImgUrl is the source of the main image.
     */
    String customGameUrl  = null;
    String customMarketUrl  = null;
    String customImgUrl  = null;
    
    // parameter passed to the result callback
    Object arg = null;
    
    /**
     * Called from the click handlers with a RESULT_ code and the object last given to
     * setCallbackParam.
     */
    public interface IResultListener {
        void onDialogResult(int resultCode, Object arg);
    }
    /**
     * While this is null, the layout path's click handler does nothing at all, not even dismissing
     * on close.
     */
    IResultListener    resultListener = null;
    
    // string IDs of UI resources
    String layoutName       = null;
    /**
     * Resource entry names of type "id", resolved in onCreate through GofUtil.getResId; a null
     * name leaves that view unwired.
     */
    String browseBtnName    = null;
    String finishBtnName    = null;
    String closeBtnName        = null;
    String browseImgName    = null;
    
    String launchPkgName    = null;
    
    // dialog size in dip (0 means default size)
    int width  = 0;
    /**
     * A value of 0 makes show() fall back to DLG_WIDTH or DLG_HEIGHT.
     */
    int height = 0;
    
    // UI references
    ImageView   browseImgView   = null;
    
    /**
     * The bitmap constructor creates these buttons; in the layout path onCreate replaces them with
     * the views found by id, so they may become null when an id is not found.
     */
    ImageButton okBtn        = null;
    ImageButton goBtn    = null;
    ImageButton closeBtn         = null;
    
    // host activity (Context instance)
    Activity hostActivity = null;


    // dynamic layout UI references
    ViewGroup    wholeGrp    = null;
    /**
     * Built only by the bitmap constructor; the layout path leaves them null.
     */
    ViewGroup upperGrp    = null;
    ViewGroup buttonGrp    = null;
    
    private final RelativeLayout.LayoutParams LAYOUT_FILL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.FILL_PARENT);
    

    
    /**
     * constructor
     */
    public MyImageDialog(Activity activity, int inWidth, int inHeight, 
            String inlayoutName, String inBrowseBtnName, String inFinishBtnName, String inCloseBtnName, String inBrowseImgName, 
            String inlaunchPkgName, String moveUrl, String imageUrl, boolean isUrlEncoded, IResultListener listener) {
        // The host activity is the dialog's context and is also kept for resource lookups and for
        // starting the browser intent.
        super(activity);
        
        hostActivity    = activity;
        resultListener      = listener;
        
        layoutName          = inlayoutName;
        browseBtnName       = inBrowseBtnName;
        finishBtnName       = inFinishBtnName;
        closeBtnName           = inCloseBtnName;
        browseImgName       = inBrowseImgName;
        launchPkgName       = inlaunchPkgName;
        
        width           = inWidth;
        height          = inHeight;
        
        // When isUrlEncoded is false, each URL passes through GofUtil.urlencode before storage;
        // when true, it is stored as given.
        if(isUrlEncoded) {
            customImgUrl = imageUrl;
        } else {
            customImgUrl = GofUtil.urlencode(imageUrl);    
        }
        
        if(isUrlEncoded) {
            customGameUrl = moveUrl;
        } else {
            customGameUrl = GofUtil.urlencode(moveUrl);    
        }
    }
    
    /**
     * constructor
     */
    public MyImageDialog(Activity activity, Bitmap mainImage, Bitmap okBtnImg, Bitmap goBtnImg, Bitmap closeBtnImg, 
    		Rect area, String moveUrl, boolean isUrlEncoded, IResultListener listener) {
        super(activity);
        
        hostActivity    = activity;
        resultListener      = listener;

        // If moveUrl is null, customGameUrl stays null and launchBrowser ignores clicks on the
        // image and the go button.
        if (moveUrl != null && moveUrl != "") {
            if (isUrlEncoded) {
                customGameUrl = moveUrl;
            } else {
                customGameUrl = GofUtil.urlencode(moveUrl);    
            }
        }

        // Each view is created against the host activity; they are put into layout groups further
        // down.
        browseImgView = new ImageView(hostActivity);
        okBtn    = new ImageButton(hostActivity);
        goBtn    = new ImageButton(hostActivity);
        closeBtn        = new ImageButton(hostActivity);
        
        // The image and the go button open customGameUrl directly and never reach the result
        // listener.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBrowser(customGameUrl);
            }
        };

        // configure dialog
        browseImgView.setImageBitmap(mainImage);
        browseImgView.setOnClickListener(clickListener);
        
        
        goBtn.setImageBitmap(goBtnImg);
        goBtn.setOnClickListener(clickListener);
        
        // The ok button gets its listener only later, from the local btnClickListener.
        okBtn.setImageBitmap(okBtnImg);
        
        closeBtn.setImageBitmap(closeBtnImg);
        
        // NO title for this dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // create entire widgets
        
        // 1. Grop for Whole Widgets
        wholeGrp = new LinearLayout(hostActivity);
        // Vertical root: first the upper group with the image and close button, then the
        // horizontal row of go and ok buttons.
        wholeGrp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout)wholeGrp).setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        ((LinearLayout)wholeGrp).setOrientation(LinearLayout.VERTICAL);
        
        // 2. Group for Upper Widgets
        upperGrp = new RelativeLayout(hostActivity);
        upperGrp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        
        RelativeLayout.LayoutParams rparam1 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The image is centered in the upper group while the close button is pinned to its right
        // edge, so the button overlaps the image's top right area when the image is wide enough.
        rparam1.addRule(RelativeLayout.CENTER_IN_PARENT);
        upperGrp.addView(browseImgView, rparam1);
        
        RelativeLayout.LayoutParams rparam2 = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        upperGrp.addView(closeBtn, rparam2);
        
        wholeGrp.addView(upperGrp);
        
        // 3. Group for Button
        buttonGrp = new LinearLayout(hostActivity);
        buttonGrp.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout)buttonGrp).setOrientation(LinearLayout.HORIZONTAL);
        
        buttonGrp.addView(goBtn);
        buttonGrp.addView(okBtn);
        
        wholeGrp.addView(buttonGrp);
        
        // This local listener hides the field of the same name and is attached only to the ok and
        // close buttons.
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, the close button here does not dismiss either.
                if(resultListener != null) {
                    if(v == okBtn) {
                        resultListener.onDialogResult(RESULT_OK, arg);
                    } 
                    else if (v == closeBtn) {
                        dismiss();
                        resultListener.onDialogResult(RESULT_CLOSE, arg);
                    }
                    else if(v == browseImgView || v == goBtn) {
                        resultListener.onDialogResult(RESULT_MOVE, arg);
                    }
                }
            }
        };
        
        okBtn.setOnClickListener(btnClickListener);
        closeBtn.setOnClickListener(btnClickListener);

        // With an area, the root is added with the area's exact width and height in pixels;
        // without one, setContentView uses the root's wrap_content size.
        if (area != null) {
        	this.addContentView(wholeGrp, new LinearLayout.LayoutParams(area.width(), area.height()));	
        } else {
        	this.setContentView(wholeGrp);
        }
    }

    
    /***
     *        onCreate(android.os.Bundle savedInstanceState)
     * 
     * @param savedInstanceState
     * 
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Content for the bitmap path was already set in the constructor, so only the layout path
        // goes further.
        super.onCreate(savedInstanceState);

        // the bitmap constructor has no layout and has set its content already
        if (layoutName == null) {
            return;
        }

        // Window features must be requested before any content is set, which is why this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window's default background is replaced by a transparent one, so only the inflated
        // layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The layout is found by its resource name at run time, not by a compiled R id.
        setContentView(GofUtil.getResId(hostActivity, "layout", layoutName));

        // assign button ids
        if (browseImgName != null && browseImgName != "") {
            // If the id is not found in the layout, browseImgView becomes null, and the JSON
            // handler below then skips every image step.
            browseImgView = (ImageView) findViewById(GofUtil.getResId(
                    hostActivity, "id", browseImgName));
            if (browseImgView != null) {
                browseImgView.setOnClickListener(btnClickListener);
            }
        }

        // fetch the missing urls from the server
        if (customGameUrl == null
                || customGameUrl == ""
                || customImgUrl == null || customImgUrl == ""
                || customMarketUrl == null || customMarketUrl == "") {
            // For example, a base string B becomes B + "?ssn=%d&market=%s", which String.format
            // fills with the SSN and the quit_store_id string.
            String requestUrl = FunteroMain.getResString("string",
                    "quit_request_url");
            requestUrl = requestUrl + QuitRequestUrlPostFix;
            requestUrl = String
                    .format(requestUrl, Localizer.getSSN(),
                            FunteroMain.getResString("string", "quit_store_id"));
            MyLog.d(TAG, "QuitRequestUrl: " + requestUrl);

            // request image, page and link urls
            GofHttpService.setResultAsByteArray(false);
            // Result delivery as a byte array is switched off before the request; of the callbacks
            // below, only the String overload of httpDidFinishLoading acts on the response, and
            // the rest are empty or return constants.
            GofHttpService.asyncRequestWithGet(0, requestUrl,
                    new IHttpListener() {

                        @Override
                        public void httpDidReceiveData(int key, int dataSize) {

                        }

                        @Override
                        public void httpDidFinishError(int sender_key,
                                String emsg) {

                        }

                        @Override
                        public void httpDidFinishLoading(int key, byte[] data,
                                int dataSize) {

                        }

                        @Override
                        public void httpDidReceiveResponse(int key, int dataSize, Object orincoming) {

                        }

                        @Override
                        public void httpDidFailWithError(int key, String errmsg) {

                        }

                        @Override
                        public boolean httpNoNeedToVerifySSLCerts(
                                int sender_key) {
                            return false;
                        }

                        @Override
                        public boolean httpSSLCertFingerprintMatches(
                                int sender_key, byte[] fingerprint_) {
                            return true;
                        }

                        @Override
                        public void httpDidFinishLoading(int sender_key,
                                String jsonString) {

                            try {
                                // getString throws JSONException for a missing key, so fields
                                // assigned before that key keep their new values, later ones stay
                                // unchanged, and the catch block shows the default image.
                                JSONObject jobj = new JSONObject(jsonString);
                                // urls the caller gave are kept
                                if (customImgUrl == null || customImgUrl.isEmpty()) {
                                    customImgUrl = jobj.getString("ImageURL");
                                }
                                if (customGameUrl == null || customGameUrl.isEmpty()) {
                                    customGameUrl = jobj.getString("PageURL");
                                }

                                // Unlike the two URLs above, the market link from the response
                                // always replaces the current value.
                                customMarketUrl = jobj.getString("LinkURL");

                                if (browseImgView != null) {

                                    if (customImgUrl != null
                                            && customImgUrl != "") {

                                        // The cache key is the last path segment up to its first
                                        // dot: for ".../img/banner.v2.png" the segment is
                                        // "banner.v2.png" and the key is "banner".
                                        String[] splittedUrl = customImgUrl.split("/");
                                        final String[] imgName = splittedUrl[splittedUrl.length - 1].split("\\.");
                                        Bitmap cachedBitmap = FttImageCacheManager.getInstance().GetBitmap(imgName[0]);
                                        // A cache hit skips the download and draws the bitmap as
                                        // the image view's background rather than as its image
                                        // content.
                                        if (cachedBitmap != null && browseImgView != null) {
                                            MyLog.d(TAG, "[MyImageDialog] use cached image.");
                                            browseImgView.setBackgroundDrawable(new BitmapDrawable(cachedBitmap));
                                        } else {
                                            // async task for remote req
                                            new AsyncTask<String, Void, Bitmap>() {

                                                // Runs on an AsyncTask worker thread, so the
                                                // blocking download through
                                                // FunteroMain.getBitmapFromURL stays off the UI
                                                // thread.
                                                @Override
                                                protected Bitmap doInBackground(
                                                        String... params) {
                                                    MyLog.d(TAG,
                                                            "browse image url = "
                                                                    + params[0]);
                                                    return FunteroMain.getBitmapFromURL(params[0]);
                                                }

                                                // Runs on the UI thread; a successful download is
                                                // drawn and stored under the same key used for the
                                                // lookup, while a null result falls back to the
                                                // default image.
                                                @Override
                                                protected void onPostExecute(Bitmap aBitmap) {

                                                    if (browseImgView != null) {
                                                        if (aBitmap != null) {
                                                            browseImgView.setBackgroundDrawable(new BitmapDrawable(aBitmap));
                                                            FttImageCacheManager.getInstance().PutBitmap(imgName[0], aBitmap);
                                                        } else {
                                                            drawDefaultImage();
                                                        }
                                                    }
                                                }
                                            }.execute(customImgUrl);
                                        }
                                    } else {
                                        // A response without a usable image URL shows the default
                                        // image instead.
                                        drawDefaultImage();
                                    }
                                }

                            } catch (JSONException e) {
                                // The error path posts the default image to the UI thread through
                                // runOnUiThread and checks again that the view exists.
                                hostActivity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        if (browseImgView != null) {
                                            drawDefaultImage();
                                        }
                                    }
                                });
                                e.printStackTrace();
                            }

                        }
                    });
        }

        // These lookups run whether or not the URL request above was started, and they all share
        // the field btnClickListener.
        if (browseBtnName != null && browseBtnName != "") {
            goBtn = (ImageButton) findViewById(GofUtil.getResId(
                    hostActivity, "id", browseBtnName));
            if (goBtn != null) {
                goBtn.setOnClickListener(btnClickListener);
            }
        }

        if (finishBtnName != null && finishBtnName != "") {
            okBtn = (ImageButton) findViewById(GofUtil.getResId(
                    hostActivity, "id", finishBtnName));
            if (okBtn != null) {
                okBtn.setOnClickListener(btnClickListener);
            }
        }
        
        if (closeBtnName != null && closeBtnName != "") {
            closeBtn = (ImageButton) findViewById(GofUtil.getResId(
                    hostActivity, "id", closeBtnName));
            if (closeBtn != null) {
                closeBtn.setOnClickListener(btnClickListener);
            }
        }
    }

    /**
     * setCallbackParam
     * @param o 
     */
    public void setCallbackParam(Object o) {
        // The object is passed unchanged to every onDialogResult call; until this is called it is
        // null.
        arg = o;
    }

    /**
     * launchBrowser
     * @param moveUrl 
     */
    private void launchBrowser(String moveUrl) {
        // Null or empty URLs are ignored, so a missing link makes a click a no-op rather than an
        // error.
        if (moveUrl != null && !moveUrl.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(moveUrl));
            hostActivity.startActivity(intent);
        }
    }

    /**
     * Event Handler
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Button identity is tested in order: ok, close, go, then the image; a view matching
            // none of them is ignored.
            if (resultListener != null) {
                if (v == okBtn) {
                    resultListener.onDialogResult(RESULT_OK, arg);
                } else if (v == closeBtn) {
                    dismiss();
                    resultListener.onDialogResult(RESULT_CLOSE, arg);
                } else if (goBtn == v) {
                        /* launch the game page, or the default url */
                        if (customGameUrl != null && !customGameUrl.isEmpty()) {
                            launchBrowser(customGameUrl);
                        } else {
                            String requestUrl = FunteroMain.getResString(
                                    "string", "quit_default_url");
                            requestUrl = requestUrl + QuitRequestUrlPostFix;
                            requestUrl = String
                                    .format(requestUrl,
                                            Localizer.getSSN(),
                                            FunteroMain.getResString("string",
                                                    "quit_store_id"));
                            MyLog.d(TAG,
                                    "QuitDefaultUrl: " + requestUrl);
                            launchBrowser(requestUrl);
                        }
                    // RESULT_MOVE is reported after the browser launch is attempted, whichever URL
                    // was used.
                    resultListener.onDialogResult(RESULT_MOVE, arg);

                } else if (v == browseImgView) {
                        /* launch the market link, or the default url */
                        if (customMarketUrl != null && !customMarketUrl.isEmpty()) {
                            launchBrowser(customMarketUrl);
                        } else {
                            String requestUrl = FunteroMain.getResString(
                                    "string", "quit_default_url");
                            requestUrl = requestUrl + QuitRequestUrlPostFix;
                            requestUrl = String
                                    .format(requestUrl,
                                            Localizer.getSSN(),
                                            FunteroMain.getResString("string",
                                                    "quit_store_id"));
                            MyLog.d(TAG,
                                    "QuitDefaultUrl: " + requestUrl);
                            launchBrowser(requestUrl);
                        }
                } // end else if
            } // end if
        } // end onClick
    }; // end OnClickListener

    /**
     * @see android.app.Dialog#show()
     */
    @Override
    public void show() {
        // The window is resized after super.show(), so every call to show applies the size again.
        super.show();

        // widthPixels
        int dlgWidth = GofUtil.dipToPixel(hostActivity,
                (width == 0 ? DLG_WIDTH : width));
        // Each size is given in dip and converted to pixels by GofUtil.dipToPixel; a dialog built
        // with width 0 and height 0 is set to 474 by 259 dip.
        int dlgHeight = GofUtil.dipToPixel(hostActivity, (height == 0 ? MyImageDialog.this.DLG_HEIGHT : height));

        getWindow().setLayout(dlgWidth, dlgHeight);
    }
    
    /**
     * Requires a non-null browseImgView; each caller checks this first. The drawable named
     * quit_default is decoded and drawn as the view's background, like the downloaded images.
     */
    private void drawDefaultImage() {
        Bitmap defaultBitmap = BitmapFactory.decodeResource(hostActivity.getResources(), GofUtil.getResId(hostActivity, "drawable", "quit_default"));
        browseImgView.setBackgroundDrawable(new BitmapDrawable(defaultBitmap));
    }
}
