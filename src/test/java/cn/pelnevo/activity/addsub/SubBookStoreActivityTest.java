/*
 * Runs SubBookStoreActivity against a StubServer that serves stubs/catalogue on a local port,
 * which is set before each test as the bookstore server preference. Helpers start the activity for
 * a category, wait until its grid holds four cells with 100-pixel thumbnails, and tap cells by
 * position, returning the Book behind each one. The tests then follow login, refresh, search,
 * downloads held and released through the server's hold latch, installing, opening the reader, and
 * states read back from saved data. Each wait advances the main looper while background work goes
 * on.
 */
package cn.pelnevo.activity.addsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelnevo.activity.R;
import cn.pelnevo.activity.ShowBookActivity;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * The bookstore screen as the app joins it: started with a category, against the stub server's
 * bookstore (stubs/catalogue/bookstore) on 127.0.0.1, which the server setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubBookStoreActivityTest {
    /**
     * A new server is made for each test and stopped after it; tests set its hold latch to stall a
     * download.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed in, and the port actually used is read back with getPort.
        server = new StubServer(0, new File("stubs/catalogue"));
        // commit writes the preference at once, before any activity reads the server address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DomainBeanNetworkEngineSingleton.BOOKSTORE_SERVER_PREFERENCE, "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each round runs main-looper work due within 10 ms and sleeps 10 ms so that network threads
     * make progress. After at most 500 rounds, about five seconds, the condition is checked once
     * more and the test fails if it still does not hold.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static SubBookStoreActivity start(String categoryname, String identifier) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubBookStoreActivity.class)
                .putExtra("categoryname", categoryname).putExtra("identifier", identifier);
        // setup takes the activity through create, start and resume, so the first catalogue
        // request is already under way.
        return Robolectric.buildActivity(SubBookStoreActivity.class, intent).setup().get();
    }

    static SubBookStoreActivity open() throws Exception {
        // The kids category holds two sub-categories followed by two books, in that order.
        final SubBookStoreActivity activity = start("少儿", "kids");
        // The sub-categories and books, each with its thumbnail (not bg_folder_subcata, 64 px wide).
        waitFor(() -> grid(activity).getChildCount() == 4 && thumbnailWidth(grid(activity).getChildAt(0), R.id.catagoryname_imageview) == 100
                && thumbnailWidth(grid(activity).getChildAt(1), R.id.catagoryname_imageview) == 100
                && thumbnailWidth(grid(activity).getChildAt(2), R.id.book_imageView) == 100
                && thumbnailWidth(grid(activity).getChildAt(3), R.id.book_imageView) == 100);
        return activity;
    }

    /**
     * Gives 0 for a drawable that is not a bitmap; open waits for a width of 100, which a loaded
     * thumbnail has and the 64-pixel default does not.
     */
    static int thumbnailWidth(View cell, int id) {
        Drawable drawable = ((ImageView) cell.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    static GridView grid(SubBookStoreActivity activity) {
        // The grid is looked for inside the fragment container, so a search panel's grid with the
        // same id is not picked up.
        return activity.findViewById(R.id.new_bookstore_fragment_container).findViewById(R.id.book_list_gridView);
    }

    static Book tap(GridView grid, int position) {
        // No view is passed, so the item-click listener gets only the position and id; the Book is
        // read back afterwards, so callers see the object the listener acted on.
        grid.performItemClick(null, position, position);
        return (Book) grid.getItemAtPosition(position);
    }

    @Test
    public void opensTheCategoryLogsInWithTheSavedAccountRefreshesAndCloses() throws Exception {
        // An account saved to files and read back into memory is what the activity logs in with,
        // and the success log checked below comes from that login.
        LogonNetRespondBean account = new LogonNetRespondBean();
        account.setUsername("reader");
        account.setPassword("secret");
        GlobalDataCacheForNeedSaveToFileSystem.saveLastSuccessfulLogonToFileSystem(account);
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();

        final SubBookStoreActivity activity = open();
        assertEquals("少儿", ((TextView) activity.findViewById(R.id.title_TextView)).getText().toString());
        final GridView grid = grid(activity);
        assertEquals("科普", ((TextView) grid.getChildAt(0).findViewById(R.id.categoryname_textView)).getText().toString());
        assertEquals("诗歌", ((TextView) grid.getChildAt(1).findViewById(R.id.categoryname_textView)).getText().toString());
        assertEquals("海洋动物", ((TextView) grid.getChildAt(2).findViewById(R.id.bookname_textView)).getText().toString());
        // The fourth cell is a paid book, labelled with its price.
        assertEquals("¥12", ((TextView) grid.getChildAt(3).findViewById(R.id.state_text)).getText().toString());
        waitFor(() -> ShadowLog.getLogsForTag("SubBookStoreActivity").stream().anyMatch(log -> log.msg.equals("登陆成功!")));

        // Refresh is detected by identity: the grid must hold a new object at position 0.
        final Object first = grid.getItemAtPosition(0);
        activity.findViewById(R.id.refresh_ImageView).performClick();
        waitFor(() -> grid.getItemAtPosition(0) != first);

        activity.findViewById(R.id.back_Button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedLoginShowsTheServersMessage() throws Exception {
        // Without a saved account, the toast shown carries the server's refusal text.
        open();
        waitFor(() -> "请输入用户名和密码".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchOpensOverTheContentListsMatchesAndCloses() throws Exception {
        final SubBookStoreActivity activity = open();
        View searchButton = activity.findViewById(R.id.search_ImageView);
        searchButton.performClick();
        // One second of looper time lets the panel's slide-in run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final View panel = activity.findViewById(R.id.search_view_layout_sub);
        // While the panel is open, the search button takes no clicks and the content is moved up.
        assertFalse(searchButton.isClickable());
        assertTrue(activity.findViewById(R.id.content_parent_store_layout).getTranslationY() < 0);

        ((EditText) panel.findViewById(R.id.search_editText)).setText("星");
        panel.findViewById(R.id.search_button).performClick();
        final GridView results = panel.findViewById(R.id.book_list_gridView);
        waitFor(() -> results.getCount() == 1);
        // The one match is a paid book, and tapping it shows a notice instead of starting a
        // download.
        assertEquals("stars", tap(results, 0).getInfo().getContent_id());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("暂不支持付费功能，请下载免费书籍", shadowOf(notice).getMessage().toString());
        notice.dismiss();

        // Cancelling removes the panel fragment and puts the button and the content back.
        panel.findViewById(R.id.cancel_button_ImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub));
        assertTrue(searchButton.isClickable());
        assertEquals(0f, activity.findViewById(R.id.content_parent_store_layout).getTranslationY(), 0f);

        searchButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back with the panel open closes only the panel; the activity stays.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFreeBookDownloadsPausesResumesInstallsAndOpens() throws Exception {
        SubBookStoreActivity activity = open();
        GridView grid = grid(activity);
        // Tapping a free book makes its folder and registers it first in the root directory and in
        // the local book list, before its download address is fetched.
        final Book book = tap(grid, 2);
        assertTrue(new File(book.bookSaveDirPath()).isDirectory());
        assertEquals("sea", GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory().getListFiles().get(0).getContentID());
        assertEquals(book, GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList().getBookByContentID("sea"));
        assertEquals(Book.BookStateEnum.kBookStateEnum_GetBookDownloadUrl, book.getState());

        // Held after its first 8 KB, the zip is paused while it downloads, then resumed.
        CountDownLatch hold = new CountDownLatch(1);
        // The server stalls on the latch while hold is set.
        server.hold = hold;
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_Downloading);
        // A tap while the book is downloading pauses it.
        tap(grid, 2);
        assertEquals(Book.BookStateEnum.kBookStateEnum_Pause, book.getState());
        // hold is cleared before the latch opens, so the resumed request is not stalled again; the
        // next tap resumes the download, which ends at NotInstalled.
        server.hold = null;
        hold.countDown();
        tap(grid, 2);
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_NotInstalled);

        // A tap on a downloaded book unzips it, and document.dbx in the book folder marks the
        // install.
        tap(grid, 2);
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_Installed);
        assertTrue(new File(book.bookSaveDirPath(), "document.dbx").isFile());
        // A tap on an installed book starts ShowBookActivity with the book folder as its
        // EXTRA_ZIP_FILE extra.
        tap(grid, 2);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowBookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.bookSaveDirPath(), reader.getStringExtra("EXTRA_ZIP_FILE"));

        // With the folder gone, a tap shows the damaged-files toast and starts nothing.
        for (File file : new File(book.bookSaveDirPath()).listFiles()) {
            file.delete();
        }
        new File(book.bookSaveDirPath()).delete();
        tap(grid, 2);
        assertEquals("书籍资源文件已损坏, 请删除书籍文件后重新下载.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theFirstCellsLabelFollowsItsBooksProgress() throws Exception {
        // The poetry category holds a single book.
        final GridView grid = grid(start("诗歌", "poetry"));
        waitFor(() -> grid.getChildCount() == 1);
        // The latch stays closed, so the download stays in progress while the label is read.
        server.hold = new CountDownLatch(1);
        final Book book = tap(grid, 0);
        waitFor(() -> book.getProgress() > 0);
        assertEquals("正在下载 " + book.getProgress() + "%", ((TextView) grid.getChildAt(0).findViewById(R.id.state_text)).getText().toString());
    }

    @Test
    public void aBookStartedFromTheSearchIsTheGridsBookOnceThePanelCloses() throws Exception {
        SubBookStoreActivity activity = open();
        activity.findViewById(R.id.search_ImageView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View panel = activity.findViewById(R.id.search_view_layout_sub);
        ((EditText) panel.findViewById(R.id.search_editText)).setText("海");
        panel.findViewById(R.id.search_button).performClick();
        final GridView results = panel.findViewById(R.id.book_list_gridView);
        waitFor(() -> results.getCount() == 1);
        server.hold = new CountDownLatch(1);
        // This book is started from the search results, and its download is held open.
        final Book book = tap(results, 0);
        waitFor(() -> book.getState() == Book.BookStateEnum.kBookStateEnum_Downloading);
        panel.findViewById(R.id.cancel_button_ImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        GridView grid = grid(activity);
        // Cell 2 of the grid is the same Book, so tapping it pauses the search's download, and the
        // root directory still lists only one book.
        tap(grid, 2);
        assertEquals(Book.BookStateEnum.kBookStateEnum_Pause, book.getState());
        assertEquals("暂停", ((TextView) grid.getChildAt(2).findViewById(R.id.state_text)).getText().toString());
        assertEquals(1, GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory().getListFiles().size());
    }

    @Test
    public void aSubCategoryOpensInAScreenOfItsOwn() throws Exception {
        SubBookStoreActivity activity = open();
        grid(activity).performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubBookStoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("诗歌", intent.getStringExtra("categoryname"));
        assertEquals("poetry", intent.getStringExtra("identifier"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScreenRecreatedWhileSearchingShowsOneChannelWhoseBooksTakeTapsAndNoSearchPanel() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubBookStoreActivity.class)
                .putExtra("categoryname", "少儿").putExtra("identifier", "kids");
        ActivityController<SubBookStoreActivity> controller = Robolectric.buildActivity(SubBookStoreActivity.class, intent).setup();
        controller.get().findViewById(R.id.search_ImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated while the search panel is open.
        final SubBookStoreActivity activity = controller.recreate().get();
        waitFor(() -> grid(activity).getChildCount() == 4);
        // After recreation there is no search panel and only one fragment view in the container,
        // and a tap on the free book starts its download.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.new_bookstore_fragment_container)).getChildCount());
        assertEquals(Book.BookStateEnum.kBookStateEnum_GetBookDownloadUrl, tap(grid(activity), 2).getState());
    }

    @Test
    public void aBookFolderThatCannotBeMadeIsReported() throws Exception {
        SubBookStoreActivity activity = open();
        File books = GlobalDataCacheForNeedSaveToFileSystem.localBookRootDirectory();
        // Replacing the book root folder with a plain file makes the book's own folder impossible
        // to create.
        books.delete();
        assertTrue(books.createNewFile());
        Book book = tap(grid(activity), 2);
        assertEquals("创建书籍保存文件夹失败!", ShadowToast.getTextOfLatestToast());
        // The failure leaves the book Free and unregistered.
        assertEquals(Book.BookStateEnum.kBookStateEnum_Free, book.getState());
        assertTrue(GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory().getListFiles().isEmpty());
    }

    @Test
    public void afterARestartTheSavedBooksAndTheirStatesAreReadBack() throws Exception {
        // Reading the saved data back while a download runs acts as a restart: the book comes back
        // paused, and the new grid shows that same object.
        tap(grid(open()), 2);
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();

        GridView grid = grid(open());
        assertEquals("sea", GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory().getListFiles().get(0).getContentID());
        Book book = (Book) grid.getItemAtPosition(2);
        assertEquals(book, GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList().getBookByContentID("sea"));
        assertEquals(Book.BookStateEnum.kBookStateEnum_Pause, book.getState());
        assertEquals("暂停", ((TextView) grid.getChildAt(2).findViewById(R.id.state_text)).getText().toString());
    }
}
