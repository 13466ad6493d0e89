/*
 * Creates the MTopLayout, registers its listeners, and then opens the content. After that, each
 * activity life-cycle step is forwarded to the layout after super. Sharing captures the screen and
 * starts ShareActivity with the image path. A photo the layout asked for from the album comes back
 * through onActivityResult, is copied into the cache directory, and is handed to
 * CoreLib.photoSetFileName.
 */
package cn.pelnevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.soltaren.hypermedia.core.CoreLib;
import com.soltaren.hypermedia.core.MTopLayout;
import com.soltaren.hypermedia.interfaces.OnBookmarkChangeListener;
import com.soltaren.hypermedia.interfaces.OnCloseListener;
import com.soltaren.hypermedia.interfaces.OnErrorListener;
import com.soltaren.hypermedia.interfaces.OnPageChangeListener;
import com.soltaren.hypermedia.interfaces.OnShareListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.welrirex.viewer.ShareActivity;

/**
 * 阅读界面: hosts the player core's MTopLayout and opens the book folder given under
 * EXTRA_ZIP_FILE with openContent. The layout's own toolbar and text popup are the book's UI; this
 * screen passes on its life cycle and answers the layout's close, page, bookmark, share and error
 * events. A missing document (2001) or a load error ends the screen from inside the layout.
 */
public class ShowBookActivity extends Activity {
    private static final String TAG = ShowBookActivity.class.getSimpleName();

    public static final String EXTRA_ZIP_FILE = "EXTRA_ZIP_FILE";

    /**
     * The request code MTopLayout starts the photo album with.
     */
    private static final int REQUEST_CODE_PHOTO_ALBUM = 111;

    private MTopLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is given this activity as its context, so the album it starts returns its
        // result to this activity's onActivityResult.
        mLayout = new MTopLayout(this);
        setContentView(mLayout);

        mLayout.setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        mLayout.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageChange(int page, int scene) {
                // Logging only; page, scene and the page total are as the layout reports them.
                Log.i(TAG, "page " + page + " scene " + scene + " of " + mLayout.getTotalNumberOfPages());
            }
        });
        mLayout.setOnBookmarkChangeListener(new OnBookmarkChangeListener() {
            @Override
            public void onBookmarkChange(int page, int scene, boolean isInserted) {
                Log.i(TAG, "bookmark " + (isInserted ? "on" : "off") + " at page " + page + " scene " + scene);
            }
        });
        mLayout.setOnShareListener(new OnShareListener() {
            @Override
            public void onShare() {
                // The current screen is shared as an image file (ShareActivity's type 1).
                String path = mLayout.screenCapture(true);
                // When screenCapture gives null, nothing is shared.
                if (path != null) {
                    Intent intent = new Intent(ShowBookActivity.this, ShareActivity.class);
                    intent.putExtra("shareMsg", path);
                    intent.putExtra("shareMsgtype", 1);
                    startActivity(intent);
                }
            }
        });
        mLayout.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "book error " + errorCode);
            }
        });

        // The listeners are set before this call so that close and error events raised while
        // opening are already handled. A missing extra passes null.
        mLayout.openContent(getIntent().getStringExtra(EXTRA_ZIP_FILE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pause, resume and destroy reach the layout after the activity's own step.
        mLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLayout.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLayout.onDestroy();
    }

    /**
     * The photo picked from the album is copied into the app's cache, and its path goes to the
     * engine.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must pass. A cancelled pick, an empty result, or a result for another
        // request code is ignored.
        if (requestCode == REQUEST_CODE_PHOTO_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The file name is fixed, so each pick overwrites the previous copy and the engine
            // only ever gets the latest photo's path.
            File file = new File(getCacheDir(), "album_photo");
            try {
                // The picked item is a Uri read through the content resolver, not a file path, so
                // it is copied to a real file before its path is passed on.
                copy(data.getData(), file);
                CoreLib.photoSetFileName(file.getPath());
            } catch (IOException e) {
                // On failure the engine is not given any file name.
                Log.e(TAG, "album photo not read: " + e.getMessage());
            }
        }
    }

    private void copy(Uri uri, File file) throws IOException {
        // Copies in 8 KB chunks until read returns -1, and the finally block closes both streams
        // even when a read or write throws.
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
