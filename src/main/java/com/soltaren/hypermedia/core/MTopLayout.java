package com.soltaren.hypermedia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaren.hypermedia.data.SceneCorrectMessage;
import com.soltaren.hypermedia.interfaces.DBPlayerInterface;
import com.soltaren.hypermedia.interfaces.OnBookmarkChangeListener;
import com.soltaren.hypermedia.interfaces.OnCloseListener;
import com.soltaren.hypermedia.interfaces.OnErrorListener;
import com.soltaren.hypermedia.interfaces.OnMessageListener;
import com.soltaren.hypermedia.interfaces.OnPageChangeListener;
import com.soltaren.hypermedia.interfaces.OnShareListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.welrirex.viewer.ViewLayout;

public class MTopLayout extends ViewGroup implements SensorEventListener, DBPlayerInterface {
    /**
     * Document file names looked for in the content directory. When no document name is given, the
     * first is tried and the second is the fallback.
     */
    private static final String DOC_FILE_DBX = "document.dbx";
    private static final String DOC_FILE_ST = "document.st";

    private static final boolean bringGlViewToFront = false;

    /**
     * Milliseconds that appObjectsChanged keeps reporting true after the last app object change.
     * For example, a change seen at 5000 keeps the flag until a check after 6000 resets it.
     */
    private static final long mAppObjectsChangedReportDuration = 1000;

    /**
     * Set by both startContent methods. Image app objects are decoded relative to it, and onResume
     * reads the text features from it.
     */
    private static String mContentDir;
    private MGLSurfaceView mGlView;
    /**
     * Chosen in init from the screen size class: 1.0 for xlarge, 1.5 for large, 2.0 for normal and
     * 1.0 for small. A screen whose size bits match none of these keeps the earlier value, which
     * starts at 1.0.
     */
    private static float mDpiScale = 1.0f;

    /**
     * All four are written by positionGlView. Half the difference between a display size and a
     * content size is the offset that app objects and the camera preview add to the core's content
     * coordinates.
     */
    private static double mContentWidth;    // on-screen content width
    private static double mContentHeight;   // on-screen content height
    private static double mDisplayWidth;    // on-screen view width
    private static double mDisplayHeight;   // on-screen view height
    /**
     * Set by notifyOrientationChanged and cleared by the next onLayout once it has refitted the GL
     * view.
     */
    private static boolean mOrientationChanged = false;
    /**
     * While true, onLayout lets the device sensor rotate the activity freely instead of applying
     * the content's orientation. setOrientationForVideo sets it and onPause clears it.
     */
    private static boolean mRotatableVideo = false;
    /**
     * Records that free rotation was allowed. update1 clears it again, together with mpageChanged,
     * when it toggles antialiasing.
     */
    private static boolean mRotatableSensorChanged = false;
    /**
     * Set each time the core reports a page name in update1, and cleared together with
     * mRotatableSensorChanged.
     */
    private static boolean mpageChanged = false;
    /**
     * Last page name reported by the core. The page listeners fire only when a new report differs
     * from it.
     */
    private static String pageName = "";

    /**
     * Maps the core's app object id to its view and the last info seen. It is static so that the
     * static bringAppObjectsToFront, called from positionView, can reach it.
     */
    private static HashMap<Long, AppObjectData> mAppObjects = new HashMap<Long, AppObjectData>();

    private CameraPreview mPreview = null;
    private Camera mCamera = null;
    /**
     * numberOfCameras and defaultCameraId are fixed in init. cameraCurrentlyLocked is the index of
     * the open camera, used to pick the next camera and the capture path.
     */
    private int numberOfCameras;

    private int defaultCameraId;
    private int cameraCurrentlyLocked;

    /**
     * 0 means videos are tracked and 250 means they are not. In this class only isTrackVideos
     * reads it.
     */
    private int vidStationaryDelay = 0;
    /**
     * HandlerCallback posts itself again only while this is true. onPause clears it, so the loop
     * ends at its next run.
     */
    private boolean mRunMainLoop = true;
    private Handler mMainLoopHandler = new Handler();
    /**
     * The callback object is made once and reused for every post, so the loop never has more than
     * the callbacks that onResume posts.
     */
    private HandlerCallback mMainLoopCallback = new HandlerCallback();

    public static boolean mPreserveAspectRatio = true;
    private static boolean mShowAppLayer = true;

    private MImageView mAspectBar1;
    private MImageView mAspectBar2;

    private Sensor mGyroscope; // 자이로 스코프  
    private Sensor accSensor;

    private boolean firstview = true;   //첫 화면 여부
    /**
     * Set by startContent(dir, isLocal). onResume then leaves the loop to the host, which must
     * call update() itself.
     */
    private boolean mHostRunsLoop = false;
    /**
     * Result of the GL view's update in update1. update2 swaps buffers only when it is true, so
     * the two calls must come in pairs, update1 first.
     */
    private boolean mGlRedraw = false;
    private ContentInfo mContentInfo;
    /**
     * Time in milliseconds of the last app object change, or 0 when objects are settled.
     * appObjectsChanged tests it against 0.
     */
    private long mAppObjectsChangedTime = 0;
    private double mOrigContentWidth;
    private double mOrigContentHeight;
    private Activity mActivity;

    private static View toolbarLayoutView;     // 툴바 메뉴 layout
    /**
     * Width given to the toolbar by update2. setMenuButtonLayout and onConfigurationChanged read
     * it from the default display.
     */
    private int screenWidth;                        // 화면 넓이(가로)

    /**
     * Static and created anew by every init, so the latest layout's manager is the one that the
     * toolbar's search button and the loop's dim check use.
     */
    public static MemoManager mMemoManager;

    /**
     * Toggles the toolbar unless a video is shown in full screen.
     */
    public static void callbackClickEmptySpace() {
        // toolbarLayoutView is set only by a successful startContent; before that it is null. A
        // set listener is told instead.
        if (mOnClickEmptySpaceListener != null) {
            mOnClickEmptySpaceListener.onClickEmptySpace();
        } else if (!VideoManager.isFullScreen()) {
            if (openToolbar) {
                toolbarLayoutView.setVisibility(View.GONE);
                openToolbar = false;
            } else {
                toolbarLayoutView.setVisibility(View.VISIBLE);
                openToolbar = true;
            }
        }
    }

    /**
     * The core fills these flags on every update1 call. Each flag is read there as a one-time
     * request, for example to take a picture or open a URL.
     */
    private SupportInfo mSupportInfo = new SupportInfo();
    /**
     * Clip rectangle per app object view, in this layout's coordinates. positionAppObjects fills
     * it, dispatchDraw reads it, and it loses an entry when its object is removed.
     */
    private HashMap<View, Rect> mViewClipRegions = new HashMap<View, Rect>();

    private static boolean openToolbar;                    // 메뉴상태 true일때 메뉴 켜져있음 메뉴 진입 처음은 false
    /**
     * Feature flags given by toolBarUseMenuSelect. setMenuButtonLayout hides the buttons of any
     * flag that is false, so they must be set before content is opened.
     */
    private static boolean useBookmarks, useTextSearch, useTocontentsPage, useAspect;

    /**
     * Set from outside through callbackHasBookmark. It is shown only when the core next reports a
     * page name.
     */
    private static boolean hasBookmark;

    /**
     * EditText per core text edit id, kept after closing so that a later open of the same id
     * reuses the view and its text. lastEditTextId is the one a close request hides.
     */
    private HashMap<Long, EditText> mTextEditObjects = new HashMap<Long, EditText>();
    private Long lastEditTextId = 0L;
    /**
     * Scratch object that the core fills for each app object in turn. A clone, not this object, is
     * stored as an object's last info.
     */
    private AppObjectInfo mAppObjectInfo = new AppObjectInfo();
    /**
     * Top-left corner of the GL view in this layout, recomputed by positionGlView.
     */
    private Point mContentOrigin = new Point();
    /**
     * Keys are pointer ids and values are points relative to the GL view, added on press and
     * removed on release. Moves are sent only for pointers found here.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Point2D> mEventPrevCoords = new HashMap<Integer, Point2D>();// 이전 이벤트의 좌표값 저장하는 해쉬맵
    private Point2D mEventPt = new Point2D();

    /**
     * The layout and dialog are built once in init. Every text edit field is added to the layout,
     * and the dialog is shown whenever the core opens a field.
     */
    LinearLayout editTextViewlayout;// 텍스트 에딧 띄우기 레이아웃
    AlertDialog.Builder alert_builder;// 텍스트에딧 알랏다이얼로그
    AlertDialog alert;

    ///////////////////////////////////////////////
    //     Interface Implementation Space        //
    ///////////////////////////////////////////////
    public static OnErrorListener mOnErrorListener = new OnErrorListener() {
        @Override
        public void onError(int errorCord) {
            // The default handler only logs the code. The field is static, so setOnErrorListener
            // replaces it for every instance.
            Log.e("DBPlayer", "onErrorCord : " + errorCord);
        }
    };
    protected static OnBookmarkChangeListener mOnBookmarkChangeListener = new OnBookmarkChangeListener() {
        // Default does nothing. The field is static, so a listener set on one instance serves all
        // of them.
        @Override
        public void onBookmarkChange(int page, int scene, boolean on) {
        }
    };
    protected OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageChange(int page, int scene) {
        }
    };
    protected OnShareListener mOnShareListener = new OnShareListener() {
        @Override
        public void onShare() {
        }
    };
    protected OnCloseListener mOnCloseListener = new OnCloseListener() {
        @Override
        public void onClose() {
            // Default close ends the hosting activity. update1 calls it for the "__close"
            // broadcast message.
            mActivity.finish();
        }
    };
    protected OnMessageListener mOnMessageListener = new OnMessageListener() {
        @Override
        public void onMessage(String msg) {
            // "__capture" saves a full GL capture and shows a toast when a path comes back. Any
            // message starting with "capture" sets the wallpaper instead, and "__capture" does not
            // start with it.
            if (msg.contentEquals("__capture")) {
                String path = screenCapture(true);
                if (path != null) {
                    Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
                }
            }

            if (msg.startsWith("capture")) {
                setWallpaper();
            }
        }
    };

    /**
     * Listeners a host sets for events of the content; each set one takes the place of the
     * layout's own handling of that event. Null until set.
     */
    public interface OnLaunchAppListener {
        public void onLaunchApp(String url);
    }

    public interface OnPageChangedListener {
        public void onPageChanged(String pageName);
    }

    public interface OnshareMsgListener {
        /**
         * shareMsg and shareMsgtype are passed exactly as the core set them in SupportInfo.
         */
        public void onshareMsg(String shareMsg, int shareMsgtype);
    }

    public interface OnSceneCorrectMessageListener {
        /**
         * Called once for each scene message that the core holds, with its page, correct answer
         * count and total question count.
         */
        public void onSceneCorrectMessage(int page, int correct, int total);
    }

    public interface OnScorePopupListener {
        /**
         * Receives rateScorePopup and takes the place of the built-in score dialog.
         */
        public void onScorePopup(int score);
    }

    public interface OnClickEmptySpaceListener {
        public void onClickEmptySpace();
    }

    public interface OnHasBookmarkListener {
        /**
         * Takes the place of the toolbar's bookmark icon, both on page reports and on bookmark
         * broadcast messages.
         */
        public void onHasBookmark(boolean hasBookmark);
    }

    protected OnLaunchAppListener mOnLaunchAppListener;
    protected OnPageChangedListener mOnPageChangedListener;
    protected OnshareMsgListener mOnshareMsgListener;
    protected OnSceneCorrectMessageListener mOnSceneCorrectMessageListener;
    protected OnScorePopupListener mOnScorePopupListener;
    // Static, as callbackClickEmptySpace is.
    protected static OnClickEmptySpaceListener mOnClickEmptySpaceListener;
    protected OnHasBookmarkListener mOnHasBookmarkListener;
    ////////////////////////////////////////////////
    //          End Implementation Space          //
    ////////////////////////////////////////////////
    public MTopLayout(Context context) {
        super(context);
        // The context is cast to Activity, so inflating this view with any other context throws
        // ClassCastException.
        init((Activity) context);
    }

    public MTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity) context);
    }

    public MTopLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((Activity) context);
    }

    /**
     * 툴바 버튼들의 크기를 정하고 사용하지 않는 버튼은 숨기는 메소드
     */
    private void setMenuButtonLayout() {
        // Each of the six toolbar buttons is sized with these same two values through
        // ViewLayout.setLayoutParam.
        final int button_Width = 72;
        final int button_Height = 72;

        //메뉴 위치, 클릭 이벤트 범위    
        toolbarLayoutView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        // Read here so that update2 can stretch the toolbar across the whole screen width from the
        // first frame.
        screenWidth = display.getWidth();

        // Ids are looked up by name in the host package at run time, so the toolbar layout must
        // define every one of these names, or findViewById returns null.
        ViewLayout.setLayoutParam(mActivity, toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmarkList", "id", mActivity.getPackageName())), button_Width, button_Height, ViewLayout.NONE, ViewLayout.NONE);
        ViewLayout.setLayoutParam(mActivity, toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName())), button_Width, button_Height, ViewLayout.NONE, ViewLayout.NONE);
        ViewLayout.setLayoutParam(mActivity, toolbarLayoutView.findViewById(getResources().getIdentifier("btnTextsearch", "id", mActivity.getPackageName())), button_Width, button_Height, ViewLayout.NONE, ViewLayout.NONE);
        ViewLayout.setLayoutParam(mActivity, toolbarLayoutView.findViewById(getResources().getIdentifier("btnContentsList", "id", mActivity.getPackageName())), button_Width, button_Height, ViewLayout.NONE, ViewLayout.NONE);
        ViewLayout.setLayoutParam(mActivity, toolbarLayoutView.findViewById(getResources().getIdentifier("btnHome", "id", mActivity.getPackageName())), button_Width, button_Height, ViewLayout.NONE, ViewLayout.NONE);
        ViewLayout.setLayoutParam(mActivity, toolbarLayoutView.findViewById(getResources().getIdentifier("btnThumbnail_toolbar", "id", mActivity.getPackageName())), button_Width, button_Height, ViewLayout.NONE, ViewLayout.NONE);

        // Bookmark list and bookmark toggle share the one flag. Text search and the contents list
        // each have their own flag.
        if (!getUseBookmarks()) {
            toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmarkList", "id", mActivity.getPackageName())).setVisibility(View.GONE);
            toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName())).setVisibility(View.GONE);
        }

        if (!getUseTextSearch()) {
        	  toolbarLayoutView.findViewById(getResources().getIdentifier("btnTextsearch", "id", mActivity.getPackageName())).setVisibility(View.GONE);
        }

        if (!getTocontentsPage()) {
            toolbarLayoutView.findViewById(getResources().getIdentifier("btnContentsList", "id", mActivity.getPackageName())).setVisibility(View.GONE);
        }

        // Home and thumbnail buttons are shown whatever the flags say.
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnHome", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnThumbnail_toolbar", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
    }

    private void setMenuButtonEvent() {
        // Each button only forwards to CoreLib or the memo manager. Hiding a button in
        // setMenuButtonLayout does not remove its listener.
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmarkList", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CoreLib.onClickBookmarkList();
            }
        });
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CoreLib.onClickBookmark();
            }
        });
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnTextsearch", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Search opens with an empty query.
                mMemoManager.onSearch("");
            }
        });
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnContentsList", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CoreLib.onClickContentsList();
            }
        });
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnHome", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CoreLib.onClickHome();
            }
        });
        toolbarLayoutView.findViewById(getResources().getIdentifier("btnThumbnail_toolbar", "id", mActivity.getPackageName())).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CoreLib.onClickThumbnail();
            }
        });
    }

    /**
     * @param dirName
     * @param docName
     */
    public void openContent(String dirName, String docName) {
        // dirName is the content directory and docName a file inside it. The full path is the two
        // joined with "/".
        startContent(dirName, docName);
    }

    public void openContent(String dirName) {
        // An empty document name makes startContent look for the default file names.
        startContent(dirName, "");
    }

    private void startContent(String dirName, String docName) {

        // The core is set up again before every load, so content opened earlier does not carry
        // over.
        CoreLib.init();

        String fullName = dirName;

        // With directory "d" and no document name, "d/document.dbx" is tried first, then
        // "d/document.st". When neither exists, the error listener hears ERROR_NOT_FOUND_FILE and
        // the activity finishes.
        if (docName.equals("")) {
            fullName += "/" + DOC_FILE_DBX;
            File file = new File(fullName);

            if (!file.exists()) {
                fullName = dirName + "/" + DOC_FILE_ST;
                File file_st = new File(fullName);
                if (!file_st.exists()) {
                    if(mOnErrorListener != null){
                    	mOnErrorListener.onError(OnErrorListener.ERROR_NOT_FOUND_FILE);
                    }
                    mActivity.finish();
                    return;
                }
            }

        } else {
            // A given document name must exist exactly. No fallback name is tried.
            fullName += "/" + docName;
            File file = new File(fullName);

            if (!file.exists()) {
                if (mOnErrorListener != null) {
                	mOnErrorListener.onError(OnErrorListener.ERROR_NOT_FOUND_FILE);
                }
                mActivity.finish();
                return;
            }
        }

        if (fullName.equals("")) {

            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_NOT_LOAD_GL_VIEW);
            }
            mActivity.finish();
        } else {
            // The GL view is given the path before the core loads the file.
            mGlView.startContent(fullName);
        }

        // Any video player left from earlier content is hidden before the new load.
        VideoManager.hideVideoPlayer();
        final String errStr = CoreLib.loadContent(fullName, 0, 0, null);

        // Only the exact string "NO_ERROR" counts as success. Any other text is an error, and
        // known texts map to particular listener codes.
        if (errStr.contentEquals("NO_ERROR")) {
            setContentDir(dirName);

            // The core fills the content info, whose orientation sets up the memo manager and
            // whose size positionGlView later uses to fit the GL view.
            ContentInfo contentInfo = new ContentInfo();
            CoreLib.getContentInfo(contentInfo);

            mMemoManager.setOrientation(contentInfo.getOrientation());
            setContentInfo(contentInfo);

            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The toolbar is inflated by resource name, added as a child and brought to front so
            // it draws above the GL view and app objects.
            toolbarLayoutView = li.inflate( getResources().getIdentifier("ntv_topmenubar", "layout", mActivity.getPackageName()), null);

            if (toolbarLayoutView != null) {
                setMenuButtonLayout();
                setMenuButtonEvent();

                addView(toolbarLayoutView);
                toolbarLayoutView.bringToFront();
            }

            openToolbar = false;
            // The toolbar starts hidden with openToolbar false, so the first tap on empty space
            // shows it. Clearing firstview lets onResume, onLayout and the loop act.
            toolbarLayoutView.setVisibility(View.INVISIBLE);
            firstview = false;
        } else if (errStr.contentEquals("Could not open file: Object version mismatch")) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_OBJECT_VERSION_MISSMATCH);
            }
            errorMessage(errStr);
        } else if (errStr.contentEquals("Could not open file: Could not read blocked Actions")) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_ACTION_VERSION_MISSMATCH);
            }
            errorMessage(errStr);
        } else if (errStr.contentEquals("Could not open file: The content produced in the later version.")) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_CONTENTS_VERSION_LATER);
            }
            errorMessage(errStr);
        } else {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_NOT_LOAD_FILE);
            }
            errorMessage(errStr);
        }

    }

    /**
     * Joins this layout to content that the host has already loaded with CoreLib.loadContent: no
     * second load and no toolbar of its own. With isLocal the content lies in the app's own
     * storage rather than in dir. The host runs the main loop and calls update().
     */
    public void startContent(String dir, boolean isLocal) {
        // With isLocal the app's internal files directory takes the place of dir.
        String dirName = isLocal ? mActivity.getFilesDir().getAbsolutePath() : dir;
        // The second name is used whenever the first is missing, without checking that it exists.
        // No error is reported on this path.
        String fullName = dirName + "/" + DOC_FILE_DBX;
        if (!new File(fullName).exists()) {
            fullName = dirName + "/" + DOC_FILE_ST;
        }
        mGlView.startContent(fullName);
        setContentDir(dirName);

        ContentInfo contentInfo = new ContentInfo();
        // Reads the content info of what the core already holds, since this method calls neither
        // CoreLib.init nor loadContent.
        CoreLib.getContentInfo(contentInfo);
        mMemoManager.setOrientation(contentInfo.getOrientation());
        setContentInfo(contentInfo);

        // toolbarLayoutView is static, so setting it to null here also leaves any toolbar of
        // another instance unplaced by update2.
        toolbarLayoutView = null;
        openToolbar = false;
        // Makes onResume leave the main loop to the host.
        mHostRunsLoop = true;
        firstview = false;
    }

    private void init(Activity activity) {

        this.mActivity = activity;
        // A new layout starts without the static listener an earlier host may have set.
        mOnClickEmptySpaceListener = null;
        //onDraw 를 호출하게해주는 메소드
        setWillNotDraw(false);

        // The broadcast queue that update1 drains is set up before any update can run.
        BroadcastMessageQueue.init();

        // The size values are compared with bitwise AND, so order matters: a large screen (value
        // 3) would also pass the normal (2) and small (1) tests. Checking from xlarge down picks
        // the right branch.
        int screenLayout = getResources().getConfiguration().screenLayout;

        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mDpiScale = 1.0f;
        } else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mDpiScale = 1.5f;
        } else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            mDpiScale = 2.0f;
        } else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            mDpiScale = 1.0f;
        }

        ///////////////////////////////////////////////
        //                    DPI                    //
        ///////////////////////////////////////////////
        Resources resources = activity.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        // scaledDensity is the display density multiplied by the user's font scale, and it is
        // handed to the GL view.
        float scaledDensity = metrics.scaledDensity;
        ///////////////////////////////////////////////

        mGlView = new MGLSurfaceView(activity, this, scaledDensity);

        // The GL view is the first child added here, so it is drawn before and beneath every child
        // added later.
        addView(mGlView);
        VideoManager.init(activity, this);

        // Without camera hardware there are no cameras. Before Gingerbread one camera at index 0
        // is assumed. Otherwise every camera is scanned and the last back-facing index wins, and
        // defaultCameraId stays 0 when none faces back.
        if (!checkCameraHardware(mActivity)) {
            numberOfCameras = 0;
            defaultCameraId = 0;
        }else{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                numberOfCameras = 1;
                defaultCameraId = 0;
            } else {
                numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        defaultCameraId = i;
                    }
                }
            }
        }

        // The two bars are children that update2 sizes over the letterbox areas beside or above
        // and below the content.
        mAspectBar1 = new MImageView(mActivity);
        addView(mAspectBar1);

        mAspectBar2 = new MImageView(mActivity);
        addView(mAspectBar2);

        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Only the accelerometer is fetched here. onResume registers it, and the sensor callbacks
        // of this class do nothing with its events.
        accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mMemoManager = new MemoManager(mActivity, this);
        // init is called right after construction, so the memo manager is ready before any content
        // is opened.
        mMemoManager.init();

        editTextViewlayout = new LinearLayout(mActivity);                //텍스트 에디트 객체 띄울 레이아웃 생성

        alert_builder = new AlertDialog.Builder(mActivity);                //텍스트 에디트 객체 띄울 알랏다이얼로그 생성
        // The OK button only dismisses the dialog. The text reaches the core through each field's
        // editor action and text watcher, not through this button.
        alert = alert_builder.create();
        alert.setTitle(getResources().getString(getResources().getIdentifier("input_text_messege", "string", mActivity.getPackageName()))); //텍스트 에디트 객체 띄울 알랏다이얼로그의 타이틀
        alert.setView(editTextViewlayout);
        alert.setButton(getResources().getString(getResources().getIdentifier("ok", "string", mActivity.getPackageName())), new DialogInterface.OnClickListener() {    //ok 버튼 클릭 이벤트 함수
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }

    ///////////////////////////////////////////////
    //               Sensor Space                //
    ///////////////////////////////////////////////
    private SensorManager mSensorManager;

    public void onResume() {

        // Before any content has been started, resume does nothing, so no loop runs and no sensor
        // is registered.
        if (!firstview) {
            AudioManager.loadAllAudio();   // On resume all audio needs to be loaded again
            VideoManager.resume();

            CoreLib.resume();

            // Both listeners are registered with normal delay. onPause removes every registration
            // of this listener at once.
            mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.i("DBPlayer", "LoadXml path =" + getContentDir());
            // The result of reading text features from the content directory is only logged and
            // does not stop resume.
            if (CoreLib.readTextFeatures(getContentDir())) {
                Log.i("DBPlayer", "LoadXml Complated");
            } else {
                Log.i("DBPlayer", "LoadXml Failed");
            }
            // A host that joined the layout runs the main loop itself.
            mRunMainLoop = !mHostRunsLoop;
            if (mRunMainLoop) {
                mMainLoopHandler.post(mMainLoopCallback);
            }
        }

    }

    public void onPause() {
        // Audio is saved before video and core pause, and the camera is released so that other
        // apps can use it while paused.
        AudioManager.saveAllAudio();   // On pause all audio needs to be saved
        VideoManager.pause();
        CoreLib.pause();
        disableCameara();

        // A callback already posted still runs once, sees the flag and does not post itself again.
        mRunMainLoop = false;
        mSensorManager.unregisterListener(this);
        // Cleared so that the next layout after resume applies the content's own orientation
        // again.
        mRotatableVideo = false;
    }

    public void onDestroy() {

        // The previous page is saved before the video, GL view and audio are torn down, and the
        // core is uninitialised last because the earlier steps still call into it.
        CoreLib.saveMemoryPreviousPage();
        VideoManager.onDestroy();

        removeView(mPreview);

        mGlView.onDestroy();

        AudioManager.stopAllAudio();

        // Resets the scale rates that ViewLayout keeps for the toolbar buttons.
        ViewLayout.setWidthRate(ViewLayout.NONE);
        ViewLayout.setHeightRate(ViewLayout.NONE);

        CoreLib.uninit();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is the largest right and bottom edge among visible children. For
        // example, a child at x 100 with width 300 and another at x 0 with width 350 give a width
        // of 400.
        int count = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;

        // Every child is measured before its measured size is read in the loop below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams vlp = child.getLayoutParams();

                if (vlp instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) vlp;
                    int childRight = lp.x + child.getMeasuredWidth();
                    int childBottom = lp.y + child.getMeasuredHeight();
                    maxWidth = Math.max(maxWidth, childRight);
                    maxHeight = Math.max(maxHeight, childBottom);
                }
            }
        }

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        // update1 calls measure(0, 0). A spec of 0 is UNSPECIFIED, so resolveSize returns the
        // computed size as it is.
        setMeasuredDimension(
                resolveSize(
                        Math.max(maxWidth, getSuggestedMinimumWidth()),
                        widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without parameters get this type at 0,0, which lets positionView and
        // onLayout cast their parameters.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * A host told of a configuration change: the next layout pass refits the content, and the memo
     * views of content that follows the device take the new orientation.
     */
    public void notifyOrientationChanged(int orientation) {
        mOrientationChanged = true;
        // Content orientation 2 follows the device. A landscape device maps to 0 and anything else
        // to 1, the same codes onLayout uses for fixed landscape and portrait.
        if (mContentInfo != null && mContentInfo.getOrientation() == 2) {
            mMemoManager.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
        }
        requestLayout();
    }

    public static void setOrientationForVideo(boolean value) {
        // The value takes effect on the next layout pass.
        mRotatableVideo = value;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // App objects are hidden during full-screen video, and handleAppObjects also skips
        // operations then.
        if (VideoManager.isFullScreen()) {
            setAppObjecetsVisible(false);
        }

        // A rotatable video overrides the content setting and lets the sensor rotate freely. The
        // flag it leaves lets update1 toggle antialiasing after the video ends.
        if (mRotatableVideo) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mRotatableSensorChanged = true;
        } else if(!firstview) {
            switch (mContentInfo.getOrientation()) {
                case 2:
                    // 자동회전: 콘텐츠 비율에 맞는 방향으로 고정
                    if (mContentWidth < mContentHeight) {
                        // For example, content fitted to 600 by 1000 asks for sensor portrait, and
                        // 1000 by 600, or a square, asks for sensor landscape.
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }

                    break;
                // 0 fixes landscape and 1 fixes portrait, each still allowing the sensor to pick
                // between the two opposite rotations. Other values make no request.
                case 0:
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case 1:
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
            }
        }

        if (mOrientationChanged) {
            // The content is refitted only after a reported orientation change. onSizeChanged
            // covers size changes on its own.
            positionGlView();
            mOrientationChanged = false;
        }

        // Each child is placed at its parameters' x and y with its measured size. Children with
        // other parameter types are not placed.
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams vlp = child.getLayoutParams();
                if (vlp instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) vlp;
                    int childLeft 	= lp.x;
                    int childTop 	= lp.y;

                    child.layout(childLeft, childTop,
                            childLeft + child.getMeasuredWidth(),
                            childTop + child.getMeasuredHeight());
                }
            }
        }

    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Offsets from this layout's top-left corner, set by positionView and read by onMeasure
         * and onLayout.
         */
        public int x;
        public int y;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            // Copying from another parameter type keeps width and height and leaves x and y at 0.
            super(source);
        }

    }

    @Override
    public void dispatchDraw(Canvas canvas) {

        // While app objects are changing, the loop only invalidates. Then update1 runs here before
        // the children are drawn, and update2 after, so the GL buffers are swapped once per frame.
        if (appObjectsChanged()) {
            update1();
        }
        long drawTime = getDrawingTime();
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                Rect clipRegion = mViewClipRegions.get(child);
                // The clip holds for this child alone; the children drawn after it are not clipped.
                int saveCount = canvas.save();
                if (clipRegion != null) {
                    // The rectangle is in this layout's coordinates. It is intersected with the
                    // canvas's clip: apps targeting API 28 or later may clip only with INTERSECT
                    // or DIFFERENCE, and REPLACE throws there.
                    canvas.clipRect(clipRegion, Region.Op.INTERSECT);
                }
                drawChild(canvas, child, drawTime);
                canvas.restoreToCount(saveCount);
            }
        }

        if (appObjectsChanged()) {
            update2();
        }
    }

    /**
     * True from an app object change until a later update1 finds more than
     * mAppObjectsChangedReportDuration passed with no change.
     */
    public boolean appObjectsChanged() {
        return mAppObjectsChangedTime > 0;
    }

    private void update1() {
        // The core refills every flag before they are checked, so each flag below is a request for
        // this update alone.
        CoreLib.checkSupportInfo(mSupportInfo);

        if (mSupportInfo.photoTakePicture) {
            takePictureCamera();
        }

        if (mSupportInfo.photoCameraSwitch) {
            switchCameraFrontBehind();
        }

        // A photo save captures the rectangle that the core gave in the photoSave fields, and only
        // when no camera is open.
        if (mSupportInfo.photoSave) {
            if (mCamera == null) {
                String path = screenCapture(false);
                Log.i("DBPlayer", path + "");
                if (path != null) {
                    Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Opens an image picker for result with request code 111. The result goes back to the
        // activity, not to this layout.
        if (mSupportInfo.photoAlbum) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            mActivity.startActivityForResult(intent, 111);
        }

        // The request toggles: a closed camera is opened and an open one is released.
        if (mSupportInfo.photoCameraOn) {
            Log.i("DBPlayer", "Core Call ActiveCamera");
            if (mCamera == null) {

                Log.i("DBPlayer", "photoCameraOn Parameter : " + mSupportInfo.photoCameraOnX + " / " + mSupportInfo.photoCameraOnY + " / " + mSupportInfo.photoCameraOnWidth + " / " + mSupportInfo.photoCameraOnHeight);

                // The core's coordinates are shifted by half of each letterbox margin. For
                // example, a display 1280 wide with content 1066 wide gives dx 107, so core x 10
                // becomes 117.
                int dx = (int) ((mDisplayWidth - mContentWidth) / 2.0);
                int dy = (int) ((mDisplayHeight - mContentHeight) / 2.0);
                activeCamera(mSupportInfo.photoCameraOnX + dx, mSupportInfo.photoCameraOnY + dy, mSupportInfo.photoCameraOnWidth, mSupportInfo.photoCameraOnHeight);
            } else {
                disableCameara();
            }
        }

        // Both off flags release the camera in the same way.
        if (mSupportInfo.cameraOff) {
            disableCameara();
        }

        if (mSupportInfo.photoCameraOff) {
            disableCameara();
        }
        if (mSupportInfo.clearSelectedTextPart) {
            mMemoManager.clearSelectedTextPart();
        }

        if (mSupportInfo.showSelectedTextPart) {
            mMemoManager.showSelectedTextPart();
        }

        if (mSupportInfo.isSelectedMemo) {
            mMemoManager.isSelectedMemo();
        }

        if (mSupportInfo.showUrl) {
            String url = mSupportInfo.url;

            if (!url.contains("://")) {
                if (url.startsWith("https")) {
                    url = "https://" + url;
                } else if (url.startsWith("http")) {
                    url = "http://" + url;
                } else {
                    url = "http://" + url;
                }
            }
            Log.i("DBPlayer", "url:" + url);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // A failure to start the viewer, for example when no app handles the URI, is reported
            // as ERROR_NOT_OPEN_URL and logged.
            try {
                mActivity.startActivity(intent);
            } catch (Exception e) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(OnErrorListener.ERROR_NOT_OPEN_URL);
                }
                Log.i("DBPlayer", "Couldn't open URL: " + url + ". " + e.getMessage());
            }
        }

        if (mSupportInfo.setPreserveAspectRatio) {
            // The GL view is refitted at once, and update2 then resizes or zeroes the aspect bars
            // to match.
            mPreserveAspectRatio = mSupportInfo.preserveAspectRatio;
            positionGlView();
        }

        if (mSupportInfo.setShowAppLayer) {
            // Read by positionAppObjects, which hides every app object while it is false.
            mShowAppLayer = mSupportInfo.showAppLayer;
        }

        if (mSupportInfo.showAppLaunchUrl) {
            String url = mSupportInfo.appLaunchUrl;

            // tel: links use ACTION_DIAL, which opens the dialer with the number filled in rather
            // than placing the call. A set launch listener opens the URL instead.
            if (mOnLaunchAppListener != null) {
                mOnLaunchAppListener.onLaunchApp(url);
            } else if (url.startsWith("tel:")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                try {
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    // A failure here is reported to the error listener without a null check.
                    Log.i("DBPlayer", "Couldn't open appLaunchUrl: " + url + ". " + e.getMessage());
                    mOnErrorListener.onError(OnErrorListener.ERROR_NOT_APPLAUNCHURL);
                }
            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.i("DBPlayer", "Couldn't open appLaunchUrl: " + url + ". " + e.getMessage());
                    mOnErrorListener.onError(OnErrorListener.ERROR_NOT_APPLAUNCHURL);
                }
            }
        }

        // The page listeners fire only when the name differs from the last one, but the bookmark
        // state is shown on every page report.
        if (mSupportInfo.ispageName) {
            if (!pageName.equals(mSupportInfo.pageName)) {
                pageName = mSupportInfo.pageName;
                if (mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageChange(CoreLib.getMagazineDocumentTemplateCurArticle(), CoreLib.getMagazineDocumentTemplateCurScene());
                }
                if (mOnPageChangedListener != null) {
                    mOnPageChangedListener.onPageChanged(pageName);
                }
            }
            // A set bookmark listener is told in place of the toolbar icon.
            if (mOnHasBookmarkListener != null) {
                mOnHasBookmarkListener.onHasBookmark(hasBookmark);
            } else if (hasBookmark) {
                ((ImageView) toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName()))).setImageResource(getResources().getIdentifier("ntv_bookmark_button_on", "drawable", mActivity.getPackageName()));
            } else {
                ((ImageView) toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName()))).setImageResource(getResources().getIdentifier("ntv_bookmark_button_off", "drawable", mActivity.getPackageName()));
            }
            mpageChanged = true;
        }

        // Both share listeners can fire for the same request: the plain one first, then the one
        // given the message and its type.
        if (mSupportInfo.isshareMsg && mOnShareListener != null) {
            mOnShareListener.onShare();
        }

        if (mSupportInfo.isshareMsg && mOnshareMsgListener != null) {
            mOnshareMsgListener.onshareMsg(mSupportInfo.shareMsg, mSupportInfo.shareMsgType);
        }

        if (mSupportInfo.isVibrateAction) {
            Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // The time is passed to Vibrator.vibrate, which takes milliseconds.
            v.vibrate(mSupportInfo.vibrateActionTime);
        }

        // A set score listener takes the place of the built-in dialog, so only one of the two
        // runs.
        if (mSupportInfo.showScorePopup && mOnScorePopupListener != null) {
            mOnScorePopupListener.onScorePopup(mSupportInfo.rateScorePopup);
        } else if (mSupportInfo.showScorePopup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setPositiveButton(getResources().getString(getResources().getIdentifier("ok", "string", mActivity.getPackageName())), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setMessage("your score is " + mSupportInfo.rateScorePopup + ".");
            builder.show();
        }

        if (mSupportInfo.showAllQuestionPopup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setMessage(getResources().getString(getResources().getIdentifier("v_question_uncompleted_check", "string", mActivity.getPackageName()))).setNeutralButton(getResources().getString(getResources().getIdentifier("ok", "string", mActivity.getPackageName())), null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        if (mSupportInfo.checkSceneCorrectMessage) {
            Log.i("DBPlayer", "mSupportInfo.checkSceneCorrectMessage = " + mSupportInfo.checkSceneCorrectMessage);
        }

        // Messages are fetched by index from 0 to the count the core gives, and the listener is
        // called once for each.
        if (mSupportInfo.checkSceneCorrectMessage) {
            ArrayList<SceneCorrectMessage> scmList = new ArrayList<SceneCorrectMessage>();

            int count = CoreLib.getSceneCorrectMessageCount();
            for (int i = 0; i < count; i++) {
                SceneCorrectMessage scm = new SceneCorrectMessage();
                CoreLib.getSceneCorrectMessage(scm, i);
                scmList.add(scm);
                if (mOnSceneCorrectMessageListener != null) {
                    mOnSceneCorrectMessageListener.onSceneCorrectMessage(scm.getScenePage(), scm.getCorrectAnswerCnt(), scm.getTotalQuestionCnt());
                }
                Log.i("DBPlayer", i + " ScenePage : " + scm.getScenePage() + " CorrectAnswerCnt : " + scm.getCorrectAnswerCnt() + " TotalQuestionCnt : " + scm.getTotalQuestionCnt());
            }
        }

        // Every queued message is drained in this one update. Each message goes to the message
        // listener and then through every check below, so one message can trigger both a listener
        // and a built-in action.
        while (BroadcastMessageQueue.size() > 0) {

            final String m = BroadcastMessageQueue.poll();

            if (mOnMessageListener != null) {
                mOnMessageListener.onMessage(m);
            }

            if (m.contentEquals("__close")) {
                mOnCloseListener.onClose();
            }

            if (m.contentEquals("__capture")) {
                // Unlike the default message listener, which saves a file, this only captures a
                // bitmap and shows a toast.
                getScreenCaptrue();
            }

            if (m.startsWith("capture")) {
                setWallpaper();
            }

            // Any message starting with "__bookmarkon" or "__bookmarkoff" matches. The bookmark
            // change listener gets the current page and scene, and then either the has-bookmark
            // listener or the toolbar icon shows the new state.
            if (m.startsWith("__bookmarkon")) {
                if (mOnBookmarkChangeListener != null) {
                    mOnBookmarkChangeListener.onBookmarkChange(CoreLib.getMagazineDocumentTemplateCurArticle(), CoreLib.getMagazineDocumentTemplateCurScene(), true);
                }
                if (mOnHasBookmarkListener != null) {
                    mOnHasBookmarkListener.onHasBookmark(true);
                } else {
                    ((ImageView) toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName()))).setImageResource(getResources().getIdentifier("ntv_bookmark_button_on", "drawable", mActivity.getPackageName()));
                }

            }
            if (m.startsWith("__bookmarkoff")) {
                if (mOnBookmarkChangeListener != null) {
                    mOnBookmarkChangeListener.onBookmarkChange(CoreLib.getMagazineDocumentTemplateCurArticle(), CoreLib.getMagazineDocumentTemplateCurScene(), false);
                }
                if (mOnHasBookmarkListener != null) {
                    mOnHasBookmarkListener.onHasBookmark(false);
                } else {
                    ((ImageView) toolbarLayoutView.findViewById(getResources().getIdentifier("btnBookmark", "id", mActivity.getPackageName()))).setImageResource(getResources().getIdentifier("ntv_bookmark_button_off", "drawable", mActivity.getPackageName()));
                }

            }
        }

        // Antialiasing is flipped once when free rotation was allowed and has since ended, a page
        // was reported earlier, and this update reported none. Then both flags are cleared.
        if (mRotatableSensorChanged && !mRotatableVideo && mpageChanged && !mSupportInfo.ispageName) {
            mGlView.setAntialiasing(!mGlView.isAntialiasing());
            mpageChanged = false;
            mRotatableSensorChanged = false;
        }

        // The GL view is drawn now, and its buffers are swapped in update2 only when update
        // returned true.
        mGlRedraw = mGlView.update();
        if (mGlRedraw) {
            mGlView.draw();
        }


        // Operations run before positioning so that objects added in this update are placed in the
        // same pass.
        handleAppObjects();

        handleTextEditObjects();
        boolean appObjectChanged = positionAppObjects();

        long curTime = System.currentTimeMillis();

        // For example, a change at 5000 ms stores 5000. An update at 5800 keeps it, and one at
        // 6001 resets it to 0, ending the draw-driven updates.
        if (appObjectChanged) {
            mAppObjectsChangedTime = curTime;
        } else if ((curTime - mAppObjectsChangedTime) > mAppObjectsChangedReportDuration) {
            mAppObjectsChangedTime = 0;
        }
        // Measuring and laying out here applies the new child parameters in the same update
        // instead of waiting for a layout pass.
        measure(0, 0);
        layout(0, 0, getRight(), getBottom());
    }


    private void update2() {
        // Swaps only when update1 drew, so each swap matches one draw.
        if (mGlRedraw) {
            mGlView.swapBuffers();
        }

        int curWidth = (int) getContentWidth();
        int curHeight = (int) getContentHeight();

        // Pillarbox example: display 1280 by 800 with content 1066 by 800 gives barDim 107, bars
        // at x 0 and 1173. Letterbox example: display 800 by 1280 with content 800 by 500 gives
        // barDim 390, bars at y 0 and 890.
        if (mPreserveAspectRatio) {
            // A full-screen video's size replaces the content size, so the bars frame the video.
            if (VideoManager.isPlayingFullscreenVideo()) {
                curWidth = VideoManager.getVideoWidth();
                curHeight = VideoManager.getVideoHeight();
            }

            if (getDisplayHeight() == curHeight) {
                int barDim = (int) (getDisplayWidth() - curWidth) / 2;
                positionView(mAspectBar1, 0, 0, barDim, curHeight);
                positionView(mAspectBar2, (int) getDisplayWidth() - barDim, 0, barDim, curHeight);

            } else {
                int barDim = (int) (getDisplayHeight() - curHeight) / 2;
                positionView(mAspectBar1, 0, 0, (int) getDisplayWidth(), barDim);
                positionView(mAspectBar2, 0, (int) getDisplayHeight() - barDim, (int) getDisplayWidth(), barDim);
            }
        } else {
            // Zero-size bars take no area when the aspect ratio is not kept.
            positionView(mAspectBar1, 0, 0, 0, 0);
            positionView(mAspectBar2, 0, 0, 0, 0);
        }
        // screenWidth is refreshed on configuration changes, so the toolbar follows rotation.
        // A host that joined the layout to its content has no toolbar here.
        if (toolbarLayoutView != null) {
            positionView(toolbarLayoutView, 0, 0, screenWidth, toolbarLayoutView.getHeight());
        }
        // A full-screen video gets an empty region from VideoManager.setRegion.
        if (VideoManager.isFullScreen()) {
            VideoManager.setRegion(0, 0, 0, 0);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations refresh screenWidth in the same way, and an undefined orientation
        // leaves it as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Display display = mActivity.getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
        }
    }

    public void update() {
        // Hosts that run their own loop call this. update1 must come before update2 because
        // update2 uses its draw result.
        update1();
        update2();
    }

    /**
     * Called externally to stop (i.e. un-hide) a full screen video.
     */
    public void stopVideo() {
        // A full-screen video is deactivated. Otherwise the core is told the video stopped, both
        // in general and for VideoManager's current video id.
        if (VideoManager.isPlayingFullscreenVideo()) {
            VideoManager.deactivate();
        } else {
            CoreLib.notifyVideoStopped();
            CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);
        }
    }

    /**
     * Called externally to notify the core of a video error.
     */
    public void notifyVideoError() {
        // Reports the stop in both forms, the same way as stopVideo's non-full-screen branch.
        CoreLib.notifyVideoStopped();
        CoreLib.notifyVideoStoppedById(VideoManager.mVideoId);
    }

    private class HandlerCallback implements Runnable {
        @Override
        public void run() {
            // The callback posts itself again before its work, so the handler runs it once per
            // message for as long as the loop is on.
            if (mRunMainLoop) {
                mMainLoopHandler.post(this);
            }

            // While app objects are changing, the update runs from dispatchDraw instead
            if (appObjectsChanged()) {
                invalidate();
            } else {
                update();
            }

            // An open memo dim or a full-screen video hides the toolbar and marks it closed, so
            // the next tap on empty space opens it again.
            if (mMemoManager.getDim().getVisibility() == View.VISIBLE) {
                toolbarLayoutView.setVisibility(View.GONE);
                openToolbar = false;
            }

            if (VideoManager.isFullScreen()) {
                toolbarLayoutView.setVisibility(View.GONE);
                openToolbar = false;
            }
        }
    }

    private class AppObjectData {
        /**
         * The view shown for a core app object and the last info applied to it. It starts with a
         * fresh AppObjectInfo, against which positionAppObjects compares the core's first report.
         */
        private View view;
        private AppObjectInfo info;

        public AppObjectData(View view) {
            this.view = view;
            info = new AppObjectInfo();
        }
    }

    public static void positionView(View view, int x, int y, int w, int h) {
        if (view != null) {
            // A video view is shown and stacked in this order: video, then its controller, then
            // app objects, then the toolbar, so each later one ends above the earlier.
            if (view instanceof MVideoView) {
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
                VideoManager.bringControllerToFront();
                bringAppObjectsToFront();
                if (toolbarLayoutView != null) {
                    toolbarLayoutView.bringToFront();
                }
            }
            // The view must carry this class's LayoutParams or the cast throws. A null view is
            // ignored.
            LayoutParams rParams = (LayoutParams) view.getLayoutParams();
            rParams.x = x;
            rParams.y = y;
            rParams.width = w;
            rParams.height = h;
            view.setLayoutParams(rParams);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void handleAppObjects() {
        // No operations are fetched while a full-screen video plays.
        if (!VideoManager.isFullScreen()) {

            // Add or remove the app objects requested by the core
            if (CoreLib.existsAppObjectOperations()) {

                AppObjectOperation[] appObjOps = CoreLib.checkAppObjectOperations();

                for (AppObjectOperation appObjOp : appObjOps) {
                    Log.i("DBPlayer", "appobj type : " + appObjOp.type);
                    // type 1 adds an object; appObjectType 0 is an image, anything else a web view
                    if (appObjOp.type == 1) {
                        if (appObjOp.appObjectType != 0) {

                            // Web objects allow JavaScript and DOM storage. Links load in the same
                            // view because shouldOverrideUrlLoading loads them there itself.
                            WebView view = new WebView(mActivity);
                            view.getSettings().setJavaScriptEnabled(true);
                            view.getSettings().setDomStorageEnabled(true);
                            view.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return false;
                                }
                            });
                            // Mode 0 treats stringData as a URL to load, and any other mode as
                            // HTML text.
                            if (appObjOp.mode == 0) {
                                view.loadUrl(appObjOp.stringData);
                            } else {
                                view.loadData(appObjOp.stringData, "text/html", null);
                            }

                            mAppObjects.put(appObjOp.id, new AppObjectData(view));
                            view.requestFocus(View.FOCUS_DOWN);
                            // A press or release gives the web view focus so that fields in the
                            // page can take keyboard input. Returning false leaves the touch to
                            // the web view.
                            view.setOnTouchListener(new View.OnTouchListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                        case MotionEvent.ACTION_UP:
                                            if (!v.hasFocus()) {
                                                v.requestFocus();
                                            }
                                            break;
                                    }
                                    return false;
                                }
                            });
                            addView(view);

                        } else {
                            MImageView view = new MImageView(mActivity);
                            // The image file is relative to the content directory. When decoding
                            // fails, decodeFile returns null and the view shows nothing.
                            view.setImageBitmap(BitmapFactory.decodeFile(getContentDir() + "/" + appObjOp.stringData));
                            mAppObjects.put(appObjOp.id, new AppObjectData(view));
                            addView(view);
                        }
                    } else {
                        // Removing an object also drops its clip rectangle, so dispatchDraw no
                        // longer clips that view.
                        AppObjectData obj = mAppObjects.remove(appObjOp.id);
                        mViewClipRegions.remove(obj.view);
                        removeView(obj.view);
                    }
                }

                // The aspect bars are raised above newly added objects so that they keep covering
                // the letterbox areas.
                mAspectBar1.bringToFront();
                mAspectBar2.bringToFront();
            }
        }
    }

    private void handleTextEditObjects() {
        // Type 0 opens a field, by reusing the stored EditText for its id or by creating one, and
        // shows the dialog in both cases. Type 1 hides whichever field was opened last, whatever
        // id it carries.
        if (CoreLib.existsTextEditObjectOperations()) {
            TextEditObjectOperation[] textEditObjOps = CoreLib.checkTextEditObjectOperations();

            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            for (TextEditObjectOperation textEditObjOp : textEditObjOps) {

                // type 0 opens a text edit object, type 1 closes it
                if (textEditObjOp.type == 0) {

                    TextEditObjectInfo textEditObjectInfo = new TextEditObjectInfo();
                    // The core's field info is read for every open, but only a new field uses its
                    // size and style.
                    CoreLib.checkTextEditObjectInfo(textEditObjOp.id, textEditObjectInfo);

                    if (mTextEditObjects.containsKey(textEditObjOp.id)) {
                        mTextEditObjects.get(textEditObjOp.id).setVisibility(View.VISIBLE);
                        mTextEditObjects.get(textEditObjOp.id).setFocusable(true);
                        mTextEditObjects.get(textEditObjOp.id).setFocusableInTouchMode(true);
                        mTextEditObjects.get(textEditObjOp.id).requestFocus();
                        lastEditTextId = textEditObjOp.id;
                        inputMethodManager.showSoftInput(mTextEditObjects.get(textEditObjOp.id), InputMethodManager.SHOW_FORCED);
                    } else {

                        final EditText texteditView = new EditText(mActivity);
                        texteditView.setSingleLine();
                        texteditView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // setTextSize with a float uses scaled pixels, so pointSize follows the
                        // user's font scale.
                        texteditView.setTextSize(textEditObjectInfo.pointSize);
                        if (textEditObjectInfo.bold) {
                            texteditView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        }
                        // For example, bold and italic together give BOLD_ITALIC, and italic alone
                        // gives ITALIC.
                        if (textEditObjectInfo.italic) {
                            texteditView.setTypeface(Typeface.DEFAULT, textEditObjectInfo.bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
                        }

                        texteditView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

                        // Done sends the whole text once. The watcher below sends the text after
                        // every edit.
                        texteditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    CoreLib.setTextEditObjTextString(texteditView.getText().toString());
                                }
                                return false;
                            }
                        });

                        TextWatcher textWatcherInput = new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                CoreLib.textEditUpdate(s.toString());
                            }
                        };
                        texteditView.addTextChangedListener(textWatcherInput);

                        InputFilter[] filterArray = new InputFilter[1];
                        // A maximum length of 0 or less means no limit. Otherwise input stops at
                        // the core's maximum, for example 20 characters.
                        if (CoreLib.getTextMaxLength() <= 0) {
                            filterArray[0] = new InputFilter.LengthFilter(Integer.MAX_VALUE);
                        } else {
                            filterArray[0] = new InputFilter.LengthFilter(CoreLib.getTextMaxLength());
                        }
                        texteditView.setFilters(filterArray);

                        mTextEditObjects.put(textEditObjOp.id, texteditView);
                        lastEditTextId = textEditObjOp.id;
                        // New fields go into the dialog's layout, not into this layout, so they
                        // appear only inside the dialog.
                        editTextViewlayout.addView(texteditView);

                        texteditView.requestFocus();
                        inputMethodManager.showSoftInput(texteditView, InputMethodManager.SHOW_FORCED);
                    }
                    alert.show();
                } else if (textEditObjOp.type == 1) {
                    if (mTextEditObjects.get(lastEditTextId) != null) {
                        mTextEditObjects.get(lastEditTextId).setVisibility(View.GONE);
                        inputMethodManager.hideSoftInputFromWindow(mTextEditObjects.get(lastEditTextId).getWindowToken(), 0);
                    }
                }
            }
        }
    }

    /**
     * Each object's core info, given in content coordinates, is shifted by half of the letterbox
     * margins. With display 1280 by 800 and content 1066 by 800, dx is 107 and dy is 0, so an
     * object at (10, 20) is placed at (117, 20).
     */
    private boolean positionAppObjects() {

        boolean appObjectChanged = false;
        Iterator<Map.Entry<Long, AppObjectData>> it = mAppObjects.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<Long, AppObjectData> entry = it.next();

            long id = entry.getKey();
            AppObjectData data = entry.getValue();


            CoreLib.checkAppObjectInfo(id, mAppObjectInfo);
            int dx = (int) ((getDisplayWidth() - getContentWidth()) / 2.0);
            int dy = (int) ((getDisplayHeight() - getContentHeight()) / 2.0);


            positionView(data.view, mAppObjectInfo.x + dx, mAppObjectInfo.y + dy, mAppObjectInfo.width, mAppObjectInfo.height);
            // The clip rectangle gets the same shift and is built from a left or top edge plus a
            // size. For example, clipX 0 with clipWidth 500 gives left 107 and right 607.
            int clipLeft = mAppObjectInfo.clipX + dx;
            int clipTop = mAppObjectInfo.clipY + dy;
            int clipRight = clipLeft + mAppObjectInfo.clipWidth;
            int clipBottom = clipTop + mAppObjectInfo.clipHeight;
            mViewClipRegions.put(data.view, new Rect(clipLeft, clipTop, clipRight, clipBottom));

            // Any difference from the stored info marks a change and stores a clone, because the
            // scratch object is refilled for the next object.
            if (!AppObjectInfo.equals(mAppObjectInfo, data.info)) {
                appObjectChanged = true;
                data.info = mAppObjectInfo.clone();
            }

            // A hidden app layer hides every object. Otherwise each follows the core's visible
            // flag, with INVISIBLE keeping its space.
            if (mShowAppLayer) {
                if (mAppObjectInfo.visible) {
                    data.view.setVisibility(View.VISIBLE);
                } else {
                    data.view.setVisibility(View.INVISIBLE);
                }
            } else {
                data.view.setVisibility(View.INVISIBLE);
            }
        }
        return appObjectChanged;
    }

    /**
     * Fits the content into the view. With display 1280 by 800 and content 1024 by 768, the
     * content aspect 1.333 is below the display aspect 1.6, so the width becomes 800 × 1.333 =
     * 1066 and the height stays 800. The origin is then 640 − 533 = 107 by 0.
     */
    private void positionGlView() {

        int displayWidth = this.getWidth();
        int displayHeight = this.getHeight();

        // Before content is loaded, no size or origin changes.
        if (mGlView.isContentLoaded()) {

            mOrigContentWidth = mContentInfo.getWidth();
            mOrigContentHeight = mContentInfo.getHeight();

            double contentAspect = mOrigContentWidth / mOrigContentHeight;
            double displayAspect = ((double) displayWidth) / ((double) displayHeight);

            // Without aspect preservation, the content fills the whole display.
            setContentWidth(displayWidth);
            setContentHeight(displayHeight);

            if (mPreserveAspectRatio) {
                if (contentAspect > displayAspect) {
                    setContentHeight((int) (getContentWidth() / contentAspect));
                } else {
                    setContentWidth((int) (getContentHeight() * contentAspect));
                }
            }

            setDisplayWidth(displayWidth);
            setDisplayHeight(displayHeight);

            mContentOrigin.x = (int) ((displayWidth / 2) - ((getContentWidth() / 2.0)));
            mContentOrigin.y = (int) ((displayHeight / 2) - ((getContentHeight() / 2.0)));

            positionView(mGlView, mContentOrigin.x, mContentOrigin.y, (int) getContentWidth(), (int) getContentHeight());

            // The video controller is repositioned to the new content area.
            VideoManager.mControllerView.positionController();
        }
    }

    public boolean isTrackVideos() {
        return vidStationaryDelay == 0;
    }

    public void setTrackVideos(boolean trackVideos) {
        if (trackVideos) {
            vidStationaryDelay = 0;
        } else {
            vidStationaryDelay = 250;
        }
    }

    public void setAntialiasing(boolean antiAliasing) {
        mGlView.setAntialiasing(antiAliasing);
    }

    public boolean isAntialiasing() {
        return mGlView.isAntialiasing();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public void setContentInfo(ContentInfo contentInfo) {
        mContentInfo = contentInfo;
    }

    public ContentInfo getContentInfo() {
        return mContentInfo;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change refits the content before the superclass is told.
        positionGlView();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public static String getContentDir() {
        return mContentDir;
    }

    public static void setContentDir(String contentDir) {
        mContentDir = contentDir;
    }

    public static int getCurrentVideoTime() {
        return VideoManager.currentTime();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "UseSparseArrays"})
    public boolean onTouchEvent(MotionEvent event) {

        Point2D prevPt;
        boolean handled = false;

        // While the memo dim is showing, touches are only logged and false is returned, so no
        // event reaches the core.
        if (mMemoManager.getDim().getVisibility() == View.VISIBLE) {
            Log.i("DBPlayer", "onTouchEvent in dim");
        } else if (isTouchingInDrawingRegion(event)) {
            boolean propagate = true;

            boolean onVideo = (VideoManager.isPlaying() && VideoManager.isTouchingInVideoRegion(event));

            if (onVideo) {
                propagate = false;
            }

            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (!VideoManager.isFullScreen()) {
                        int thisPid = event.getPointerId(0);
                        // Point2D.set stores coordinates relative to the GL view, so the core gets
                        // content-local positions.
                        mEventPt.set(event.getX(0), event.getY(0));
                        mEventPrevCoords.put(thisPid, new Point2D(mEventPt));
                        CoreLib.pressEvent(thisPid, mEventPt.x, mEventPt.y, propagate);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (!VideoManager.isFullScreen()) {
                        // The pointer index comes from the upper bits of the action. For example,
                        // action 0x0105 is a pointer down with index 1.
                        int pointerIndex = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        int thisPid = event.getPointerId(pointerIndex);
                        mEventPt.set(event.getX(pointerIndex), event.getY(pointerIndex));
                        mEventPrevCoords.put(thisPid, new Point2D(mEventPt));
                        CoreLib.pressEvent(thisPid, mEventPt.x, mEventPt.y, propagate);
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (!VideoManager.isFullScreen()) {
                        int thisPid = event.getPointerId(0);
                        mEventPt.set(event.getX(0), event.getY(0));
                        // Releasing removes the pointer's stored position, so later moves for that
                        // id are not sent.
                        mEventPrevCoords.remove(thisPid);
                        CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y);
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_UP: {
                    if (!VideoManager.isFullScreen()) {
                        int pointerIndex = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        int thisPid = event.getPointerId(pointerIndex);
                        mEventPt.set(event.getX(pointerIndex), event.getY(pointerIndex));
                        mEventPrevCoords.remove(thisPid);
                        CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (!VideoManager.isFullScreen()) {
                        // Only pointers with a recorded press and a position changed since the
                        // last send are sent. The stored point is updated in place.
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            int thisPid = event.getPointerId(i);
                            mEventPt.set(event.getX(i), event.getY(i));
                            if ((prevPt = mEventPrevCoords.get(thisPid)) != null) {
                                if (!prevPt.equals(mEventPt)) {
                                    CoreLib.moveEvent(thisPid, mEventPt.x, mEventPt.y);
                                    prevPt.set(mEventPt);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Inside the drawing region the event counts as handled even during full-screen video,
            // when nothing is sent.
            handled = true;
        } else {
            // Outside the drawing region only releases are passed to the core
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_UP:
                    // Releases still reach the core so that a press begun inside the region is
                    // closed even when the finger leaves it.
                    if (!VideoManager.isFullScreen()) {
                        int thisPid = event.getPointerId(0);
                        mEventPt.set(event.getX(0), event.getY(0));
                        mEventPrevCoords.remove(thisPid);
                        CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y);
                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (!VideoManager.isFullScreen()) {
                        int pointerIndex = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        int thisPid = event.getPointerId(pointerIndex);
                        mEventPt.set(event.getX(pointerIndex), event.getY(pointerIndex));
                        mEventPrevCoords.remove(thisPid);
                        CoreLib.releaseEvent(thisPid, mEventPt.x, mEventPt.y);
                        handled = true;
                    }
                    break;

                default:
                    break;
            }
        }
        return handled;
    }


    private boolean isTouchingInDrawingRegion(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        LayoutParams layoutParam = (LayoutParams) mGlView.getLayoutParams();
        // The bounds are strict. With the GL view at x 107 and width 1066, a touch counts only for
        // x between 107 and 1173, not at either edge.
        return (x > layoutParam.x && x < layoutParam.x + layoutParam.width && y > layoutParam.y && y < layoutParam.y + layoutParam.height);
    }

    private Bitmap screenCaptureBitmap(boolean isFullScreen) {
        if (mGlView != null) {
            try {
                Log.i("DBPlayer", ((int) mSupportInfo.photoSaveX) + " / " + (mGlView.mHeight - (int) mSupportInfo.photoSaveY - (int) mSupportInfo.photoSaveHeight) + " / " + (int) mSupportInfo.photoSaveWidth + " / " + (int) mSupportInfo.photoSaveHeight);
                Log.i("DBPlayer", mGlView.mWidth + " / " + mGlView.mHeight);
                // The core's y is turned into a distance from the bottom: mHeight − photoSaveY −
                // photoSaveHeight, for example 800 − 100 − 200 = 500.
                return isFullScreen ? mGlView.screenCaptureBitmap() : mGlView.screenCaptureBitmap((int) mSupportInfo.photoSaveX, mGlView.mHeight - (int) mSupportInfo.photoSaveY - (int) mSupportInfo.photoSaveHeight, (int) mSupportInfo.photoSaveWidth, (int) mSupportInfo.photoSaveHeight);
            } catch (IOException e) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(OnErrorListener.ERROR_CAPTURE_FAULT);
                }
                e.printStackTrace();
            }
        }
        return null;
    }

    public String screenCapture(boolean isFullScreen) {
        if (mGlView != null) {
            try {
                Log.i("DBPlayer", ((int) mSupportInfo.photoSaveX) + " / " + (mGlView.mHeight - (int) mSupportInfo.photoSaveY - (int) mSupportInfo.photoSaveHeight) + " / " + (int) mSupportInfo.photoSaveWidth + " / " + (int) mSupportInfo.photoSaveHeight);
                Log.i("DBPlayer", mGlView.mWidth + " / " + mGlView.mHeight);
                // Returns the path of the saved image, or null on failure. The region uses the
                // same bottom-based y as screenCaptureBitmap.
                return isFullScreen ? mGlView.screenCapture() : mGlView.screenCapture((int) mSupportInfo.photoSaveX, mGlView.mHeight - (int) mSupportInfo.photoSaveY - (int) mSupportInfo.photoSaveHeight, (int) mSupportInfo.photoSaveWidth, (int) mSupportInfo.photoSaveHeight);
            } catch (IOException e) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(OnErrorListener.ERROR_CAPTURE_FAULT);
                }
                e.printStackTrace();
            }
            return null;
        } else {
            return null;
        }
    }

    /////////////////////////////////////////////////
    //         Camera Implementation Space         //
    /////////////////////////////////////////////////
    private void activeCamera(float x, float y, float width, float height) {

        if (checkCameraHardware(mActivity)) {
            // Content orientation 1, portrait, is refused on Eclair MR1 and earlier with an error
            // and a toast.
            if (getContentInfo().getOrientation() == 1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(OnErrorListener.ERROR_NOT_ACTIVE_CAMERA);
                }
                Toast.makeText(mActivity, "Camera Can't active, You need that update to GingerBread(SDK 2.3)", Toast.LENGTH_LONG).show();

            } else {
                if (mCamera == null) {
                    mPreview = new CameraPreview(mActivity, mActivity, defaultCameraId, this);

                    // The preview is inserted at child index 2 and stays invisible until a camera
                    // is attached.
                    this.addView(mPreview, 2);
                    mPreview.setVisibility(INVISIBLE);

                    // The preview is clamped to the GL view's size.
                    if (width > mGlView.mWidth)
                        width = mGlView.mWidth;
                    if (height > mGlView.mHeight)
                        height = mGlView.mHeight;

                    try {
                        // Camera.open with no argument opens the first back-facing camera, and
                        // cameraCurrentlyLocked records defaultCameraId for it.
                        mCamera = Camera.open();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(OnErrorListener.ERROR_NOT_OPEN_CAMERA);
                        }
                        System.gc();

                    }
                    // No camera was had (held by another app, or no back camera): the preview goes
                    // and the core is told the camera is off.
                    if (mCamera == null) {
                        disableCameara();
                        return;
                    }
                    cameraCurrentlyLocked = defaultCameraId;

                    mPreview.setCamera(mCamera, (int) width, (int) height);

                    positionView(mPreview, (int) x, (int) y, (int) width, (int) height);
                    mPreview.setVisibility(VISIBLE);
                    Log.i("DBPlayer", "cameraParameter in active : " + (int) x + " / " + (int) y + " / " + (int) width + " / " + (int) height);
                    Log.i("DBPlayer", "camera active");

                    // The core is told the camera is on only after the preview has been placed and
                    // shown.
                    CoreLib.setCoreCameraState(true);
                }
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            Log.i("DBPlayer", getChildAt(i).toString());
        }
    }

    private void switchCameraFrontBehind() {
        Log.i("DBPlayer", "switchCameraFrontBehind in MTopLayout");
        if (mCamera != null) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(OnErrorListener.ERROR_NOT_ACTIVE_CAMERA);
                }

            } else {
                if (numberOfCameras == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("Sorry, Can't using other Camera").setNeutralButton("Close", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                if (mCamera != null) {
                    mCamera.stopPreview();
                    mPreview.setCamera(null);
                    mCamera.release();
                    mCamera = null;
                }

                // The camera index cycles. With two cameras, index 0 moves to 1 and index 1 moves
                // back to 0. The current camera is released first so that the next one can be
                // opened.
                mCamera = Camera.open((cameraCurrentlyLocked + 1) % numberOfCameras);
                cameraCurrentlyLocked = (cameraCurrentlyLocked + 1) % numberOfCameras;
                mPreview.switchCamera(mCamera, mPreview.getWidth(), mPreview.getHeight());

            }
        } else {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_NOT_ACTIVE_CAMERA);
            }
            CoreLib.setCoreCameraState(false);

        }
    }

    private void takePictureCamera() {
        if (mCamera != null) {
            // Camera 0 autofocuses first and takes the picture only when focusing succeeds. Any
            // other camera takes it at once.
            if (cameraCurrentlyLocked == 0) {
                try {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                mPreview.takePictureCamera(cameraCurrentlyLocked);
                            }
                        }
                    });
                } catch (Exception e) {
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(OnErrorListener.ERROR_NOT_TAKEPICTURE_CAMERA);
                    }
                    e.printStackTrace();
                }
            } else {
                mPreview.takePictureCamera(cameraCurrentlyLocked);
            }
        } else {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_NOT_ACTIVE_CAMERA);
            }
            CoreLib.setCoreCameraState(false);
        }
    }

    /**
     * The preview is hidden and removed, and the camera is released. The core is told the camera
     * is off in every case, even when nothing was open.
     */
    public void disableCameara() {
        Log.i("DBPlayer", "camera disabled");

        if (mPreview != null) {
            mPreview.setVisibility(INVISIBLE);
            this.removeView(mPreview);
        }

        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
            Log.i("DBPlayer", "camera released");
        }

        CoreLib.setCoreCameraState(false);

    }

    private boolean checkCameraHardware(Context context) {
        // this device has a camera
        boolean result;
        // Each call without a camera also reports ERROR_NOT_FOUND_CAMERA, both from init and from
        // activeCamera.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Log.i("DBPlayer", "Number of available camera");
            result = true;
        } else {
            // no camera on this device
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_NOT_FOUND_CAMERA);
            }
            result = false;
        }
        return result;
    }

    /////////////////////////////////////////////////
    //       End Camera Implementation Space       //
    /////////////////////////////////////////////////
    private void setWallpaper() {
        // The wallpaper comes from a full capture saved to a file. With no file it returns
        // quietly, and try-with-resources closes the stream after setStream.
        String path = screenCapture(true);
        Log.i("DBPlayer", "path = " + path);
        if (path == null) {
            return;
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mActivity);
        try (FileInputStream in = new FileInputStream(path)) {
            wallpaperManager.setStream(in);
        } catch (IOException e) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(OnErrorListener.ERROR_WALLPAPER_FAULT);
            }
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////
    //                  Setter / Getter Space         //
    ////////////////////////////////////////////////////
    public static double getContentWidth() {
        // Static content and display sizes written by positionGlView and read with these getters
        // by code that needs the letterbox offsets.
        return mContentWidth;
    }

    public static void setContentWidth(double contentWidth) {
        mContentWidth = contentWidth;
    }

    public static double getContentHeight() {
        return mContentHeight;
    }

    public static void setContentHeight(double contentHeight) {
        mContentHeight = contentHeight;
    }

    public static double getDisplayWidth() {
        return mDisplayWidth;
    }

    public static void setDisplayWidth(double displayWidth) {
        mDisplayWidth = displayWidth;
    }

    public static double getDisplayHeight() {
        return mDisplayHeight;
    }

    public static void setDisplayHeight(double displayHeight) {
        mDisplayHeight = displayHeight;
    }

    public static boolean getShowAppLayer() {
        return mShowAppLayer;
    }

    public static void bringAppObjectsToFront() {
        // Views are raised in the map's iteration order, which a HashMap does not tie to the order
        // objects were added. The last one raised ends on top.
        ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
        for (AppObjectData appObject : appObjects) {
            appObject.view.bringToFront();
        }
    }

    public void setAppObjecetsVisible(boolean visible) {

        // Hiding uses GONE, so onMeasure and onLayout skip these views. positionAppObjects sets
        // each view's visibility again on its next run.
        if (visible) {
            ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
            for (AppObjectData appObject : appObjects) {
                appObject.view.setVisibility(View.VISIBLE);
            }

        } else {
            ArrayList<AppObjectData> appObjects = new ArrayList<AppObjectData>(mAppObjects.values());
            for (AppObjectData appObject : appObjects) {
                appObject.view.setVisibility(View.GONE);
            }
        }

    }

    public static float getDpiScale() {
        return mDpiScale;
    }

    public static String getModelName() {
        // Reports the device model and release string from Build.
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public SupportInfo getSupportInfo() {
        return mSupportInfo;
    }

    /**
     * Replacing this object changes what update1 fills and reads.
     */
    public void setSupportInfo(SupportInfo mSupportInfo) {
        this.mSupportInfo = mSupportInfo;
    }

    public MGLSurfaceView getGlView() {
        return mGlView;
    }

    public void setGlView(MGLSurfaceView mGlView) {
        this.mGlView = mGlView;
    }

    public static void toolBarUseMenuSelect(boolean UseBookmarks, boolean UseTextSearch, boolean UseAspect, boolean UseTocontentsPage) {

        // Static and read by setMenuButtonLayout when content opens, so it must be called first to
        // affect the toolbar.
        useBookmarks = UseBookmarks;
        useTextSearch = UseTextSearch;
        useAspect = UseAspect;
        useTocontentsPage = UseTocontentsPage;
    }

    public static boolean getUseBookmarks() {
        return useBookmarks;
    }

    public static boolean getUseTextSearch() {
        return useTextSearch;
    }

    public static boolean getUseAspect() {
        return useAspect;
    }

    public static boolean getTocontentsPage() {
        return useTocontentsPage;
    }

    ////////////////////////////////////////////////////
    //                    End                         //
    ////////////////////////////////////////////////////

    private class Point2D {

        /**
         * Coordinates relative to the GL view's top-left corner.
         */
        public float x;
        public float y;

        public Point2D() {
            this.x = 0;
            this.y = 0;
        }

        public Point2D(Point2D rhs) {
            this.x = rhs.x;
            this.y = rhs.y;
        }

        /**
         * This overloads rather than overrides Object.equals, so it applies only where the
         * argument's static type is Point2D. It compares floats exactly.
         */
        boolean equals(Point2D rhs) {
            return (x == rhs.x && y == rhs.y);
        }

        void set(Point2D rhs) {
            this.x = rhs.x;
            this.y = rhs.y;
        }

        void set(float x, float y) {
            // Subtracts the GL view's offset. A touch at (200, 50) with the GL view at (107, 0)
            // becomes (93, 50).
            LayoutParams layoutParam = (LayoutParams) getGlView().getLayoutParams();
            this.x = x - layoutParam.x;
            this.y = y - layoutParam.y;
        }

    }

    public boolean isLandscapeContents() {

        // Square content counts as not landscape.
        if (mContentInfo.getWidth() > mContentInfo.getHeight())

            return true;
        else

            return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public int getTotalNumberOfPages() {

        // Pages map to the core's articles and scenes to its scenes. These methods pass the core's
        // answers through.
        return CoreLib.getMagazineDocumentTemplateTotalArticles();
    }

    @Override
    public int getCurrentPageIndex() {
        return CoreLib.getMagazineDocumentTemplateCurArticle();
    }

    @Override
    public int getTotalNumberOfScene() {
        return CoreLib.getMagazineDocumentTemplateTotalScenes();
    }

    @Override
    public int getCurrentSceneIndex() {
        return CoreLib.getMagazineDocumentTemplateCurScene();
    }

    @Override
    public void skipTo(int pageIndex, int scenesIndex) {
        int targetPageIndex = pageIndex;
        int targetSceneIndex = scenesIndex;

        // A page past the end is clamped to the last page at scene 0. For example, 10 pages and
        // skipTo(12, 3) go to page 9, scene 0. A page in range keeps the given scene.
        if (targetPageIndex > CoreLib.getMagazineDocumentTemplateTotalArticles() - 1) {
            targetPageIndex = CoreLib.getMagazineDocumentTemplateTotalArticles() - 1;
            targetSceneIndex = 0;
        }

        CoreLib.magazineDocumentTemplateSceneChangeTo(targetPageIndex, targetSceneIndex);
    }

    @Override
    public boolean isLastSence() {
        // True only on the last article and at its last scene. For example, 10 articles with 4
        // pages in the current one gives true at article 9, scene 3.
        if ((CoreLib.getMagazineDocumentTemplateTotalArticles() - 1 ==
                CoreLib.getMagazineDocumentTemplateCurArticle()) &&
                (CoreLib.getMagazineDocumentTemplateCurArticlePageCount() - 1 ==
                        CoreLib.getMagazineDocumentTemplateCurScene())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Bitmap getScreenCaptrue() {
        // Returns the bitmap rather than saving it, and shows the capture toast only when a bitmap
        // came back.
        Bitmap capture = screenCaptureBitmap(true);
        if (capture != null) {
            Toast.makeText(mActivity, getResources().getIdentifier("screen_capture_msg", "string", mActivity.getPackageName()), Toast.LENGTH_SHORT).show();
        }
        return capture;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        // The field is static, so the new listener also serves every other instance, including the
        // capture and camera errors.
        mOnErrorListener = onErrorListener;
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        mOnPageChangeListener = onPageChangeListener;
    }

    public static void callbackHasBookmark(boolean hasBookmark) {
        // Shown only when the core next reports a page name in update1.
        MTopLayout.hasBookmark = hasBookmark;
    }

    @Override
    public void setOnBookmarkChangeListener(OnBookmarkChangeListener onBookmarkChangeListener) {
        // Static like the error listener, so the last one set serves all instances.
        mOnBookmarkChangeListener = onBookmarkChangeListener;
    }

    @Override
    public void setOnShareListener(OnShareListener onShareListener) {
        this.mOnShareListener = onShareListener;
    }

    @Override
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    public void setOnMessageListener(OnMessageListener onMessageListener) {
        mOnMessageListener = onMessageListener;
    }

    public void setOnLaunchAppListener(OnLaunchAppListener onLaunchAppListener) {
        mOnLaunchAppListener = onLaunchAppListener;
    }

    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        mOnPageChangedListener = onPageChangedListener;
    }

    public void setshareMsgListener(OnshareMsgListener onshareMsgListener) {
        mOnshareMsgListener = onshareMsgListener;
    }

    public void setOnSceneCorrectMessageListener(OnSceneCorrectMessageListener onSceneCorrectMessageListener) {
        mOnSceneCorrectMessageListener = onSceneCorrectMessageListener;
    }

    public void setOnScorePopupListener(OnScorePopupListener onScorePopupListener) {
        mOnScorePopupListener = onScorePopupListener;
    }

    public void setOnClickEmptySpaceListener(OnClickEmptySpaceListener onClickEmptySpaceListener) {
        // Static, so it reaches the static callbackClickEmptySpace. A new layout's init clears it.
        mOnClickEmptySpaceListener = onClickEmptySpaceListener;
    }

    public void setOnHasBookmarkListener(OnHasBookmarkListener onHasBookmarkListener) {
        mOnHasBookmarkListener = onHasBookmarkListener;
    }

    private void errorMessage(String str) {
        // Shows the text as a long toast and then ends the hosting activity.
        Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();
        mActivity.finish();
    }
}
