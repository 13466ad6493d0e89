/*
 * Drives Book directly against the stub server in three cases: a download whose address is
 * refused, an unzip with no zip, and saved data read back while a download and an unzip are still
 * running. The server and preference setup matches the bookstore screen's tests, and waitFor is
 * borrowed from them.
 */
package cn.pelnevo.domainbean_model.book;

import static cn.pelnevo.activity.addsub.SubBookStoreActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import cn.pelnevo.domainbean_model.book.Book.BookStateEnum;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The rules of a book's states that the bookstore screen's taps rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the port in use is read back for the server preference.
        server = new StubServer(0, new File("stubs/catalogue"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DomainBeanNetworkEngineSingleton.BOOKSTORE_SERVER_PREFERENCE, "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aRefusedDownloadAddressPausesAndAMissingZipStaysNotInstalled() throws Exception {
        // Right after the call the book is fetching its address, and the refused address leaves it
        // paused.
        final Book book = new Book(new BookInfo("gone", "书", "作者", 0, ""));
        book.startDownloadBook();
        assertEquals(BookStateEnum.kBookStateEnum_GetBookDownloadUrl, book.getState());
        waitFor(() -> book.getState() == BookStateEnum.kBookStateEnum_Pause);

        // Unzipping with no zip on disk passes through Unziping and settles at NotInstalled.
        book.unzipBook();
        assertEquals(BookStateEnum.kBookStateEnum_Unziping, book.getState());
        waitFor(() -> book.getState() == BookStateEnum.kBookStateEnum_NotInstalled);
    }

    @Test
    public void savedDataIsReadBackWithNoDownloadOrUnzipRunning() throws Exception {
        Book downloading = new Book(new BookInfo("sea", "海洋动物", "李明", 0, ""));
        Book unzipping = new Book(new BookInfo("poems", "唐诗选", "张华", 0, ""));
        downloading.startDownloadBook();
        unzipping.unzipBook();

        // When data is read back mid-work, a book that was downloading comes back paused and one
        // that was unzipping comes back NotInstalled.
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();
        LocalBookList books = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
        assertEquals(BookStateEnum.kBookStateEnum_Pause, books.getBookByContentID("sea").getState());
        assertEquals(BookStateEnum.kBookStateEnum_NotInstalled, books.getBookByContentID("poems").getState());
    }
}
