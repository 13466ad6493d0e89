/*
 * Shows the camera preview on this SurfaceView's surface. Every camera change and surface callback
 * calls startPreview, which does nothing until both a camera and a ready surface exist. The
 * preview is turned to the display's current rotation, sized to the supported preview size nearest
 * the requested frame, and stopped when the surface goes away. A picture is saved as a timestamped
 * JPEG whose path goes to CoreLib, and a save failure is reported through MTopLayout's error
 * listener.
 */
package com.soltaren.hypermedia.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import com.soltaren.hypermedia.interfaces.OnErrorListener;

/**
 * The camera's live picture in the frame the engine asked for. A picture taken is written as a
 * JPEG under external storage and its file handed to the engine (CoreLib.photoSetFileName).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Activity mActivity;
    /**
     * Index of the camera shown; used to compute orientation and advanced by switchCamera.
     */
    private int mCameraId;
    private Camera mCamera;
    /**
     * Set by the surface callbacks; preview calls made before the surface exists are skipped and
     * retried in surfaceCreated.
     */
    private boolean mSurfaceReady = false;

    public CameraPreview(Context context, Activity activity, int cameraId, MTopLayout layout) {
        super(context);
        mActivity = activity;
        mCameraId = cameraId;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        // Passing null while a camera is held stops its preview before dropping the reference; the
        // camera is not released here.
        if (mCamera != null && camera == null) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        // With a null camera this returns at once.
        startPreview(mCameraId);
    }

    /**
     * Takes the camera and asks it for the preview size nearest to width x height.
     */
    public void setCamera(Camera camera, int width, int height) {
        mCamera = camera;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Null when the camera lists no sizes, in which case the camera's current preview size
            // is kept.
            Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
        }
        startPreview(mCameraId);
    }

    /**
     * Shows the next camera, as MTopLayout opens them in turn (the old one is already released).
     */
    public void switchCamera(Camera camera, int width, int height) {
        // Wraps around; with two cameras, id 1 goes back to 0 because (1 + 1) % 2 = 0.
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        setCamera(camera, width, height);
    }

    /**
     * Takes a picture; when it is written the engine gets its file and the preview goes on.
     */
    public void takePictureCamera(int cameraId) {
        if (mCamera == null) {
            return;
        }
        // The preview stops while a picture is taken, and the callback restarts it.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // A millisecond timestamp keeps file names apart, and the DBPlayer folder is
                // created if missing.
                File file = new File(Environment.getExternalStorageDirectory(), "DBPlayer/camera_" + System.currentTimeMillis() + ".jpg");
                try {
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    // The engine is told about the picture only after the file is fully written.
                    CoreLib.photoSetFileName(file.getAbsolutePath());
                } catch (IOException e) {
                    Log.i("DBPlayer", "Couldn't save picture: " + e.getMessage());
                    if (MTopLayout.mOnErrorListener != null) {
                        MTopLayout.mOnErrorListener.onError(OnErrorListener.ERROR_NOT_TAKEPICTURE_CAMERA);
                    }
                }
                // Restarted whether or not saving succeeded.
                camera.startPreview();
            }
        });
    }

    private void startPreview(int cameraId) {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            // Orientation is set on each start, so a rotation that happened since the last start
            // is picked up.
            mCamera.setDisplayOrientation(displayOrientation(cameraId));
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.i("DBPlayer", "Couldn't start camera preview: " + e.getMessage());
        }
    }

    /**
     * The turn that shows the camera's picture upright on the screen as it is now rotated (the
     * front camera's picture is mirrored, so its turn is counted the other way).
     */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // ROTATION_0 leaves degrees at 0.
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera with orientation 270: display at 0 gives (360 - 270) %
            // 360 = 90, and display at 90 gives (360 - 0) % 360 = 0. A back camera with
            // orientation 90 gives 90 at 0 and 0 at 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Picks the size with the smallest sum of width and height differences, keeping the first one
     * on a tie. For a 1280x720 request, 1920x1080 scores 640 + 360 = 1000 and 1280x960 scores 0 +
     * 240 = 240, so 1280x960 wins. Returns null for a null or empty list.
     */
    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                        < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview(mCameraId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The surface's size or format changed, so the preview is stopped before it restarts.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        startPreview(mCameraId);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so later camera changes wait for a new surface.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
