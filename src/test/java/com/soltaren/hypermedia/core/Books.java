/*
 * Builds book folders on disk and opens ShowBookActivity on them through a static controller. It
 * also gives the tests ways to reach the player: running code on the main thread and waiting for
 * it, setting the content's requests and video fields in CoreLib, finding the MTopLayout and views
 * by name, and polling for a condition.
 */
package com.soltaren.hypermedia.core;

import android.content.Intent;
import android.view.View;

import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.pelnevo.activity.ShowBookActivity;

/**
 * For the tests of the player core: a book folder in CoreLib's document form, ShowBookActivity
 * opening it as the bookstore starts it, the main thread (the layout's main loop runs there on its
 * own) and the content's part, played through CoreLib's requests. Not a test.
 */
public class Books {
    /** A book folder holding doc (lines joined) as the file named; a null name holds no document. */
    public static File folder(String name, String... doc) throws IOException {
        // Each call makes a new temporary folder, so books never share files.
        File dir = Files.createTempDirectory("book").toFile();
        if (name != null) {
            // Lines are joined with newlines and written as UTF-8; with no lines the file is
            // empty.
            Files.write(new File(dir, name).toPath(), String.join("\n", doc).getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** The controller of the last book opened, to go on through its life cycle. */
    public static ActivityController<ShowBookActivity> controller;

    public static ShowBookActivity open(File dir) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowBookActivity.class)
                .putExtra(ShowBookActivity.EXTRA_ZIP_FILE, dir.getPath());
        // The activity is built and set up on the main thread, and controller is overwritten, so
        // only the latest book can be driven further.
        ui(() -> controller = Robolectric.buildActivity(ShowBookActivity.class, intent).setup());
        return controller.get();
    }

    /** Runs on the main thread and waits for it. */
    public static void ui(Runnable r) {
        ShadowInstrumentation.getInstrumentation().runOnMainSync(r);
    }

    /** What the content asks of the player on the next tick. */
    public static SupportInfo requests() {
        // The returned object is CoreLib's own, so fields set on it are the ones the player reads.
        return CoreLib.supportInfo;
    }

    /** The content starts a video of its folder, framed in content pixels, on the next tick. */
    public static void video(long id, String file, int x, int y, int width, int height, boolean fullScreen) {
        CoreLib.videoId = id;
        CoreLib.videoFile = file;
        CoreLib.videoX = x;
        CoreLib.videoY = y;
        CoreLib.videoWidth = width;
        CoreLib.videoHeight = height;
        CoreLib.videoFullScreen = fullScreen;
    }

    public static MTopLayout layout(ShowBookActivity activity) {
        // The layout is taken as the first child of the content frame.
        return (MTopLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits up to five seconds for the main thread to bring the condition about. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // This only sleeps and never idles a looper, so the condition must come true from the main
        // thread's own running within 250 × 20 ms.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    public static View view(View root, String id) {
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }
}
