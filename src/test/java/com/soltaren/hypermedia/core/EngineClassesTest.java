/*
 * Checks the core's small classes on their own. AppObjectInfo.equals must compare every public
 * field and clone must make a separate copy; BroadcastMessageQueue must hand messages out first
 * in, first out and init must empty it. MGLSurfaceView must write captures of the whole view or of
 * a region as image files under external storage.
 */
package com.soltaren.hypermedia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;

/** Rules of the core's own classes that the player's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineClassesTest {

    @Test
    public void appObjectInfoEqualsSeesEveryFieldAndACloneStaysApart() throws Exception {
        AppObjectInfo a = new AppObjectInfo();
        a.x = 3;
        a.visible = true;
        assertTrue(AppObjectInfo.equals(a, a.clone()));
        // Each public field is changed in a fresh clone, booleans flipped and all others raised by
        // one through setInt, and each change alone must break equality; the field name is the
        // failure message.
        for (Field f : AppObjectInfo.class.getFields()) {
            AppObjectInfo b = a.clone();
            if (f.getType() == boolean.class) {
                f.setBoolean(b, !f.getBoolean(b));
            } else {
                f.setInt(b, f.getInt(b) + 1);
            }
            assertFalse(f.getName(), AppObjectInfo.equals(a, b));
        }
        // The original keeps its values, so the clones did not share state with it.
        assertEquals(3, a.x);
        assertTrue(a.visible);
    }

    @Test
    public void broadcastMessagesComeOutInTheOrderSentAndInitDropsThem() {
        BroadcastMessageQueue.init();
        BroadcastMessageQueue.add("__bookmarkon");
        BroadcastMessageQueue.add("__close");
        assertEquals(2, BroadcastMessageQueue.size());
        assertEquals("__bookmarkon", BroadcastMessageQueue.poll());
        assertEquals("__close", BroadcastMessageQueue.poll());
        // An empty queue polls as null.
        assertNull(BroadcastMessageQueue.poll());
        BroadcastMessageQueue.add("__capture");
        BroadcastMessageQueue.init();
        assertEquals(0, BroadcastMessageQueue.size());
    }

    @Test
    public void capturesAreImageFilesUnderExternalStorageOfTheViewOrARegionInsideIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MGLSurfaceView view = new MGLSurfaceView(activity, null, 1f);
        view.layout(0, 0, 40, 30);

        String path = view.screenCapture();
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        Bitmap whole = BitmapFactory.decodeFile(path);
        assertEquals(40, whole.getWidth());
        assertEquals(30, whole.getHeight());

        // A region at 10,5 of 20 by 10 gives an image of exactly that size.
        Bitmap part = BitmapFactory.decodeFile(view.screenCapture(10, 5, 20, 10));
        assertEquals(20, part.getWidth());
        assertEquals(10, part.getHeight());

        // A region at x 30 with width 20 reaches 50, past the 40-pixel width, and throws
        // IOException.
        assertThrows(IOException.class, () -> view.screenCapture(30, 0, 20, 10));
    }
}
