/*
 * Checks how MTopLayout, hosted in a ShowBookActivity opened on a three-page book folder written
 * before each test, carries out engine requests and user input. Engine requests are set on the
 * object requests() hands to tick and applied by the layout's update in the same ui call. User
 * input arrives as clicks on views found by resource name, or as MotionEvents dispatched to the
 * layout. Results are read from views and their MTopLayout.LayoutParams, from the static CoreLib
 * fields the engine side records into, and from Robolectric shadows. INSTRUMENTATION_TEST looper
 * mode runs each test on its own thread apart from the main looper, which is why view work is
 * wrapped in ui.
 */
package com.soltaren.hypermedia.core;

import static com.soltaren.hypermedia.core.Books.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.soltaren.hypermedia.data.SceneCorrectMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import cn.pelnevo.activity.ShowBookActivity;

/** MTopLayout as ShowBookActivity hosts it, with the stand-in engine playing a book. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MTopLayoutTest {
    /**
     * The book folder written in openBook; files the tests add, such as pic.png or photo.jpg, go
     * here so the layout resolves them as book files.
     */
    private File dir;
    private ShowBookActivity a;
    private MTopLayout l;

    @Before
    public void openBook() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces front and camera 1 keeps CameraInfo's default back facing, so the camera
        // switch test can tell which one the layout opened last by its id.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // A 400x300 book with bookmark and text search buttons on its toolbar and three pages of
        // two scenes each; "fox" is on pages One and Two only, which gives the two search rows,
        // and page Three's hyphenated words feed the snippet tests.
        dir = folder("document.dbx", "hypermedia-document 3", "size 400 300", "toolbar bookmarks textsearch",
                "page One", "scenes 2", "text The quick brown fox jumps over the lazy dog",
                "page Two", "scenes 2", "text A fox again", "page Three", "scenes 2",
                "text alpha-bravo-charlie-delta-echo-juliett-golf-hotel-india");
        a = open(dir);
        l = layout(a);
        // Positions in the tests are relative to the content view's placement, so they are read
        // only after it has been laid out with a width.
        await(() -> l.getGlView().mWidth > 0);
    }

    /**
     * Every engine-driven step goes through here: the consumer fills the request object, then
     * update applies it, both inside one ui call.
     */
    private void tick(Consumer<SupportInfo> asked) {
        ui(() -> {
            asked.accept(requests());
            l.update();
        });
    }

    /**
     * The selection point (100, 50) is in content coordinates; the popup asserts add it to the
     * content view's x and y.
     */
    private void select(String text) {
        tick(r -> {
            r.showSelectedTextPart = true;
            r.strSelectedTextPart = text;
            CoreLib.selectedTextPosX = 100;
            CoreLib.selectedTextPosY = 50;
        });
    }

    /**
     * Each id is clicked in its own ui call and in order, so a later id can be a button that the
     * click before it just made visible.
     */
    private void click(String... ids) {
        for (String id : ids) {
            ui(() -> view(l, id).performClick());
        }
    }

    private int shown(String id) {
        return view(l, id).getVisibility();
    }

    private void type(String id, String text) {
        ui(() -> ((EditText) view(l, id)).setText(text));
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it shows the adapter's current
     * data whether or not the list has laid out; the one-slot array carries the view out of the
     * lambda.
     */
    private View row(int position) {
        ListView list = (ListView) view(l, "ntv_listview_list");
        View[] row = new View[1];
        ui(() -> row[0] = list.getAdapter().getView(position, null, list));
        return row[0];
    }

    private int rows() {
        return ((ListView) view(l, "ntv_listview_list")).getAdapter().getCount();
    }

    /**
     * Down time, event time and meta state are all 0; the return value is whether the layout
     * consumed the event, which the dim and touch tests assert on.
     */
    private boolean touch(int action, float x, float y) {
        boolean[] handled = new boolean[1];
        ui(() -> handled[0] = l.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)));
        return handled[0];
    }

    /** A finger's tap on the middle of a view as laid out; its click runs after, on the main thread. */
    private void tap(View view) {
        android.graphics.Rect at = new android.graphics.Rect();
        ui(() -> {
            // Runs update first so the view's size and place reflect the latest requests before
            // its bounds are read.
            l.update();
            at.set(0, 0, view.getWidth(), view.getHeight());
            // Converts the view's own bounds into the layout's coordinates, so the touches go
            // through the layout's hit testing to the view rather than calling its click listener
            // directly as click does.
            l.offsetDescendantRectToMyCoords(view, at);
        });
        touch(MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        touch(MotionEvent.ACTION_UP, at.centerX(), at.centerY());
    }

    private MTopLayout.LayoutParams place(View view) {
        return (MTopLayout.LayoutParams) view.getLayoutParams();
    }

    /** The children of a type; for MImageView, the letterbox bars (false) or pictures (true). */
    private ArrayList<View> children(Class<?> type, boolean... picture) {
        ArrayList<View> found = new ArrayList<View>();
        for (int i = 0; i < l.getChildCount(); i++) {
            View child = l.getChildAt(i);
            // No flag means no filter by picture; with a flag the child is cast to MImageView, so
            // the flag is only for that type, and a child with no drawable counts as a letterbox
            // bar.
            if (type.isInstance(child) && (picture.length == 0 || (((MImageView) child).getDrawable() != null) == picture[0])) {
                found.add(child);
            }
        }
        return found;
    }

    @Test
    public void textPopupHighlightsMemosCopiesSearchesAndGoesBackToItsMainRow() throws Exception {
        View popup = null;
        // The highlight colours expected from the sub-buttons ntv_customdialog_btn_1_1_1 to _5, in
        // that order.
        int[] colours = {0xffff001c, 0xfffb9528, 0xfffee863, 0xff8be6fc, 0xff8bfca8};
        for (int i = 0; i < colours.length; i++) {
            select("quick brown");
            popup = (View) view(l, "ntv_customdialog_layout_main").getParent();
            assertEquals(View.VISIBLE, popup.getVisibility());
            // Centred across the selection point and below it.
            assertEquals(place(l.getGlView()).x + 100, place(popup).x + place(popup).width / 2);
            assertEquals(place(l.getGlView()).y + 50, place(popup).y);
            click("ntv_customdialog_btn_1", "ntv_customdialog_btn_1_1", "ntv_customdialog_btn_1_1_" + (i + 1));
            // Index 0 on every pass: choosing another colour for the same selection must change
            // the first highlight's colour.
            assertEquals(colours[i], CoreLib.highlights.get(0).color);
            assertEquals(View.GONE, popup.getVisibility());
        }
        select("quick brown");
        // The second row of the highlight menu clears the highlight the passes above left.
        click("ntv_customdialog_btn_1", "ntv_customdialog_btn_1_2");
        assertTrue(CoreLib.highlights.isEmpty());

        // Memos: save keeps a text, close and an empty text keep nothing; the list moves and deletes.
        for (String text : new String[]{"note A", "", "dropped"}) {
            select("lazy dog");
            click("ntv_customdialog_btn_2", "ntv_customdialog_memo_btn_1");
            assertEquals(View.VISIBLE, shown("ntv_dialogmemo_edittext"));
            assertEquals(View.VISIBLE, MTopLayout.mMemoManager.getDim().getVisibility());
            type("ntv_dialogmemo_edittext", text);
            // Only "dropped" uses close; the empty text goes through save, so it is the empty text
            // alone that keeps it out of the memo list.
            click(text.equals("dropped") ? "ntv_dialogmemo_btn_close" : "ntv_dialogmemo_btn_save");
            assertEquals(View.GONE, MTopLayout.mMemoManager.getDim().getVisibility());
        }
        assertEquals(1, CoreLib.memos.size());
        assertEquals("note A", CoreLib.memos.get(0).note);
        // Moves to page Two first, so the memo's move button can be seen going back to page index
        // 0 where the memo was made.
        ui(() -> l.skipTo(1, 0));
        select("fox");
        click("ntv_customdialog_btn_2", "ntv_customdialog_memo_btn_2");
        assertEquals(View.VISIBLE, shown("ntv_listview_top_memo"));
        assertEquals(1, rows());
        View memo = row(0);
        assertEquals("note A", ((TextView) view(memo, "ntv_listview_row_textview_2")).getText().toString());
        ui(() -> view(memo, "ntv_listview_row_btn_move").performClick());
        assertEquals(0, CoreLib.curPage);
        // Moving to a memo also closes the list.
        assertEquals(View.GONE, shown("ntv_listview_root"));
        select("fox");
        click("ntv_customdialog_btn_2", "ntv_customdialog_memo_btn_2");
        ui(() -> view(row(0), "ntv_listview_row_btn_delete").performClick());
        assertTrue(CoreLib.memos.isEmpty());
        assertEquals(0, rows());
        click("ntv_listview_top_btn_close");

        select("lazy dog");
        click("ntv_customdialog_btn_3");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lazy dog", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, popup.getVisibility());

        // Search: the list with the keyword coloured, then next and previous through the hits.
        select("fox");
        click("ntv_customdialog_btn_4");
        assertEquals("fox", ((EditText) view(l, "ntv_customdialog_search_edittext")).getText().toString());
        click("ntv_customdialog_search_btn_1");
        assertEquals(View.VISIBLE, shown("ntv_listview_top_search_layout"));
        // Two rows, for pages One and Two; page Three has no "fox".
        assertEquals(2, rows());
        Spanned hit = (Spanned) ((TextView) view(row(1), "ntv_listview_row_textview_2")).getText();
        assertEquals("A fox again", hit.toString());
        // The coloured span starts at 2, where "fox" begins in "A fox again".
        assertEquals(2, hit.getSpanStart(hit.getSpans(0, hit.length(), ForegroundColorSpan.class)[0]));
        click("ntv_listview_top_btn_close");
        // Records the search cursor after next, next again and previous: 0, 1, 0, so the first
        // next lands on the first hit and previous steps back one. The array's text is the failure
        // message, showing the whole sequence.
        int[] cursor = new int[3];
        select("fox");
        click("ntv_customdialog_btn_4", "ntv_customdialog_search_btn_3");
        cursor[0] = CoreLib.searchCursor;
        click("ntv_customdialog_search_btn_3");
        cursor[1] = CoreLib.searchCursor;
        click("ntv_customdialog_search_btn_2");
        cursor[2] = CoreLib.searchCursor;
        assertTrue(Arrays.toString(cursor), Arrays.equals(new int[]{0, 1, 0}, cursor));

        select("lazy dog");
        click("ntv_customdialog_btn_5");
        // The web search goes out as an activity start that Robolectric records instead of
        // launching.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("lazy dog", web.getStringExtra(SearchManager.QUERY));

        select("fox");
        // Opening the highlight row hides the main row; the engine's clearSelectedTextPart must
        // then restore the main row, hide the highlight row and close the popup.
        click("ntv_customdialog_btn_1");
        assertEquals(View.GONE, shown("ntv_customdialog_layout_main"));
        tick(r -> r.clearSelectedTextPart = true);
        assertEquals(View.VISIBLE, shown("ntv_customdialog_layout_main"));
        assertEquals(View.GONE, shown("ntv_customdialog_layout_highlight"));
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void popupRowsTakeAFingersTapsOnTheDefaultScreen() {
        select("quick brown");
        for (String id : new String[]{"ntv_customdialog_btn_1", "ntv_customdialog_btn_1_1", "ntv_customdialog_btn_1_1_1"}) {
            // Taps go through touch dispatch at the default screen size, each opening the next
            // row, until the first colour is chosen.
            tap(view(l, id));
        }
        // Read inside ui because a tap's click runs after it on the main thread.
        ui(() -> assertEquals(0xffff001c, CoreLib.highlights.get(0).color));
    }

    @Test
    public void aVideoOfTheContentShowsInItsFrameOrFullScreenAndItsControllerPausesAndStopsIt() {
        // The video arguments read, by how the asserts use them, as an id, a file in the book
        // folder, the frame's x, y, width and height in content coordinates, and a full-screen
        // flag.
        tick(r -> video(7, "clip.mp4", 100, 50, 120, 90, false));
        VideoView video = (VideoView) children(MVideoView.class).get(0);
        assertEquals(new File(dir, "clip.mp4").getPath(), shadowOf(video).getVideoPath());
        MTopLayout.LayoutParams content = place(l.getGlView());
        // The frame is offset by the content view's x and y, while its width and height are kept
        // as given: 120 by 90.
        assertEquals(Arrays.asList(content.x + 100, content.y + 50, 120, 90), Arrays.asList(place(video).x, place(video).y, place(video).width, place(video).height));
        // Child 0 of the controller pauses and child 1 stops; the checks run inside ui because a
        // tap's click comes after it.
        tap(VideoManager.mControllerView.getChildAt(0));
        ui(() -> assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState()));

        tick(r -> video(9, "clip.mp4", 100, 50, 80, 60, false));
        tap(VideoManager.mControllerView.getChildAt(1));
        ui(() -> assertEquals(View.GONE, video.getVisibility()));
        // A stop reports the id of the request that showed the video, 9 here rather than the
        // earlier 7.
        assertEquals(9, CoreLib.stoppedVideoId);

        // Full screen ignores the zero frame and takes the whole layout.
        tick(r -> video(8, "clip.mp4", 0, 0, 0, 0, true));
        assertEquals(Arrays.asList(0, 0, l.getWidth(), l.getHeight()), Arrays.asList(place(video).x, place(video).y, place(video).width, place(video).height));
        tap(VideoManager.mControllerView.getChildAt(1));
        ui(() -> assertEquals(View.GONE, video.getVisibility()));
        assertEquals(8, CoreLib.stoppedVideoId);
    }

    @Test
    public void aSoundOfTheContentPausesWithTheScreenAndGoesOnWhenItResumes() {
        // Gives bell.mp3's path a 10 second duration with no preparation delay, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/bell.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every player created is collected: pausing the screen ends the first one and resuming
        // creates a second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tick(r -> { CoreLib.soundId = 3; CoreLib.soundFile = "bell.mp3"; });
        // A player's seeks complete on the main thread after the call, so it is asked there.
        ui(() -> assertTrue(players.get(0).isPlaying()));
        // Two seconds pass on the clock before the pause, so a resumed position of at least 2000
        // ms shows playback going on from where it stopped rather than from the start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ui(() -> controller.pause());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        ui(() -> controller.resume());
        ui(() -> assertTrue(players.get(1).isPlaying() && players.get(1).getCurrentPosition() >= 2000));
    }

    @Test
    public void searchListSearchesAgainFromItsBoxAndClosesWhileItsDimKeepsTouchesFromTheEngine() {
        // The toolbar's text search button opens the search list with no rows until a search runs.
        click("btnTextsearch");
        assertEquals(View.VISIBLE, shown("ntv_listview_root"));
        assertEquals(0, rows());
        type("ntv_listview_top_search_edittext", "fox");
        click("ntv_listview_top_search_btn_search");
        assertEquals(2, rows());

        MTopLayout.LayoutParams content = place(l.getGlView());
        // While the list is open its dim lies over the content: a press there is not consumed and
        // the engine records no touch.
        assertFalse(touch(MotionEvent.ACTION_DOWN, content.x + 5, content.y + 5));
        assertTrue(CoreLib.touches.isEmpty());
        click("ntv_listview_top_btn_close");
        assertEquals(View.GONE, shown("ntv_listview_root"));
        assertEquals(View.GONE, MTopLayout.mMemoManager.getDim().getVisibility());
        // With the list closed and the dim gone, the same press reaches the engine.
        assertTrue(touch(MotionEvent.ACTION_DOWN, content.x + 5, content.y + 5));
        assertEquals(1, CoreLib.touches.size());
    }

    @Test
    public void enginesRequestsForLinksAppsTheDisplayAppObjectsAndTextBoxesAreCarriedOut() throws Exception {
        tick(r -> { r.showUrl = true; r.url = "example.com/page"; });
        Intent url = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://example.com/page", url.getDataString());
        // A tel: app link goes out as ACTION_DIAL with the link unchanged.
        tick(r -> { r.showAppLaunchUrl = true; r.appLaunchUrl = "tel:0123"; });
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        tick(r -> { r.setPreserveAspectRatio = true; r.preserveAspectRatio = false; });
        // Without aspect ratio the content fills the layout's width and the second letterbox bar
        // has no height; with it, that bar takes a margin again.
        assertEquals(l.getWidth(), place(l.getGlView()).width);
        assertEquals(0, place(children(MImageView.class, false).get(1)).height);
        tick(r -> { r.setPreserveAspectRatio = true; r.preserveAspectRatio = true; });
        assertTrue(place(children(MImageView.class, false).get(1)).height > 0);

        // A 4x4 PNG in the book folder for the image object to load.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "pic.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppObjectInfo frame = new AppObjectInfo();
        frame.x = 10; frame.y = 20; frame.width = 30; frame.height = 40;
        frame.clipX = 12; frame.clipY = 22; frame.clipWidth = 5; frame.clipHeight = 6; frame.visible = true;
        // Both objects share one frame: at content offset (10, 20), 30 by 40, clipped to 5 by 6
        // from (12, 22).
        CoreLib.appObjects.put(7L, frame);
        CoreLib.appObjects.put(8L, frame);
        AppObjectOperation image = new AppObjectOperation();
        // Operation type 1 creates an object; appObjectType 0 gives an image loaded from the book
        // file in stringData, and 1 a web view loading the URL in stringData.
        image.type = 1; image.id = 7; image.appObjectType = 0; image.stringData = "pic.png";
        AppObjectOperation web = new AppObjectOperation();
        web.type = 1; web.id = 8; web.appObjectType = 1; web.mode = 0; web.stringData = "http://example.com/app";
        tick(r -> CoreLib.appObjectOperations.addAll(Arrays.asList(image, web)));
        MTopLayout.LayoutParams content = place(l.getGlView());
        View shownImage = children(MImageView.class, true).get(0);
        assertEquals(content.x + 10, place(shownImage).x);
        assertEquals(content.y + 20, place(shownImage).y);
        assertEquals(30, place(shownImage).width);
        WebView page = (WebView) children(WebView.class).get(0);
        assertEquals("http://example.com/app", shadowOf(page).getLastLoadedUrl());
        // The clip regions are a private map from view to rectangle, so they are read by
        // reflection.
        Field regions = MTopLayout.class.getDeclaredField("mViewClipRegions");
        regions.setAccessible(true);
        android.graphics.Rect clip = ((Map<View, android.graphics.Rect>) regions.get(l)).get(shownImage);
        // Worked: left is x + 12, right is x + 12 + 5 = x + 17, top is y + 22 and bottom is y + 22
        // + 6 = y + 28, all offset by the content view's place.
        assertEquals(new android.graphics.Rect(content.x + 12, content.y + 22, content.x + 17, content.y + 28), clip);
        tick(r -> { r.setShowAppLayer = true; r.showAppLayer = false; });
        // Hiding the app layer makes its views INVISIBLE rather than GONE, and showing it again
        // restores VISIBLE.
        assertEquals(View.INVISIBLE, shownImage.getVisibility());
        tick(r -> { r.setShowAppLayer = true; r.showAppLayer = true; });
        assertEquals(View.VISIBLE, shownImage.getVisibility());
        AppObjectOperation remove = new AppObjectOperation();
        // Operation type 2 removes object 7: its view leaves the layout and its clip entry goes
        // from the map.
        remove.type = 2; remove.id = 7;
        tick(r -> CoreLib.appObjectOperations.add(remove));
        assertNull(shownImage.getParent());
        assertNull(((Map<?, ?>) regions.get(l)).get(shownImage));

        // A text box: its text goes to the engine, no longer than the engine allows.
        TextEditObjectOperation open = new TextEditObjectOperation();
        open.id = 5;
        CoreLib.textEditObjects.put(5L, new TextEditObjectInfo());
        // With a limit of 4, typing "abcdef" leaves "abcd" in CoreLib.textEditTexts for id 5; the
        // opening operation shows the box in a dialog.
        CoreLib.textMaxLength = 4;
        tick(r -> CoreLib.textEditObjectOperations.add(open));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        EditText box = (EditText) l.editTextViewlayout.getChildAt(0);
        ui(() -> box.setText("abcdef"));
        assertEquals("abcd", CoreLib.textEditTexts.get(5L));
        TextEditObjectOperation close = new TextEditObjectOperation();
        // Text operation type 1 closes the box with the same id, leaving its EditText GONE.
        close.type = 1; close.id = 5;
        tick(r -> CoreLib.textEditObjectOperations.add(close));
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void enginesRequestsForTheCameraPhotosCapturesVibrationPopupsAndMessagesAreCarriedOut() throws Exception {
        // Turning the camera on with a 100 by 80 preview adds one CameraPreview and tells the
        // engine through CoreLib.cameraOn.
        tick(r -> { r.photoCameraOn = true; r.photoCameraOnWidth = 100; r.photoCameraOnHeight = 80; });
        assertTrue(CoreLib.cameraOn);
        assertEquals(1, children(CameraPreview.class).size());
        tick(r -> r.photoTakePicture = true);
        // Taking a picture writes the file named in CoreLib.photoFileName.
        assertTrue(new File(CoreLib.photoFileName).exists());
        tick(r -> r.photoCameraSwitch = true);
        // After the switch the last camera opened is 0, the front one set up in openBook.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        tick(r -> r.photoCameraOff = true);
        assertFalse(CoreLib.cameraOn);
        // Turning the camera off removes the preview and clears cameraOn.
        assertTrue(children(CameraPreview.class).isEmpty());

        tick(r -> r.photoAlbum = true);
        // The album request starts ACTION_GET_CONTENT for a result; the result's file URI is read
        // and its bytes are copied to photoFileName.
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File photo = new File(dir, "photo.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ui(() -> shadowOf(a).receiveResult(album, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo))));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(new File(CoreLib.photoFileName).toPath())));

        File captures = new File(Environment.getExternalStorageDirectory(), "DBPlayer");
        // The DBPlayer capture folder may already hold files from earlier tests, so its count is
        // taken first and exactly one new capture is expected.
        int before = captures.exists() ? captures.list().length : 0;
        tick(r -> { r.photoSave = true; r.photoSaveX = 1; r.photoSaveY = 2; r.photoSaveWidth = 20; r.photoSaveHeight = 10; });
        assertEquals(before + 1, captures.list().length);
        assertEquals(a.getString(cn.pelnevo.activity.R.string.screen_capture_msg), ShadowToast.getTextOfLatestToast());

        tick(r -> { r.isVibrateAction = true; r.vibrateActionTime = 300; });
        // The vibration lasts the requested 300 ms.
        assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        tick(r -> r.showAllQuestionPopup = true);
        assertEquals(a.getString(cn.pelnevo.activity.R.string.v_question_uncompleted_check),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SceneCorrectMessage scm = new SceneCorrectMessage();
        scm.setScenePage(1); scm.setCorrectAnswerCnt(3); scm.setTotalQuestionCnt(4);
        CoreLib.sceneCorrectMessages.add(scm);
        // Each queued SceneCorrectMessage is logged under the DBPlayer tag, and the line must
        // match exactly, including its leading 0.
        tick(r -> r.checkSceneCorrectMessage = true);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DBPlayer")) {
            logged |= item.msg.equals("0 ScenePage : 1 CorrectAnswerCnt : 3 TotalQuestionCnt : 4");
        }
        assertTrue(logged);

        // Bookmark messages set the toolbar's bookmark icon.
        for (String state : new String[]{"on", "off"}) {
            ui(() -> {
                view(l, "btnBookmark").performClick();
                l.update();
            });
            int icon = a.getResources().getIdentifier("ntv_bookmark_button_" + state, "drawable", a.getPackageName());
            assertEquals(icon, shadowOf(((android.widget.ImageView) view(l, "btnBookmark")).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void touchesInsideTheContentReachTheEngineInItsCoordinatesAndOutsideOnlyReleasesDo() {
        MTopLayout.LayoutParams content = place(l.getGlView());
        // Inside the content every action reaches the engine in content coordinates: (x + 10, y +
        // 20) becomes 10.0, 20.0.
        touch(MotionEvent.ACTION_DOWN, content.x + 10, content.y + 20);
        touch(MotionEvent.ACTION_MOVE, content.x + 40, content.y + 20);
        touch(MotionEvent.ACTION_UP, content.x + 40, content.y + 20);
        // This gesture starts 5 px above the content, so its down and move are dropped and only
        // its release is sent, with y at -5.0.
        touch(MotionEvent.ACTION_DOWN, content.x + 10, content.y - 5);
        touch(MotionEvent.ACTION_MOVE, content.x + 15, content.y - 5);
        touch(MotionEvent.ACTION_UP, content.x + 15, content.y - 5);
        assertEquals(Arrays.asList("press 0 10.0 20.0", "move 0 40.0 20.0", "release 0 40.0 20.0", "release 0 15.0 -5.0"),
                CoreLib.touches);
    }

    @Test
    public void searchRowsColourTheKeywordInASnippetAtTheStartMiddleOrEndOfTheText() {
        // The keyword sits at the start, middle and end of page Three's text; the snippet is cut
        // at the text's edges, so "alpha" keeps nothing before it and "india" nothing after.
        String[][] cases = {{"alpha", "alpha-bravo-"}, {"echo", "-delta-echo-juliet"}, {"india", "tt-golf-hotel-india"}};
        for (String[] c : cases) {
            ui(() -> MTopLayout.mMemoManager.onSearch(c[0]));
            Spanned snippet = (Spanned) ((TextView) view(row(0), "ntv_listview_row_textview_2")).getText();
            assertEquals(c[1], snippet.toString());
            ForegroundColorSpan colour = snippet.getSpans(0, snippet.length(), ForegroundColorSpan.class)[0];
            // Only the keyword's range is coloured, with the colour given here.
            assertEquals(0xffff0000, colour.getForegroundColor());
            assertEquals(c[1].indexOf(c[0]), snippet.getSpanStart(colour));
            assertEquals(c[1].indexOf(c[0]) + c[0].length(), snippet.getSpanEnd(colour));
            // Each case closes the list, so the next search starts with it closed.
            click("ntv_listview_top_btn_close");
        }
        // The list's box emptied after a search: the rows keep the keyword and a row goes to it.
        ui(() -> MTopLayout.mMemoManager.onSearch("bravo-charlie"));
        type("ntv_listview_top_search_edittext", "");
        // The row still shows the snippet around "bravo-charlie": six characters before it, where
        // the text starts, and seven after.
        View row = row(0);
        assertEquals("alpha-bravo-charlie-delta-", ((TextView) view(row, "ntv_listview_row_textview_2")).getText().toString());
        ui(() -> view(row, "ntv_listview_row_btn_move").performClick());
        assertEquals(13, CoreLib.found[2]);
    }

    @Test
    public void skipToPastTheLastPageGoesToItsFirstSceneAndOtherwiseWhereAsked() {
        // Page 9 is past the last of three pages, so the layout goes to page index 2 and takes
        // scene 0 instead of the asked scene.
        ui(() -> l.skipTo(9, 1));
        assertEquals(2, l.getCurrentPageIndex());
        assertEquals(0, l.getCurrentSceneIndex());
        // A page in range keeps the asked scene.
        ui(() -> l.skipTo(1, 1));
        assertEquals(1, l.getCurrentPageIndex());
        assertEquals(1, l.getCurrentSceneIndex());
    }

    @Test
    public void letterboxBarsFillTheMarginsOfContentWiderOrTallerThanTheView() {
        // The 400x300 content in a 300x600 view (wider than it) and in an 800x300 view (taller).
        int[][] cases = {{300, 600, 0, 0, 300, 187, 0, 413, 300, 187}, {800, 300, 0, 0, 200, 300, 600, 0, 200, 300}};
        // Worked: in 300 by 600 the 400 by 300 content scales by 0.75 to 300 by 225, leaving 375
        // rows split into bars of 187 at y 0 and y 600 - 187 = 413; in 800 by 300 it keeps scale 1
        // at 400 wide, leaving bars of 200 at x 0 and x 600.
        for (int[] c : cases) {
            int[] bars = new int[8];
            ui(() -> {
                // The test measures and lays out the layout at each size itself, then update
                // places the bars for it.
                l.measure(View.MeasureSpec.makeMeasureSpec(c[0], View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(c[1], View.MeasureSpec.EXACTLY));
                l.layout(0, 0, c[0], c[1]);
                l.update();
                for (int i = 0; i < 2; i++) {
                    MTopLayout.LayoutParams p = place(children(MImageView.class, false).get(i));
                    System.arraycopy(new int[]{p.x, p.y, p.width, p.height}, 0, bars, i * 4, 4);
                }
            });
            assertEquals(Arrays.toString(Arrays.copyOfRange(c, 2, 10)), Arrays.toString(bars));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLetterboxBarsDrawnAfterAClippedAppObjectAreNotClippedToIt() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, "pic.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppObjectInfo frame = new AppObjectInfo();
        // A 5 by 5 image at the content's origin, clipped to the same 5 by 5.
        frame.width = frame.height = frame.clipWidth = frame.clipHeight = 5;
        frame.visible = true;
        CoreLib.appObjects.put(7L, frame);
        AppObjectOperation image = new AppObjectOperation();
        image.type = 1; image.id = 7; image.stringData = "pic.png";
        tick(r -> CoreLib.appObjectOperations.add(image));
        // The second letterbox bar, drawn after the image.
        MTopLayout.LayoutParams bar = place(children(MImageView.class, false).get(1));
        Bitmap screen = Bitmap.createBitmap(l.getWidth(), l.getHeight(), Bitmap.Config.ARGB_8888);
        // As a device sets it from the app's target when it starts the app.
        android.graphics.Compatibility.setTargetSdkVersion(a.getApplicationInfo().targetSdkVersion);
        try {
            ui(() -> l.draw(new Canvas(screen)));
        } finally {
            // Resets the target after drawing, so later tests do not draw under this one's
            // setting.
            android.graphics.Compatibility.setTargetSdkVersion(0);
        }
        // The bar's centre lies outside the image's clip, so a black pixel there shows the clip
        // was not carried over to the bars.
        assertEquals(Color.BLACK, screen.getPixel(bar.x + bar.width / 2, bar.y + bar.height / 2));
    }

    @Test
    public void memoViewsOfContentFollowingTheDeviceTakeTheLandscapeSizesInEitherLandscapeRotation() {
        View list = view(l, "ntv_listview_list");
        ui(() -> MTopLayout.mMemoManager.setOrientation(0));
        // The list's height after setOrientation(0) is the landscape height that both rotations
        // must match.
        int landscape = list.getLayoutParams().height;
        for (int rotation : new int[]{Surface.ROTATION_90, Surface.ROTATION_270}) {
            ui(() -> {
                MTopLayout.mMemoManager.setOrientation(1);
                // The display rotation changes between setOrientation(1) and setOrientation(2), so
                // the call with 2 reads the new rotation.
                shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(rotation);
                MTopLayout.mMemoManager.setOrientation(2);
            });
            assertEquals(landscape, list.getLayoutParams().height);
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        /**
         * Camera.open() throws the platform's connect failure message.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraThatWillNotOpenLeavesNoPreviewAndTheEngineToldItIsOff() {
        tick(r -> { r.photoCameraOn = true; r.photoCameraOnWidth = 100; r.photoCameraOnHeight = 80; });
        // The failed open leaves cameraOn false and adds no preview.
        assertFalse(CoreLib.cameraOn);
        assertTrue(children(CameraPreview.class).isEmpty());
    }
}
