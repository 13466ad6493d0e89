/*
 * Plays packaged hypermedia content. onCreate picks where the document comes from: an archive path
 * passed in the intent is extracted into the app's files directory, or a directory named by an
 * extra is used and its content.zip is extracted there if needed. Extraction runs on an AsyncTask
 * that shows progress; when it finishes, startContent loads document.dbx or document.st through
 * CoreLib. repositionContent then builds the MTopLayout once and connects its callbacks to
 * intents, analytics, dialogs, activity results and the toolbar. A self-reposting Handler callback
 * refreshes the layout while mRunMainLoop is true, and onPause and onResume switch that flag.
 */
package kr.co.welrirex.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import com.soltaren.hypermedia.core.ContentInfo;
import com.soltaren.hypermedia.core.CoreLib;
import com.soltaren.hypermedia.core.MTopLayout;
import com.soltaren.hypermedia.core.MTopLayout.OnClickEmptySpaceListener;
import com.soltaren.hypermedia.core.MTopLayout.OnHasBookmarkListener;
import com.soltaren.hypermedia.core.MTopLayout.OnLaunchAppListener;
import com.soltaren.hypermedia.interfaces.OnMessageListener;
import com.soltaren.hypermedia.core.MTopLayout.OnPageChangedListener;
import com.soltaren.hypermedia.core.MTopLayout.OnSceneCorrectMessageListener;
import com.soltaren.hypermedia.core.MTopLayout.OnScorePopupListener;
import com.soltaren.hypermedia.core.MTopLayout.OnshareMsgListener;
import com.soltaren.hypermedia.core.VideoManager;

import org.xmlpull.v1.XmlSerializer;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Player4UxActivity extends Activity {

	/**
	 * Not final: onCreate overwrites it with the "filePath" extra. ExtractZipFileTaskInLocal opens
	 * the archive at that path as a plain file, not from the APK assets.
	 */
	private static String ASSET_FILE = "document.zip";
	/**
	 * When both document files exist, startContent picks the DBX one and uses this ST name only as
	 * a fallback.
	 */
	private final static String DOC_FILE_ST = "document.st";
	private final static String DOC_FILE_DBX = "document.dbx";
	/**
	 * Directory holding content.zip and the extracted document; when the extra is absent, onCreate
	 * plays from the app's files directory instead.
	 */
	public static final String EXTRA_CONTENTS_PATH = "contents_path";
	public static final String EXTRA_REMOTE_READ_SERVER = "remote_read_server";
	public static final String EXTRA_XML_CONFIG = "xml_config";
	/**
	 * onCreate joins this name to mContentsPath. The extraction writes next to the zip, so the
	 * documents end up directly in mContentsPath.
	 */
	public static final String ZIP_FILE = "content.zip";

	public static final String TRACKER_ID = "tracker_id";
	public static final String EXTRA_RESULT = "result";
	/**
	 * Passed to setResult when a layout message starts with EXTRA_TEXT, EXTRA_XML or EXTRA_JSON.
	 * The caller receives it together with the EXTRA_RESULT payload once the activity finishes.
	 */
	public static final int RESULT_CODE_TEXT = 1001;
	public static final int RESULT_CODE_XML = 1002;
	public static final int RESULT_CODE_JSON = 1003;
	/**
	 * Assigned only in checkExpansionFiles, as the OBB folder plus the OBB file name without its
	 * ".obb" suffix.
	 */
	private String mContentsDir;

	ProgressBar mProgressBar;
	TextView mProgressText;
	Dialog mProgressDlg;

	MTopLayout mLayout;
	boolean mIsLocalFilePlaying;
	/**
	 * Both test flags are false, so onCreate takes the normal extraction or playback path and
	 * never deletes images.
	 */
	boolean mIsTestMode = false;
	boolean mDeleteImages = false;
	/**
	 * Read by HandlerCallback to decide whether to post itself again; onPause clears it and
	 * onResume sets it.
	 */
	boolean mRunMainLoop = true;

	Handler mMainLoopHandler = new Handler();
	/**
	 * Created on the first call to setToolbarVisibility. Toolbar clicks use it to cancel the
	 * pending auto-hide.
	 */
	private Handler mHandler;
	/**
	 * The first setToolbarVisibility call only schedules the auto-hide and clears this flag; every
	 * later call toggles the toolbar.
	 */
	private boolean firstview = true;

	HandlerCallback mMainLoopCallback = new HandlerCallback();

	Tracker mtracker;
	/**
	 * Starts empty, so onCreate always copies the TRACKER_ID extra into it. Page views are sent
	 * only when the result is non-empty.
	 */
	private String mTrackerID = "";
	ScrollView optionMenuLayout;
	
	private String mRemoteReadServer;
	private String mContentsPath;

	/**
	 * xAPK is built in checkExpansionFiles; expansionFilesDelivered fills xAPKFileName from it.
	 */
	private XAPKFile xAPK;
	private String xAPKFileName;

	/**
	 * Main loop body. It queues its next run before doing any work, so exactly one callback stays
	 * pending per pass until mRunMainLoop turns false. onResume removes any pending copy before
	 * posting again, which keeps two loops from running at once.
	 */
	class HandlerCallback implements Runnable {
		public void run() {
			if (mRunMainLoop) {
				mMainLoopHandler.post(this);
			}

			if (mLayout != null) {
				// Changed app objects need a full redraw; otherwise the layout only advances its
				// own state through update().
				if (mLayout.appObjectsChanged()) {
					mLayout.invalidate();
				} else {
					mLayout.update();
				}
				// The toolbar is hidden while the memo dim overlay is showing. openToolbar is
				// reset so the next empty-space tap opens it again instead of closing an already
				// hidden bar.
				if (mLayout.mMemoManager.getDim().getVisibility() == View.VISIBLE) {
					toolbarLayout.setVisibility(View.GONE);

					openToolbar = false;
				}

			}
		}
	}

	/**
	 * Maps the content's orientation code to a screen orientation request: 0 landscape, 1
	 * portrait, 2 sensor; any other value leaves the current request unchanged. Only the first
	 * call creates the layout, its listeners and the toolbar; every call passes the new info to
	 * setContentInfo.
	 */
	public void repositionContent(ContentInfo contentInfo) {
		switch (contentInfo.orientation) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}

		if (mLayout == null) {
			mLayout = new MTopLayout(this);
			mLayout.setOnMessageListener(new OnMessageListener() {
				@Override
				public void onMessage(String message) {
					Log.e("test", "message = " + message);
					// The checks are independent ifs, not else-ifs, so a message is tested against
					// every prefix. "__capture" does not start with "capture", so it never also
					// sets the wallpaper.
					if (message.contentEquals("__close")) {
						finish();
					}
					if (message.contentEquals("__capture")) {
						// screenCapture returns null when no capture was written, and the toast
						// appears only for a real path. The message string is looked up by
						// resource name at run time.
						String path = mLayout.screenCapture(true);
						if (path != null) {
							Toast.makeText(
									getBaseContext(),
									getResources().getIdentifier(
											"screen_capture_msg", "string",
											getPackageName()), Toast.LENGTH_SHORT)
									.show();
						}

					}
					if (message.startsWith("capture")) {
						Player4UxActivity.this.setWallpaper();
					}

					if (message.startsWith("EXTRA_TEXT")) {
						// The split drops the marker and leaves an empty first element, so
						// "EXTRA_TEXThello" gives ["", "hello"] and index 1 holds the payload.
						// setResult only records the result; the caller gets it when the activity
						// finishes.
						String[] messages = message.split("EXTRA_TEXT");
						Intent result = new Intent();
						result.putExtra(EXTRA_RESULT, messages[1]);
						setResult(RESULT_CODE_TEXT, result);
					}
					if (message.startsWith("EXTRA_XML")) {
						String[] messages = message.split("EXTRA_XML");
						Intent result = new Intent();
						result.putExtra(EXTRA_RESULT, messages[1]);
						setResult(RESULT_CODE_XML, result);
					}
					if (message.startsWith("EXTRA_JSON")) {
						String[] messages = message.split("EXTRA_JSON");
						Intent result = new Intent();
						result.putExtra(EXTRA_RESULT, messages[1]);
						setResult(RESULT_CODE_JSON, result);
					}
				}
			});

			mLayout.setOnLaunchAppListener(new OnLaunchAppListener() {

				@Override
				public void onLaunchApp(String url) {
					Log.e("test", "url = " + url);

					// "tel:" URLs open the dialer with the number filled in rather than placing a
					// call. Every other URL goes to ACTION_VIEW, and a failed launch, such as no
					// app handling the URI, is only logged.
					if (url.startsWith("tel:") == true) {
						Uri appLaunchUri = Uri.parse(url);
						Intent appLaunch = new Intent(Intent.ACTION_DIAL,
								appLaunchUri);
						try {
							startActivity(appLaunch);
						} catch (Exception e) {
							Log.e("Player4UX", "Couldn't open appLaunchUrl: "
									+ url + ". " + e.getMessage());
						}
					} else {

						Uri appLaunchUri = Uri.parse(url);
						Intent appLaunch = new Intent(Intent.ACTION_VIEW,
								appLaunchUri);
						try {
							startActivity(appLaunch);
						} catch (Exception e) {
							Log.e("Player4UX", "Couldn't open appLaunchUrl: "
									+ url + ". " + e.getMessage());
						}						
					}
				}
			});

			mLayout.setOnPageChangedListener(new OnPageChangedListener() {

				@Override
				public void onPageChanged(String pageName) {
					// A tracker is fetched for each page change. The page name goes into the "&cd"
					// screen-name field before an app-view hit is sent, and analytics errors are
					// swallowed so navigation goes on.
					if (mTrackerID != null && !mTrackerID.equals("")) {
						// Get tracker.
						try {
							Log.e("test", "mTrackerID:" + mTrackerID);
							Log.e("test", "pagename:" + pageName);
							mtracker = GoogleAnalytics.getInstance(Player4UxActivity.this).getTracker(mTrackerID);
							mtracker.set("&cd", pageName);
							mtracker.send(MapBuilder.createAppView().build());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			mLayout.setshareMsgListener(new OnshareMsgListener() {

				@Override
				public void onshareMsg(String shareMsg, int shareMsgtype) {
					// Opens ShareActivity with the message and its type. onActivityResult acts
					// only on request code 111, so this result is simply passed to super.
					Intent i = new Intent(Player4UxActivity.this,
							ShareActivity.class);
					i.putExtra("shareMsg", shareMsg);
					i.putExtra("shareMsgtype", shareMsgtype);
					startActivityForResult(i, 33);
				}

			});

			mLayout.setOnSceneCorrectMessageListener(new OnSceneCorrectMessageListener() {
				@Override
				public void onSceneCorrectMessage(int page, int correct, int total) {
				}
			});

			mLayout.setOnScorePopupListener(new OnScorePopupListener() {

				@Override
				public void onScorePopup(int score) {
					// Shows a single-button dialog with the score, e.g. "your score is 80."; the
					// button only dismisses it.
					AlertDialog.Builder alert = new AlertDialog.Builder(
							Player4UxActivity.this);
					alert.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
					alert.setMessage("your score is " + score + ".");
					alert.show();
				}
			});

			mLayout.setOnClickEmptySpaceListener(new OnClickEmptySpaceListener() {
				@Override
				public void onClickEmptySpace() {
					// Posted Runnables carry what 0, so removing what-0 messages also cancels the
					// pending four-second auto-hide before the toolbar is toggled.
					mHandler.removeMessages(0);
					setToolbarVisibility();
				}
			});

			mLayout.setOnHasBookmarkListener(new OnHasBookmarkListener() {

				@Override
				public void onHasBookmark(boolean hasBookmark) {
					Log.e("test", "hasBookmark = " + hasBookmark);
					// Switches the bookmark button image so it reflects whether the current page
					// is bookmarked.
					if (hasBookmark == true) {
						btnBookmark
								.setImageResource(R.drawable.bookmark_button_on);
					} else {
						btnBookmark
								.setImageResource(R.drawable.bookmark_button_off);
					}

				}
			});
			
			// The layout fills main_frame and is centred in it.
			FrameLayout fl = (FrameLayout)findViewById(R.id.main_frame);
			fl.addView(mLayout);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			
			mLayout.setLayoutParams(lp);
			
			// Content starts in the same call that creates the layout, using the path and local
			// flag stored by onCreate and startContent.
			mLayout.startContent(mContentsPath, mIsLocalFilePlaying);
			// menu button
			containerToolbar = (RelativeLayout) findViewById(R.id.toolbarContainer);

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			toolbarLayoutView = li.inflate(R.layout.toolbar, null);
			containerToolbar.addView(toolbarLayoutView);

			// The toolbar is inflated before menuButtonInit looks up its buttons. menuButtonInit
			// also reads mLayout's feature flags, so it must run after mLayout exists.
			openToolbar = false;
			setToolbarVisibility();

			menuButtonInit();
			applyMenuButtonResolution();
		} 
		
		// Runs on every call, including the first, after the layout exists.
		mLayout.setContentInfo(contentInfo);
	}

	private RelativeLayout containerToolbar;
	private View toolbarLayoutView;
	public LinearLayout toolbarLayout;
	/**
	 * Tracks whether the toolbar is open; setToolbarVisibility, the main loop and the auto-hide
	 * Runnable all update it.
	 */
	boolean openToolbar;

	ImageView btnBookmarkList;
	ImageView btnBookmark;
	ImageView btnTextsearch;
	ImageView btnAspect;
	ImageView btnContentsList;
	ImageView btnHome;
	ImageView btnThumbnail_toolbar;

	/**
	 * Folder name under "/Player4UX" on external storage; used only in test mode.
	 */
	static final String mContentName = "2pm_sample_video";

	Context context = this;

	/**
	 * getExtras() is used without a null check, so the launching intent must carry extras, and
	 * "filePath" becomes the archive path for local extraction.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle bundle = getIntent().getExtras();

		String file = bundle.getString("filePath");

		ASSET_FILE = file;

		// When this system property is true, a dialog that cannot be cancelled sends the user to
		// developer settings and finishes. On that branch CoreLib is not initialised and no
		// content view is set.
		if (SystemProperties.getBoolean("persist.sys.ui.hw", false)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.notification)
			.setMessage(R.string.force_gpu_notify)
			.setPositiveButton(R.string.go_to_developer_option,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
									Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
							Player4UxActivity.this.finish();
						}
					}).setCancelable(false).show();
		} else {
			// Pairs with CoreLib.uninit in onDestroy. It must come before any loadContent call in
			// startContent.
			CoreLib.init();
			setContentView(R.layout.main);
			File sdCard = Environment.getExternalStorageDirectory();

			Intent srcIntent = getIntent();
			mContentsPath = srcIntent.getStringExtra(EXTRA_CONTENTS_PATH);
			mRemoteReadServer = srcIntent.getStringExtra(EXTRA_REMOTE_READ_SERVER);

			if (this.mTrackerID == null || this.mTrackerID.equals("")) {
				mTrackerID = srcIntent.getStringExtra(TRACKER_ID);
			}

			// Each extra in this bundle becomes one element of xmlConfig.xml inside mContentsPath,
			// written before the content loads.
			Bundle xmlConfig = srcIntent.getBundleExtra(EXTRA_XML_CONFIG);
			if (xmlConfig != null) {
				writeXmlConfig(xmlConfig);
			}

			// Test mode plays a fixed external-storage folder directly and can first delete its
			// jpg and png files.
			if (mIsTestMode) {
				File newFile = new File(sdCard.getAbsolutePath() + "/Player4UX"
						+ "/" + mContentName);
				mContentsPath = newFile.getAbsolutePath();
				if (mDeleteImages) {
					File[] files = newFile.listFiles();
					for (File f : files) {
						String fileName = f.getName();
						String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
						if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png")) {
							f.delete();
						}
					}
				}

				Log.e("Log", "startContent start");
				startContent(false);
				Log.e("Log", "startContent end");

			} else {
				Log.e("Log", "mContentsPath = " + mContentsPath);
				// isVersionUpdated runs first and saves the new version code as a side effect, so
				// an app update forces one re-extraction. Otherwise extraction happens only when
				// neither document file exists in the files directory; if one does, local playback
				// starts at once.
				if (mContentsPath == null) {
					if (isVersionUpdated()) {
						findViewById(R.id.progress_layout).setVisibility(
								View.VISIBLE);
						new ExtractZipFileTaskInLocal().execute();
					} else {
						if (getFileStreamPath(DOC_FILE_ST).exists() == false
								&& getFileStreamPath(DOC_FILE_DBX).exists() == false) {
							findViewById(R.id.progress_layout).setVisibility(
									View.VISIBLE);
							new ExtractZipFileTaskInLocal().execute();
						} else {
							startContent(true);
						}
					}
				} else {
					// The document files are looked for beside content.zip. If either exists, the
					// zip is not extracted again.
					File contentsPath = new File(mContentsPath, ZIP_FILE);
					
					if (new File(contentsPath.getParent() + "/" + DOC_FILE_ST).exists() == false
							&& new File(contentsPath.getParent() + "/" + DOC_FILE_DBX).exists() == false) {
						findViewById(R.id.progress_layout).setVisibility(
								View.VISIBLE);
						new ExtractZipFileTaskInSdcard(contentsPath).execute();
					} else { 
						startContent(false);
					}
				}
			}
		}
	}

	/**
	 * Builds a main-file XAPKFile with the current version code and size 0. When the OBB is
	 * present, it makes the content folder with a .nomedia marker and either extracts the OBB
	 * archive or plays the content straight away. When the OBB is missing, a dialog finishes the
	 * activity.
	 */
	private void checkExpansionFiles() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			xAPK = new XAPKFile(true, pi.versionCode, 0L);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (expansionFilesDelivered()) {
			File sdCard = Environment.getExternalStorageDirectory();
			mContentsPath = sdCard.toString() + ExpansionHelper.EXP_PATH + getPackageName();
			// e.g. a file name "main.5.pkg.obb" gives the folder name "main.5.pkg" under the
			// package's OBB directory.
			mContentsDir = sdCard.toString() + ExpansionHelper.EXP_PATH + getPackageName() + File.separator
				+ xAPKFileName.split(".obb")[0];
			
			new File(mContentsDir).mkdirs();
			File nomediaPath = new File(mContentsDir, ".nomedia");
			if (!nomediaPath.exists()) {
				try {
					nomediaPath.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			String fullPath = mContentsPath + File.separator + xAPKFileName;
			File contentsPath = new File(fullPath);
			if (new File(mContentsDir + "/" + DOC_FILE_ST).exists() == false
					&& getFileStreamPath(mContentsDir + "/" + DOC_FILE_DBX).exists() == false) {
				findViewById(R.id.progress_layout).setVisibility(
						View.VISIBLE);
				new ExtractZipFileTaskInSdcard(contentsPath).execute();
			} else {
				startContent(false);
			}
		} else {
			// The only button cancels the dialog and finishes the activity, so playback cannot go
			// on without the expansion file.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.notification);
			builder.setMessage(R.string.expansion_file_not_found);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Player4UxActivity.this.finish();
					
				}
			});
			
			builder.create();
			builder.show();
		}		
	}

	/**
	 * Needs xAPK to be set first. It stores the computed file name in xAPKFileName, which
	 * checkExpansionFiles then uses to build paths.
	 */
	private boolean expansionFilesDelivered() {
		xAPKFileName = ExpansionHelper.getExpansionAPKFileName(this, xAPK.mIsMain, xAPK.mFileVersion);
		return ExpansionHelper.doesFileExist(this, xAPKFileName, xAPK.mFileSize, false);
	}
	
	/**
	 * Holds the values used to look up an expansion file: whether it is the main file, its version
	 * code and its expected size.
	 */
	private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }	

	/**
	 * Turns every bundle key into a child of <root>, with the key's string value as text. For
	 * example, {"lang":"ko"} becomes "<root>\n\t<lang>ko</lang>\n</root>". Child order follows
	 * keySet() iteration, and any failure is rethrown as a RuntimeException that aborts onCreate.
	 */
	private void writeXmlConfig(Bundle xmlConfig) {
		Set<String> tagList = xmlConfig.keySet();
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startTag("", "root");
			serializer.text("\n");
			for (String tag : tagList) {
				serializer.text("\t");
				serializer.startTag("", tag);
				serializer.text(xmlConfig.getString(tag));
				serializer.endTag("", tag);
				serializer.text("\n");
			}
			serializer.endTag("", "root");
			serializer.endDocument();

			String path = mContentsPath + "/" + "xmlConfig.xml";
			File file = new File(path);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(writer.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a fresh screen capture rather than reusing an earlier one, and leaves the wallpaper
	 * unchanged when no capture path comes back. try-with-resources closes the stream even when
	 * setStream fails.
	 */
	private void setWallpaper() {
		String path = mLayout.screenCapture(true);
		Log.i("test", "path = " + path);
		if (path == null) {
			return;
		}
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(getApplicationContext());
		try (FileInputStream in = new FileInputStream(path)) {
			wallpaperManager.setStream(in);
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * The only handled item opens a dialog whose checkboxes start from the layout's current
	 * settings and push each change back at once. The method always returns true, so every item
	 * counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.text:
			// With no layout yet, the item does nothing.
			if (mLayout == null) { // the content is not built yet
				break;
			}
			final Dialog dlg = new Dialog(this);
			dlg.setContentView(R.layout.options_dlg);
			dlg.setTitle("Options");
			dlg.setCancelable(true);
			final CheckBox trackVideos = (CheckBox) dlg
					.findViewById(R.id.track_videos);
			trackVideos.setChecked(mLayout.isTrackVideos());
			trackVideos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mLayout != null) {
						mLayout.setTrackVideos(trackVideos.isChecked());
					}
				}
			});
			final CheckBox aa = (CheckBox) dlg.findViewById(R.id.antialiasing);
			aa.setChecked(mLayout.isAntialiasing());
			aa.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mLayout != null) {
						mLayout.setAntialiasing(aa.isChecked());
					}
				}
			});
			dlg.show();
			break;
		}
		return true;
	}

	/**
	 * Back is always consumed. During fullscreen video it only stops the video; otherwise, with or
	 * without a layout, it asks before finishing. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLayout != null) {
				if (VideoManager.isPlayingFullscreenVideo()) {
					mLayout.stopVideo();

				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.notification)
							.setMessage(R.string.really_quit)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Player4UxActivity.this.finish();
										}
									}).setNegativeButton(R.string.no, null)
							.show();
				}
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.notification)
						.setMessage(R.string.really_quit)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Player4UxActivity.this.finish();
									}
								}).setNegativeButton(R.string.no, null).show();
			}

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mLayout != null) {
			// The layout is told about the new orientation so it can reflow; nothing is sent
			// before it exists.
			mLayout.notifyOrientationChanged(newConfig.orientation);
		}
	}

	/**
	 * Local playback reads from the app's files directory, and any other playback from
	 * mContentsPath. For example, the files directory is tried as files/document.dbx and then
	 * files/document.st. If neither exists, a warning dialog names the last path tried and
	 * finishes on OK.
	 */
	public void startContent(boolean isLocalFilePlaying) {
		mIsLocalFilePlaying = isLocalFilePlaying;

		String writeDir = null;
		if (isLocalFilePlaying) {
			writeDir = getFilesDir().getAbsolutePath();
		} else {
			writeDir = mContentsPath;
		}
		String fileName = writeDir + "/" + DOC_FILE_DBX;
		File file = new File(fileName);
		if (!file.exists()) {
			fileName = writeDir + "/" + DOC_FILE_ST;
			file = new File(fileName);
			if (!file.exists()) {
				String problem = getString(R.string.file_not_found) + "( "
						+ fileName + " )";
				new AlertDialog.Builder(Player4UxActivity.this)
						.setTitle(R.string.warning)
						.setMessage(problem)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Player4UxActivity.this.finish();
									}
								}).show();
				return;
			}
		}

		// loadContent reports its status as text. Only "NO_ERROR" leads to reading the content
		// info and building the layout.
		String errCodeString = CoreLib.loadContent(fileName, 0, 0, mRemoteReadServer);

		if (errCodeString
				.contentEquals("Could not open file: Object version mismatch")) {
			String problem = getString(R.string.object_version_mismatch);
			new AlertDialog.Builder(Player4UxActivity.this)
					.setTitle(R.string.warning).setMessage(problem)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Player4UxActivity.this.finish();
						}
					}).show();

		} else {
			// Any other status is shown as a toast, and the activity finishes without building a
			// layout.
			if (!errCodeString.contentEquals("NO_ERROR")) {
				Toast.makeText(this, errCodeString, 3000).show();
				finish();
				return;
			}
			ContentInfo contentInfo = new ContentInfo();
			CoreLib.getContentInfo(contentInfo);
			repositionContent(contentInfo);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLayout != null) {
			mLayout.onPause();
		}
		// The callback already queued still runs once more, sees the flag cleared and does not
		// post itself again, so the loop ends.
		mRunMainLoop = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mLayout != null) {
			mLayout.onResume();
		}
		mRunMainLoop = true;
		// Removing any queued copy first means a quick pause and resume cannot leave two loops
		// posting in parallel.
		mMainLoopHandler.removeCallbacks(mMainLoopCallback);
		mMainLoopHandler.post(mMainLoopCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLayout != null) {
			mLayout.onDestroy();
		}
		CoreLib.uninit();
	}

	/**
	 * The saved code defaults to 1. For example, saved 1 and current 3 returns true and stores 3,
	 * and the next launch compares 3 with 3 and returns false. A failed package lookup returns
	 * false without writing anything.
	 */
	private boolean isVersionUpdated() {
		boolean updated = false;
		PackageManager mgr = getPackageManager();
		int currentVersionCode;
		try {
			PackageInfo pack = mgr.getPackageInfo(getPackageName(), 0);
			currentVersionCode = pack.versionCode;

			Log.e("test", "ver = " + currentVersionCode);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		int savedVersionCode = getPreferences(Context.MODE_PRIVATE).getInt("versionCode", 1);

		Log.e("test", "pref versionCode = " + savedVersionCode);
		if (savedVersionCode < currentVersionCode) {
			Log.e("test", "update");
			updated = true;
			SharedPreferences.Editor editor = getPreferences(
					Context.MODE_PRIVATE).edit();
			editor.putInt("versionCode", currentVersionCode);
			editor.commit();
		}

		return updated;
	}

	/**
	 * One instance per task is changed in place and handed to publishProgress, so the UI shows
	 * whatever values it holds when the update runs.
	 */
	private class ZipProgress {
		String currentFilename;
		int currentIndex;
		int currentPercent;
		int totalPercent;
	}

	/**
	 * Extracts the archive at ASSET_FILE into the app's files directory. The result string decides
	 * onPostExecute: "Success", "Fail" or "FileNotFound".
	 */
	private class ExtractZipFileTaskInLocal extends
			AsyncTask<String, ZipProgress, String> {
		private static final long INTERVAL = 500;
		int entryCount = 0;
		ZipProgress zipProgress = new ZipProgress();
		long lastCall = 0;

		@Override
		protected String doInBackground(String... params) {
			String result = "FileNotFound";
			try {
				// The archive is opened and closed only to check it can be read. If it cannot,
				// extraction is skipped and "FileNotFound" is reported.
				ZipInputStream zipInputStream = new ZipInputStream(
						new FileInputStream(new File(ASSET_FILE)));
				zipInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				return "FileNotFound";
			}
			try {
				createDocumentFileInLocal();
				result = "Success";
			} catch (Exception e) {
				e.printStackTrace();
				result = "Fail";
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(ZipProgress... progress) {
			ZipProgress p = progress[0];
			String msg = getString(R.string.progress_current);
			msg += " " + getString(R.string.file);
			msg += "(" + p.currentPercent + "%)";
			TextView curProg = (TextView) findViewById(R.id.current_progress_text);
			curProg.setText(msg);

			msg = getString(R.string.progress_total);
			msg += " : " + p.currentIndex + " / " + entryCount;
			msg += "(" + p.totalPercent + "%)";
			TextView total = (TextView) findViewById(R.id.progress_text);
			total.setText(msg);
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress panel is hidden whatever the outcome. Only success starts local
			// playback from the files directory; both failures show a toast and finish.
			Player4UxActivity.this.findViewById(R.id.progress_layout)
					.setVisibility(View.GONE);
			if (result.contentEquals("Fail")) // Something bad happened
			{
				errorMessage();
			} else if (result.contentEquals("FileNotFound")) {
				FileNotFoundErrorMessage();
			} else {
				startContent(true);
			}
		}

		private void createDocumentFileInLocal() throws Exception {
			// The entry count is read before streaming because each entry's overall percentage is
			// divided by it.
			this.entryCount = getZipEntryCount();
			ZipInputStream zipInputStream = new ZipInputStream(
					new FileInputStream(new File(ASSET_FILE)));
			int index = 0;
			ZipEntry ze = null;
			while ((ze = zipInputStream.getNextEntry()) != null) {
				String fpath = ze.getName();
				zipProgress.currentFilename = fpath;
				index++;
				// Integer percentages, e.g. entry 3 of 12 gives 3*100/12 = 25.
				final int totalPercent = index * 100 / entryCount;
				zipProgress.currentIndex = index;
				zipProgress.totalPercent = totalPercent;
				// Parent folders are created from the entry path before directory entries are
				// skipped, so files in nested folders always have somewhere to go.
				if (ze.getName().indexOf("/") != -1) {
					File parentFolder = new File(getFilesDir(), fpath.substring(0,
							fpath.lastIndexOf("/")));
					if (!parentFolder.exists()) {
						if (!parentFolder.mkdirs())
							throw new IOException("Unable to create folder "
									+ parentFolder);
					}
				}
				if (ze.isDirectory()) {
					continue;
				}
				FileOutputStream fout = new FileOutputStream(new File(
						getFilesDir(), fpath));
				byte[] bytes = new byte[1024 * 4];
				long entrysize = ze.getSize();
				long now = 0;
				for (int c = zipInputStream.read(bytes); c != -1; c = zipInputStream
						.read(bytes)) {
					fout.write(bytes, 0, c);
					now += c;
					// Byte progress within this entry, e.g. 2048 of 8192 bytes gives 25.
					zipProgress.currentPercent = (int) (now * 100L / entrysize);
					callPublishProgress(false);
				}
				// The entry is closed before the next getNextEntry call, and the output file is
				// closed before the final progress report.
				zipInputStream.closeEntry();
				fout.close();
				// Forcing a publish at the end of each entry shows the finished state even when
				// the last chunk fell inside the 500 ms throttle.
				callPublishProgress(true);
			}
			zipInputStream.close();
		}

		/**
		 * Sends at most one update per INTERVAL milliseconds while data is flowing, and always
		 * sends one when completed is true.
		 */
		private void callPublishProgress(boolean completed) {
			final long now = System.currentTimeMillis();
			if (completed || now > lastCall + INTERVAL) {
				publishProgress(zipProgress);
				lastCall = now;
			}
		}

		// Reads the entry count from the zip's end-of-central-directory record
		private int getZipEntryCount() throws IOException {
			// available() on a freshly opened file stream is used as its length, so skipping
			// available - 12 bytes puts the stream twelve bytes before the end.
			FileInputStream fis = new FileInputStream(new File(ASSET_FILE));
			int available = fis.available();
			long skip = fis.skip(available - 12);
			if (skip != (available - 12)) {
				throw new IOException("file skip fail");
			}
			int read = fis.read();
			if (read == -1) {
				throw new IOException("read fail");
			}
			int read2 = fis.read();
			if (read2 == -1) {
				throw new IOException("read fail");
			}
			// The two bytes are combined low byte first, e.g. 0x2C then 0x01 gives 44 | 256 = 300
			// entries.
			read = read | read2 << 8;
			fis.close();
			return read;
		}
	}

	/**
	 * Extracts a zip into the folder that contains it. The zip path is fixed at construction and
	 * used again for both counting and streaming.
	 */
	private class ExtractZipFileTaskInSdcard extends
			AsyncTask<String, ZipProgress, String> {
		private static final long INTERVAL = 500;
		File zipFile;
		int entryCount = 0;
		ZipProgress zipProgress = new ZipProgress();
		long lastCall = 0;

		public ExtractZipFileTaskInSdcard(File file) {
			zipFile = file;
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				createDocumentFileInSdCard(zipFile);
				Log.d("LOG", "Contents File Proc Complete............");
				result = "Success";
			} catch (Exception e) {
				e.printStackTrace();
				result = "Fail";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(ZipProgress... progress) {
			ZipProgress p = progress[0];
			String msg = getString(R.string.progress_current) + " : "
					+ p.currentFilename + "(" + p.currentPercent + "%)";
			TextView curProg = (TextView) findViewById(R.id.current_progress_text);
			curProg.setText(msg);

			msg = getString(R.string.progress_total) + " : " + p.currentIndex
					+ " / " + entryCount;
			msg += "(" + p.totalPercent + "%)";
			TextView total = (TextView) findViewById(R.id.progress_text);
			total.setText(msg);
		}

		@Override
		protected void onPostExecute(String result) {
			Player4UxActivity.this.findViewById(R.id.progress_layout)
					.setVisibility(View.GONE);

			// Any result other than "Success" shows the construction error and finishes; success
			// plays from mContentsPath.
			if (!result.contentEquals("Success")) // Something bad happened
			{
				errorMessage();
			} else {
				startContent(false);
			}
		}

		private void createDocumentFileInSdCard(File zipFileNamePath)
				throws Exception {
			ZipFile zipFile = new ZipFile(zipFileNamePath);
			// The entry count comes from the central directory through ZipFile, which is closed
			// before the entries are streamed with ZipInputStream.
			entryCount = zipFile.size();
			zipFile.close();
			ZipInputStream zipInputStream = new ZipInputStream(
					new FileInputStream(zipFileNamePath));
			int index = 0;
			ZipEntry ze = null;
			final String contentsParentFolder = zipFileNamePath.getParent();
			while ((ze = zipInputStream.getNextEntry()) != null) {
				String fpath = ze.getName();
				zipProgress.currentFilename = fpath;
				index++;
				int totalPercent = index * 100 / entryCount;
				zipProgress.currentIndex = index;
				zipProgress.totalPercent = totalPercent;
				if (ze.getName().indexOf("/") != -1) {

					File parentFolder = new File(contentsParentFolder,
							fpath.substring(0, fpath.lastIndexOf("/")));
					if (!parentFolder.exists()) {
						if (!parentFolder.mkdirs())
							throw new IOException("Unable to create folder "
									+ parentFolder);
					}

				}
				if (ze.isDirectory()) {
					continue;
				}
				Log.d("LOG", fpath);
				FileOutputStream fout = null;
				// Outside "/data", entries go under the zip's folder through resolveEntryFile;
				// under "/data", openFileOutput writes them into the app's private files directory
				// instead.
				if (!contentsParentFolder.startsWith("/data")) {
					fout = new FileOutputStream(resolveEntryFile(
							contentsParentFolder, fpath));
				} else {
					fout = openFileOutput(fpath, MODE_PRIVATE);
				}
				byte[] bytes = new byte[1024 * 4];
				long entrysize = ze.getSize();
				long now = 0;
				for (int c = zipInputStream.read(bytes); c != -1; c = zipInputStream
						.read(bytes)) {
					fout.write(bytes, 0, c);
					now += c;
					zipProgress.currentPercent = (int) (now * 100L / entrysize);
					callPublishProgress(false);
				}
				zipInputStream.closeEntry();
				fout.close();
				callPublishProgress(true);
			}
			zipInputStream.close();
		}

		private void callPublishProgress(boolean completed) {
			final long now = System.currentTimeMillis();
			if (completed || now > lastCall + INTERVAL) {
				publishProgress(zipProgress);
				lastCall = now;
			}
		}

		/**
		 * Both paths are made canonical and the base gets a trailing separator, so "/c/img"
		 * accepts "/c/img/a.png" but not "/c/imgX/a.png". An entry such as "../x" resolves outside
		 * and throws, and the whole task then reports "Fail".
		 */
		private File resolveEntryFile(String baseDir, String entryName)
				throws IOException {
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(base, entryName).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if (!target.getPath().startsWith(basePath)) {
				throw new IOException("Zip entry outside target folder: "
						+ entryName);
			}
			return target;
		}
	}

	/**
	 * Shows the construction error and finishes, so a failed extraction never leaves a
	 * half-started player.
	 */
	private void errorMessage() {
		Toast.makeText(this, R.string.contents_construct_error, 3000).show();
		finish();
	}

	private void FileNotFoundErrorMessage() {
		Toast.makeText(this, R.string.contents_not_found_error, 3000).show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Only request code 111 with returned data is processed; every result still reaches super
		// at the end.
		if (requestCode == 111 && result != null) {
				Bitmap photoImage = null;

				Uri PhotoUri = result.getData();

				try {
					AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(PhotoUri, "r");

					Options opt = new Options();
					try {
						// Decodes at full size first. On OutOfMemoryError it retries with
						// inSampleSize 4, which gives a quarter of the width and height, or 1/16
						// of the pixels.
						opt.inSampleSize = 1;
						photoImage = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opt);
					} catch (OutOfMemoryError e) {
						try {
							Log.e("test", "retry decode Image File in onActivityResult");
							opt.inSampleSize = 4;
							photoImage = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opt);
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(this.getBaseContext(),"Image File need too large memory.",Toast.LENGTH_SHORT).show();
						}
					}
					afd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.e("test","in onActivityResult PhotoUri : " + PhotoUri.toString());
				Log.e("test","in onActivityResult Path : " + PhotoUri.getPath());
				Log.e("test","in onActivityResult Query : " + PhotoUri.getQuery());

				// The decoded photo is saved as a JPEG at quality 100 to a fixed file on external
				// storage, replacing any earlier one. That file's path is handed to CoreLib.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/player4uxCameraCapture.jpg");
				try {

					ByteArrayOutputStream bitmapArray = new ByteArrayOutputStream();
					photoImage.compress(CompressFormat.JPEG, 100, bitmapArray);
					byte[] photoData = bitmapArray.toByteArray();

					FileOutputStream out = new FileOutputStream(file);
					out.write(photoData);
					out.close();

					Log.e("test", file.getPath());
					CoreLib.photoSetFileName(file.getPath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * Binds each toolbar button to its CoreLib action after cancelling the pending auto-hide. It
	 * then hides the buttons for features the loaded content turns off, and hiding both bookmark
	 * buttons removes bookmarking entirely.
	 */
	private void menuButtonInit() {
		btnBookmarkList = (ImageView) toolbarLayoutView
				.findViewById(R.id.btnBookmarkList);
		btnBookmarkList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnBookmarkList();
			}
		});
		btnBookmark = (ImageView) toolbarLayoutView
				.findViewById(R.id.btnBookmark);
		btnBookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnBookmark();
			}
		});
		btnTextsearch = (ImageView) toolbarLayoutView
				.findViewById(R.id.btnTextsearch);
		btnTextsearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnTextsearch("");
			}
		});
		btnAspect = (ImageView) toolbarLayoutView.findViewById(R.id.btnAspect);
		btnAspect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnAspect();
			}
		});
		btnContentsList = (ImageView) toolbarLayoutView
				.findViewById(R.id.btnContentsList);
		btnContentsList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnContentsList();
			}
		});
		btnHome = (ImageView) toolbarLayoutView.findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnHome();
			}
		});
		btnThumbnail_toolbar = (ImageView) toolbarLayoutView
				.findViewById(R.id.btnThumbnail_toolbar);
		btnThumbnail_toolbar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.removeMessages(0);
				OnThumbnail_toolbar();
			}
		});

		toolbarLayout = (LinearLayout) toolbarLayoutView
				.findViewById(R.id.menuLayout);

		if (!mLayout.getUseBookmarks()) {
			btnBookmarkList.setVisibility(View.GONE);
			btnBookmark.setVisibility(View.GONE);
		}
		if (!mLayout.getUseTextSearch()) {
			btnTextsearch.setVisibility(View.GONE);
		}
		if (!mLayout.getUseAspect()) {
			btnAspect.setVisibility(View.GONE);
		}
		if (!mLayout.getTocontentsPage()) {
			btnContentsList.setVisibility(View.GONE);
		}
	}

	/**
	 * Every toolbar button gets the same 64 by 64 request through ViewLayout, with NONE for the
	 * last two arguments.
	 */
	void applyMenuButtonResolution() {
		int buttonSize = 64;
		ViewLayout.setLayoutParam(this, btnBookmarkList, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, btnBookmark, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, btnTextsearch, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, btnAspect, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, btnContentsList, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, btnHome, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, btnThumbnail_toolbar, buttonSize, buttonSize,
				ViewLayout.NONE, ViewLayout.NONE);
	}

	private void OnTextsearch(String strKeyword) {
		// The toolbar button always starts a search with an empty keyword.
		mLayout.mMemoManager.onSearch(strKeyword);
	}

	private void OnThumbnail_toolbar() {
		CoreLib.onClickThumbnail();
	}

	private void OnHome() {
		CoreLib.onClickHome();
	}

	private void OnContentsList() {
		CoreLib.onClickContentsList();
	}

	private void OnAspect() {
		// The icon is chosen from the layout's aspect flag before CoreLib switches the mode, so it
		// shows the state the tap moves to.
		if (!mLayout.mPreserveAspectRatio) {
			btnAspect.setImageResource(R.drawable.aspect_button_full);
		} else {
			btnAspect.setImageResource(R.drawable.aspect_button_nomal);
		}
		CoreLib.onClickAspect();
	}

	private void OnBookmark() {
		CoreLib.onClickBookmark();
	}

	private void OnBookmarkList() {
		CoreLib.onClickBookmarkList();
	}

	/**
	 * The first call schedules the toolbar to hide after four seconds without toggling it. Every
	 * later call flips between shown and hidden and keeps openToolbar in step.
	 */
	private void setToolbarVisibility() {
		if (firstview) {
			firstview = false;
			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Log.d("test", "run first view");
					toolbarLayout.setVisibility(View.GONE);
					openToolbar = false;
				}
			}, 4 * 1000);
		} else {
			if (openToolbar) {
				toolbarLayout.setVisibility(View.GONE);
				openToolbar = false;
			} else {
				toolbarLayout.setVisibility(View.VISIBLE);
				openToolbar = true;
			}
		}
	}

	/**
	 * Article indexes are zero-based, so with 5 articles the current index 4 is the last one.
	 */
	private boolean checkLastArticle() {
		int totalArticles = CoreLib.getMagazineDocumentTemplateTotalArticles();
		int curArticle = CoreLib.getMagazineDocumentTemplateCurArticle();
		Log.i("test", "getMagazineDocumentTemplateTotalArticles = "
				+ CoreLib.getMagazineDocumentTemplateTotalArticles());
		Log.i("test", "getMagazineDocumentTemplateCurArticle = "
				+ CoreLib.getMagazineDocumentTemplateCurArticle());
		if ((totalArticles - 1) == curArticle) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only on the last page of the last article. For example, with 5 articles and 8 pages in
	 * the current one, it needs article index 4 and scene 7.
	 */
	private boolean checkLastArticlePage() {
		int totalArticles = CoreLib.getMagazineDocumentTemplateTotalArticles();
		int curArticlePageCount = CoreLib
				.getMagazineDocumentTemplateCurArticlePageCount();
		int curScenePageCount = CoreLib
				.getMagazineDocumentTemplateCurScene();
		int curArticle = CoreLib.getMagazineDocumentTemplateCurArticle();
		Log.i("test", "getMagazineDocumentTemplateTotalArticles = "
				+ CoreLib.getMagazineDocumentTemplateTotalArticles());
		Log.i("test", "getMagazineDocumentTemplateCurArticlePageCount = "
				+ CoreLib.getMagazineDocumentTemplateCurArticlePageCount());
		Log.i("test", "getMagazineDocumentTemplateCurScene = "
				+ CoreLib.getMagazineDocumentTemplateCurScene());

		if ((totalArticles - 1) == curArticle
				&& (curArticlePageCount - 1) == curScenePageCount) {
			return true;
		} else {
			return false;
		}

	}
}
