/*
 * Runs HomeActivity against a StubServer on a local port that serves the catalogue folder, with
 * external storage mounted and the saved server list pointing at its contentslist.xml before each
 * test. Each test starts the activity, then polls with waitUntil, idling the main looper between
 * sleeps, until background loads have posted their results. server.hold, a latch the tests set
 * before a download and count down with release, keeps a download in progress until then. Books
 * live in Player4UX/<id> on external storage, where tests write or check files to set and read
 * each row's state.
 */
package kr.co.welrirex.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import kr.co.welrirex.playercore.ContentsData;
import kr.co.welrirex.playercore.ContentsData.DOWNLOAD_STATUS;
import stubs.server.StubServer;

/** The home screen as the app joins it, against the stub server's catalogue on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Shared by all tests; port 0 lets it take a free port, which url reads back.
     */
    static StubServer server;
    /**
     * Resolved relative to the working directory the tests run in.
     */
    static final File CATALOGUE = new File("stubs/catalogue");
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0, CATALOGUE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void mountAndPointAtStub() {
        // Storage is mounted by default; the storage test unmounts it to get the notice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveServers(url("contentslist.xml"));
    }

    @Test
    public void startShowsBooksWithThumbnailsFirstFiveThenOnScrollStop() throws Exception {
        start();
        assertEquals(7, home.contentsListAdapter_.getCount()); // "../outside" is skipped
        assertEquals("Sea Animals\nPicture Book", text(row(0), R.id.name));
        // Row 0's thumbnail has been fetched and decoded into a BitmapDrawable by the time settle
        // returns.
        assertTrue(((ImageView) row(0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.download).getVisibility());
        // Only the first five rows fetch thumbnails on start, so row 5 has none yet.
        assertFalse(data(5).isDownloadThumbnail());

        ListView list = home.listView_;
        // Selecting row 6 scrolls it into view; the idle scroll state then fetches thumbnails for
        // the visible rows and saves them in each book's folder.
        list.setSelection(6);
        idle();
        assertEquals(6, list.getLastVisiblePosition());
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> data(6).isDownloadThumbnail());
        assertTrue(new File(folder("book7"), HomeActivity.THUMBNAIL_FILENAME).exists());
    }

    @Test
    public void withoutNetworkShowsTheListSavedOnTheLastLoad() throws Exception {
        start();
        controller.pause().stop().destroy();
        // Clearing the app's in-memory list and one thumbnail makes the next start reload both, so
        // the rows and names must come from the list saved by the first load.
        home.app_.clearContentsData();
        new File(folder("book1"), HomeActivity.THUMBNAIL_FILENAME).delete();
        networkOff();
        start();
        assertEquals(7, home.contentsListAdapter_.getCount());
        assertEquals("Counting Fun", text(row(1), R.id.name));
        assertFalse(data(0).isDownloadThumbnail()); // nothing fetched
    }

    /** A list the server fails falls back once to the saved one; each failure is told in a dialog. */
    @Test
    public void failedListLoadsFallBackToTheSavedListAndTellTheUser() throws Exception {
        start();
        controller.pause().stop().destroy();
        // The server does not have this path, so the load fails and falls back to the list saved
        // above.
        saveServers(url("nowhere/contentslist.xml"));
        start();
        assertEquals(7, home.contentsListAdapter_.getCount());
        assertEquals("Could not download " + url("nowhere/contentslist.xml"), alertMessage());
        controller.pause().stop().destroy();

        home.app_.clearContentsData();
        // A name never loaded has no saved copy, so the list stays empty; start is not used here
        // because settle waits for rows.
        saveServers(url("nowhere/unsaved.xml"));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        waitUntil(() -> home.findViewById(R.id.load_progress).getVisibility() == View.GONE);
        assertEquals(0, home.contentsListAdapter_.getCount());
        assertEquals("Could not download " + url("nowhere/unsaved.xml"), alertMessage());
        // With no network the load does not reach the server, and reading the saved copy of
        // unsaved.xml fails with a message of its own.
        networkOff();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> controller.get().findViewById(R.id.load_progress).getVisibility() == View.GONE);
        assertEquals("Could not read unsaved.xml", alertMessage());
    }

    @Test
    public void withoutStorageTheNoticeShowsAndTheScreenPausesAndCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(controller.get().getString(R.string.sdcard_not_available), alertMessage());
        // Confirming the notice after a pause and resume finishes the activity.
        controller.pause().resume();
        confirm();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void serverDialogPicksDeletesAndSwitchesServerAndSavesTheList() throws Exception {
        // Two saved servers; the second is removed in the dialog below.
        saveServers(url("contentslist.xml"), url("gone.xml"));
        start();
        // Holding the server keeps book1's download running while the server is switched.
        server.hold = new CountDownLatch(1);
        row(0).findViewById(R.id.download).performClick();
        waitUntil(() -> data(0).getDownloadProgress() > 0);

        shadowOf(home).clickMenuItem(R.id.serverUrl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView servers = dialog.findViewById(R.id.listServer);
        EditText field = dialog.findViewById(R.id.etUrl);
        assertEquals(2, servers.getAdapter().getCount());
        // Picking the second server copies its URL into the field.
        servers.performItemClick(null, 1, 1);
        assertEquals(url("gone.xml"), field.getText().toString());
        servers.getAdapter().getView(1, null, servers).findViewById(R.id.btnDel).performClick();
        assertEquals(1, servers.getAdapter().getCount());

        // An empty URL is refused: the dialog stays and the running download is not cancelled.
        field.setText("");
        dialog.findViewById(R.id.btnOK).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(home.app_.getDownloadFile("book1").isCancelled());
        // A new URL closes the dialog and switches the list; once the held download is released,
        // book1 leaves the download map and its partial content.zip_ stays on disk.
        field.setText(url("contentslist_other.xml"));
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        release();
        settle();
        assertEquals("Other Server Book", text(row(0), R.id.name));
        assertFalse(home.app_.containsKeyInDownloadMap("book1"));
        assertTrue(new File(folder("book1"), "content.zip_").exists());

        // A restart loads the switched list, and the kept server list now holds two entries.
        controller.pause().stop().destroy();
        start();
        assertEquals("Other Server Book", text(row(0), R.id.name));
        shadowOf(home).clickMenuItem(R.id.serverUrl);
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listServer)).getAdapter().getCount());
    }

    @Test
    public void downloadShowsProgressCancelsContinuesWithRangeAndFinishes() throws Exception {
        start();
        server.hold = new CountDownLatch(1);
        row(0).findViewById(R.id.download).performClick();
        waitUntil(() -> data(0).getDownloadProgress() > 0);
        View row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress_frame).getVisibility());
        // The row shows the same progress as the data, as a percentage.
        assertEquals(data(0).getDownloadProgress() + "%", text(row, R.id.download_progress_text));

        // Cancel asks first; confirming and then releasing the server ends the download as FAIL
        // with only part of the zip in content.zip_.
        row.findViewById(R.id.cancel).performClick();
        confirm();
        release();
        waitUntil(() -> data(0).getDownloadStatus() == DOWNLOAD_STATUS.FAIL);
        row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_continue).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        byte[] zip = Files.readAllBytes(new File(CATALOGUE, "contents/book1.zip").toPath());
        assertTrue(new File(folder("book1"), "content.zip_").length() < zip.length);

        // Continue fetches the rest: the final content.zip matches the catalogue's zip byte for
        // byte, and the row offers view and delete.
        row.findViewById(R.id.download_continue).performClick();
        waitUntil(() -> data(0).getDownloadStatus() == DOWNLOAD_STATUS.SUCCESS);
        assertArrayEquals(zip, Files.readAllBytes(new File(folder("book1"), "content.zip").toPath()));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.view).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.delete).getVisibility());
    }

    /** A server that leaves out the Range sends the whole zip again: it replaces the partial one. */
    @Test
    public void aContinuedDownloadSentWholeIsNotAppended() throws Exception {
        byte[] zip = Files.readAllBytes(new File(CATALOGUE, "contents/book1.zip").toPath());
        // Answers every request with 200 and the whole zip, whatever headers the request carries.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", x -> {
            x.sendResponseHeaders(200, zip.length);
            x.getResponseBody().write(zip);
            x.close();
        });
        whole.start();
        try {
            start();
            // A 100-byte partial file, as a cancelled download would leave, then the book's zip
            // URL pointed at this server.
            Files.write(new File(folder("book1"), "content.zip_").toPath(), Arrays.copyOf(zip, 100));
            data(0).setZipurl("http://127.0.0.1:" + whole.getAddress().getPort() + "/book1.zip");
            row(0).findViewById(R.id.download).performClick();
            waitUntil(() -> data(0).getDownloadStatus() == DOWNLOAD_STATUS.SUCCESS);
            // Had the whole body been appended to the 100 bytes, the file would be 100 bytes
            // longer than the zip.
            assertArrayEquals(zip, Files.readAllBytes(new File(folder("book1"), "content.zip").toPath()));
        } finally {
            whole.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheDownloadButKeepsTheThumbnail() throws Exception {
        File book = folder("book1");
        book.mkdirs();
        // The book folder holds a zip, a document and a thumbnail; delete must leave only the
        // thumbnail and put the row back at download.
        for (String name : new String[] {"content.zip", "document.dbx", HomeActivity.THUMBNAIL_FILENAME}) {
            new File(book, name).createNewFile();
        }
        start();
        row(0).findViewById(R.id.delete).performClick();
        confirm();
        assertEquals(1, book.list().length);
        assertTrue(new File(book, HomeActivity.THUMBNAIL_FILENAME).exists());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.download).getVisibility());
    }

    @Test
    public void viewStartsThePlayerAndShowsItsResult() throws Exception {
        folder("book1").mkdirs();
        new File(folder("book1"), "content.zip").createNewFile();
        start();
        // View starts Player4UxActivity for a result, with the book folder, the remote read URL
        // under the server's contents/ path and a per-book tracker id.
        row(0).findViewById(R.id.view).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(Player4UxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder("book1").getPath(), intent.getStringExtra("contents_path"));
        assertEquals(url("contents/"), intent.getStringExtra("remote_read_server"));
        assertEquals("UA-TEST-book1", intent.getStringExtra("tracker_id"));

        // Result code 1002 with a "result" extra is shown in an XML result dialog.
        shadowOf(home).receiveResult(intent, 1002, new Intent().putExtra("result", "<score>3</score>"));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Result (XML)", shadowOf(result).getTitle().toString());
        assertEquals("<score>3</score>", shadowOf(result).getMessage().toString());
    }

    /** Rows take their state from the files found; a download running when the list is left is kept. */
    @Test
    public void comingBackKeepsEachRowsState() throws Exception {
        // book2 has a finished zip (view), book3 a partial one (continue), book4 nothing
        // (download), and book1's download is held running (cancel) when the activity is
        // destroyed.
        folder("book2").mkdirs();
        new File(folder("book2"), "content.zip").createNewFile();
        folder("book3").mkdirs();
        new File(folder("book3"), "content.zip_").createNewFile();
        start();
        server.hold = new CountDownLatch(1);
        row(0).findViewById(R.id.download).performClick();
        waitUntil(() -> data(0).getDownloadProgress() > 0);
        controller.pause().stop().destroy();

        // A new activity without settle, so the rows are read while book1's download is still
        // held.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.cancel).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.view).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.download_continue).getVisibility());
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.download).getVisibility());
        // After release the kept download finishes and row 0 turns to view.
        release();
        settle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.view).getVisibility());
    }

    private void start() {
        // setup runs create, start and resume; settle then waits for the list to load.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        settle();
    }

    /** Waits for the list and the thumbnails of its first five rows. */
    private void settle() {
        // Math.min(5, size) - 1 is the last of the first five rows: with seven books it is row 4,
        // with three it would be row 2.
        waitUntil(() -> home.findViewById(R.id.load_progress).getVisibility() == View.GONE
                && home.app_.sizeContentsData() > 0
                && data(Math.min(5, home.app_.sizeContentsData()) - 1).isDownloadThumbnail());
    }

    private View row(int position) {
        // No recycled view is passed, so each call reflects the data as it is now.
        return home.contentsListAdapter_.getView(position, null, home.listView_);
    }

    private ContentsData data(int position) {
        return home.app_.valuesContentsData().get(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static File folder(String id) {
        return new File(Environment.getExternalStorageDirectory(), "Player4UX/" + id);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    private static void saveServers(String... urls) {
        android.content.SharedPreferences.Editor editor =
                RuntimeEnvironment.getApplication().getSharedPreferences("server_url", 0).edit();
        // Written to the "server_url" preferences as a count and one numbered key per URL; commit
        // writes them before the activity reads them.
        editor.putInt("server_url_size", urls.length);
        for (int i = 0; i < urls.length; i++) {
            editor.putString("server_url" + i, urls[i]);
        }
        editor.commit();
    }

    private static void networkOff() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Null info for both Wi-Fi and mobile leaves the app no network to find.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        // Clicks the positive button, then idles so that what it posted on the main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void release() {
        // hold is cleared before the count down, so requests after this find no latch.
        CountDownLatch hold = server.hold;
        server.hold = null;
        hold.countDown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Up to 500 passes of 20 ms, about ten seconds, idling the main looper each pass so that
        // results posted from background threads run before the check.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
