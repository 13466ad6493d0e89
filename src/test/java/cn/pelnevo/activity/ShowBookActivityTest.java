/*
 * Opens hand-written book folders through Books.open and drives the player from the test thread.
 * The tests wait for the GL view to get its size, tap the content, move between scenes, capture
 * the screen, ask for a share and a close, and check the error codes and toasts for bad folders.
 * Log lines under the ShowBookActivity tag are how the test sees what the activity did; ui runs
 * each step on the main thread and await polls for the results.
 */
package cn.pelnevo.activity;

import static com.soltaren.hypermedia.core.Books.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.soltaren.hypermedia.core.BroadcastMessageQueue;
import com.soltaren.hypermedia.core.MTopLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import kr.co.welrirex.viewer.ShareActivity;

/** ShowBookActivity opening a book folder as the bookstore starts it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ShowBookActivityTest {

    /**
     * Matches whole messages only, so a log line that merely contains the text does not count.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShowBookActivity")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensTheBookWithItsToolbarAnswersAsAPlayerAndPassesOnItsEvents() throws Exception {
        final ShowBookActivity a = open(folder("document.st", "hypermedia-document 3", "size 400 300",
                "toolbar bookmarks textsearch", "page Cover", "scenes 2", "page Middle", "page End", "scenes 2"));
        final MTopLayout l = layout(a);
        // Waits for the surface to be sized, since the taps and captures below rely on the view's
        // width and height.
        await(() -> l.getGlView().mWidth > 0);
        // The toolbar is taken as the grandparent of the home button, and it starts hidden.
        View bar = (View) view(l, "btnHome").getParent().getParent();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, view(l, "btnBookmark").getVisibility());
        assertEquals(View.VISIBLE, view(l, "btnTextsearch").getVisibility());
        assertEquals(View.GONE, view(l, "btnContentsList").getVisibility());
        // A tap on the content lands on empty space and shows the toolbar.
        MTopLayout.LayoutParams p = (MTopLayout.LayoutParams) l.getGlView().getLayoutParams();
        // A down and an up five pixels inside the GL view's top-left corner make one tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ui(() -> l.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x + 5, p.y + 5, 0)));
        }
        assertEquals(View.VISIBLE, bar.getVisibility());

        assertEquals(3, l.getTotalNumberOfPages());
        assertEquals(2, l.getTotalNumberOfScene());
        // Scene 0 of page 2 is not the last of that page's two scenes; scene 1 is, as checked
        // next.
        ui(() -> l.skipTo(2, 0));
        assertFalse(l.isLastSence());
        await(() -> logged("page 2 scene 0 of 3"));
        ui(() -> l.skipTo(2, 1));
        assertTrue(l.isLastSence());
        // A one-slot array lets the lambda hand the bitmap back out of the main thread.
        final Bitmap[] capture = new Bitmap[1];
        ui(() -> capture[0] = l.getScreenCaptrue());
        assertEquals(l.getGlView().mWidth, capture[0].getWidth());
        assertEquals(l.getGlView().mHeight, capture[0].getHeight());

        ui(() -> view(l, "btnBookmark").performClick());
        await(() -> logged("bookmark on at page 2 scene 1"));
        ui(() -> requests().isshareMsg = true);
        Intent share = shadowOf(a).getNextStartedActivity();
        // The share request is taken up on a later tick, so the started intent is polled for up to
        // 250 × 20 ms, about five seconds.
        for (int i = 0; i < 250 && share == null; i++) {
            Thread.sleep(20);
            share = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("shareMsgtype", -1));
        assertNotNull(share.getStringExtra("shareMsg"));
        ui(() -> BroadcastMessageQueue.add("__close"));
        await(a::isFinishing);
        // After destroy the layout reports no pages.
        ui(() -> controller.pause().stop().destroy());
        assertEquals(0, l.getTotalNumberOfPages());
    }

    @Test
    public void aBookWithNoDocumentOrOfAnotherVersionReportsItsErrorAndCloses() throws Exception {
        // A folder with no document ends the activity at once with error 2001 and not 2002.
        ShowBookActivity none = open(folder(null));
        assertTrue(none.isFinishing());
        assertTrue(logged("book error 2001"));
        assertFalse(logged("book error 2002"));

        // A document of version 2 gives error 2005 and the version-mismatch toast.
        ShowBookActivity old = open(folder("document.dbx", "hypermedia-document 2", "size 400 300", "page Cover"));
        assertTrue(old.isFinishing());
        assertTrue(logged("book error 2005"));
        assertEquals("Could not open file: Object version mismatch", ShadowToast.getTextOfLatestToast());
    }
}
