/*
 * Keeps all video state in static fields, so there is one player per process. init must run first,
 * adding the hidden view and controller to the layout before activate or togglePlay use them.
 * activate sets the path, frame and play state and starts playback. setRegion turns content
 * coordinates into a frame in the layout and moves the controller bar with it. Completion and
 * errors run deactivate, which hides the player and notifies CoreLib with the id saved before
 * clearing; hideVideoPlayer does the same hiding without telling the engine. pause and resume keep
 * the playback position across the activity's lifecycle.
 */
package com.soltaren.hypermedia.core;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

/**
 * The one video the engine plays from content, in MTopLayout: in a frame of the content or full
 * screen (fitted to the view, keeping the video's proportions). The engine starts it with activate;
 * when it ends, fails or is stopped, the engine is told through CoreLib.notifyVideoStopped.
 */
public class VideoManager {
    private static MVideoView mVideoView;
    public static VideoControllerView mControllerView;

    /** The id the engine gave the video now shown, -1 when none. */
    public static long mVideoId = -1;

    /**
     * mActive gates most methods: while it is false, setRegion, pause and resume do nothing and
     * currentTime answers 0.
     */
    private static boolean mActive = false;
    /**
     * The user's play state; pause leaves it alone so resume knows whether to start again.
     */
    private static boolean mPlaying = false;
    private static boolean mFullScreen = false;
    /**
     * Set by pause, read by resume, reset to 0 by activate.
     */
    private static int mResumePosition = 0;

    // The video's own size once known, and its frame in the layout.
    private static int mNaturalWidth = 0;
    private static int mNaturalHeight = 0;
    /**
     * Filled by setRegion; isTouchingInVideoRegion and the controller bar read them.
     */
    private static int mX, mY, mVideoWidth, mVideoHeight;

    /**
     * Adds the (hidden) video view and its controller to the layout.
     */
    public static void init(Activity activity, MTopLayout layout) {
        mActive = false;
        mPlaying = false;
        mFullScreen = false;
        mVideoId = -1;

        mVideoView = new MVideoView(activity);
        mVideoView.setVisibility(View.GONE);
        layout.addView(mVideoView);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The video's real size is known only once it is prepared; until then a
                // full-screen frame fills the whole view.
                mNaturalWidth = mp.getVideoWidth();
                mNaturalHeight = mp.getVideoHeight();
                // Refits a full-screen video now that its proportions are known; a framed video
                // keeps the frame it was given.
                if (mFullScreen) {
                    setRegion(0, 0, 0, 0);
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                deactivate();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                deactivate();
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });

        mControllerView = new VideoControllerView(activity);
        mControllerView.setVisibility(View.GONE);
        layout.addView(mControllerView);
    }

    /**
     * Called by the engine: plays a file of the content folder. x, y, width and height are the
     * video's frame in content coordinates; a full-screen video ignores them and fills the view.
     */
    public static void activate(long id, String file, int x, int y, int width, int height, boolean fullScreen) {
        mVideoId = id;
        mActive = true;
        mFullScreen = fullScreen;
        // Clears the previous video's size so setRegion does not fit the new video to old
        // proportions.
        mNaturalWidth = 0;
        mNaturalHeight = 0;
        mResumePosition = 0;
        // The file name is joined to the content folder with a slash, so it is taken as relative
        // to that folder.
        mVideoView.setVideoPath(MTopLayout.getContentDir() + "/" + file);
        mControllerView.setVisibility(View.VISIBLE);
        if (fullScreen) {
            setRegion(0, 0, 0, 0);
        } else {
            setRegion(x, y, width, height);
        }
        mVideoView.start();
        // Set before update so the button reads Pause.
        mPlaying = true;
        mControllerView.update();
    }

    /**
     * Stops the video, hides the player and tells the engine the video has stopped.
     */
    public static void deactivate() {
        // The id is saved first because it is cleared before the engine is told.
        long id = mVideoId;
        hideVideoPlayer();
        mVideoId = -1;
        // The engine gets both the general stop notice and the per-id one, the latter with the
        // saved id.
        CoreLib.notifyVideoStopped();
        CoreLib.notifyVideoStoppedById(id);
    }

    /**
     * Hides the player and drops its video without telling the engine.
     */
    public static void hideVideoPlayer() {
        // Stops playback only when a video was running; the flags are reset either way.
        if (mActive) {
            mVideoView.stopPlayback();
        }
        mActive = false;
        mPlaying = false;
        mFullScreen = false;
        // The null check lets this run before init has created the views.
        if (mVideoView != null) {
            mVideoView.setVisibility(View.GONE);
            mControllerView.setVisibility(View.GONE);
        }
    }

    /**
     * Places the video. Content coordinates are moved into the view by half the letterbox margin,
     * as app objects are. A full-screen video (or a size of 0) is fitted into the whole view and
     * centred, keeping its own proportions once they are known.
     */
    public static void setRegion(int x, int y, int width, int height) {
        if (!mActive) {
            return;
        }
        int displayWidth = (int) MTopLayout.getDisplayWidth();
        int displayHeight = (int) MTopLayout.getDisplayHeight();
        // A non-positive width or height also takes the fitted path, even for a framed video.
        if (mFullScreen || width <= 0 || height <= 0) {
            mVideoWidth = displayWidth;
            mVideoHeight = displayHeight;
            if (mNaturalWidth > 0 && mNaturalHeight > 0) {
                // Example: a 640x480 video on a 1920x1080 view becomes 1440x1080.
                double scale = Math.min((double) displayWidth / mNaturalWidth, (double) displayHeight / mNaturalHeight);
                mVideoWidth = (int) (mNaturalWidth * scale);
                mVideoHeight = (int) (mNaturalHeight * scale);
            }
            // Centres the frame: for the 1440x1080 example, mX is (1920 - 1440) / 2 = 240 and mY
            // is 0.
            mX = (displayWidth - mVideoWidth) / 2;
            mY = (displayHeight - mVideoHeight) / 2;
        } else {
            // Adds half the spare width and height; for example, content 1024 wide on a 1280 view
            // shifts x by 128.
            mX = x + (int) ((displayWidth - MTopLayout.getContentWidth()) / 2.0);
            mY = y + (int) ((displayHeight - MTopLayout.getContentHeight()) / 2.0);
            mVideoWidth = width;
            mVideoHeight = height;
        }
        MTopLayout.positionView(mVideoView, mX, mY, mVideoWidth, mVideoHeight);
        // The bar is moved whenever the video is.
        mControllerView.positionController();
    }

    public static boolean isFullScreen() {
        return mActive && mFullScreen;
    }

    public static boolean isPlayingFullscreenVideo() {
        return mActive && mFullScreen;
    }

    public static boolean isPlaying() {
        return mActive && mPlaying;
    }

    /**
     * True when the first pointer is inside the shown video's frame.
     */
    public static boolean isTouchingInVideoRegion(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The left and top edges count as inside, the right and bottom edges do not; with no video
        // the answer is always false.
        return mActive && x >= mX && x < mX + mVideoWidth && y >= mY && y < mY + mVideoHeight;
    }

    /** The shown video's width in the view. */
    public static int getVideoWidth() {
        return mVideoWidth;
    }

    /** The shown video's height in the view. */
    public static int getVideoHeight() {
        return mVideoHeight;
    }

    /** Where the video is, in milliseconds; 0 with no video. */
    public static int currentTime() {
        return mActive ? mVideoView.getCurrentPosition() : 0;
    }

    public static void bringControllerToFront() {
        if (mControllerView != null) {
            mControllerView.bringToFront();
        }
    }

    static void togglePlay() {
        // Flips the stored play state and then refreshes the button label.
        if (mPlaying) {
            mVideoView.pause();
        } else {
            mVideoView.start();
        }
        mPlaying = !mPlaying;
        mControllerView.update();
    }

    public static void pause() {
        if (mActive) {
            // Remembers the position for resume to seek back to.
            mResumePosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    public static void resume() {
        if (mActive) {
            mVideoView.seekTo(mResumePosition);
            // Starts again only if the user had it playing; a video the user paused stays paused
            // at the saved spot.
            if (mPlaying) {
                mVideoView.start();
            }
        }
    }

    public static void onDestroy() {
        hideVideoPlayer();
        // Also forgets the id, without notifying the engine as deactivate would.
        mVideoId = -1;
    }

    static int getX() {
        return mX;
    }

    static int getY() {
        return mY;
    }

    static boolean isActive() {
        return mActive;
    }
}
