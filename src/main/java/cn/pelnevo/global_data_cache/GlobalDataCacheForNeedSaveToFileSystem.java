/*
 * Saves global state with Java serialization into the app's internal files folder: the bookshelf
 * root in one file, the last login in another, and each local book in its own file named by
 * content ID in a subfolder. readAllCacheData loads everything into
 * GlobalDataCacheForMemorySingleton at startup and falls back to empty values for anything missing
 * or unreadable. Each save method writes one piece. Read and write errors are only logged, so
 * callers never see an exception from I/O.
 */
package cn.pelnevo.global_data_cache;

import cn.pelnevo.activity.MyApplication;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.LocalBookList;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.toolutils.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 需要保存到文件系统的全局数据: 书架根目录, 本地书籍(每本一个文件), 最后一次登录成功的用户名和密码.
 * 保存在应用的私有文件夹, 书籍文件保存在外部存储.
 */
public final class GlobalDataCacheForNeedSaveToFileSystem {
    private static final String TAG = GlobalDataCacheForNeedSaveToFileSystem.class.getSimpleName();

    private static final String ROOT_DIRECTORY_FILE = "RootDirectory";
    private static final String LOCAL_BOOK_DIR = "LocalBooks";
    private static final String LAST_SUCCESSFUL_LOGON_FILE = "LastSuccessfulLogon";

    private GlobalDataCacheForNeedSaveToFileSystem() {
    }

    /**
     * 下载的书籍保存在这里, 每本书一个文件夹.
     */
    public static File localBookRootDirectory() {
        // Downloaded book content lives in external app storage, apart from the serialized data in
        // internal storage; readAllCacheData creates the folder on every start.
        return new File(MyApplication.getApplication().getExternalFilesDir(null), "books");
    }

    private static File localBookFile(String contentID) {
        // The content ID is the file name, so each book has exactly one file and saving it again
        // overwrites that file.
        return new File(new File(MyApplication.getApplication().getFilesDir(), LOCAL_BOOK_DIR), contentID);
    }

    /**
     * 启动时调用: 把保存的数据读回 GlobalDataCacheForMemorySingleton, 没有保存的数据时是空的.
     */
    public static void readAllCacheData() {
        GlobalDataCacheForMemorySingleton cache = GlobalDataCacheForMemorySingleton.getInstance;
        // mkdirs does nothing when the folder already exists, so calling it on every start costs
        // nothing.
        localBookRootDirectory().mkdirs();

        BookFile rootDirectory = (BookFile) readObject(new File(MyApplication.getApplication().getFilesDir(), ROOT_DIRECTORY_FILE));
        // A missing or unreadable file gives null, which becomes a new empty directory, so the
        // cache never holds a null root.
        cache.setRootDirectory(rootDirectory != null ? rootDirectory : BookFile.createDirectory());

        LocalBookList localBookList = new LocalBookList();
        // listFiles returns null when the folder does not exist yet, which is the case before the
        // first book is saved.
        File[] bookFiles = new File(MyApplication.getApplication().getFilesDir(), LOCAL_BOOK_DIR).listFiles();
        if (bookFiles != null) {
            for (File bookFile : bookFiles) {
                Book book = (Book) readObject(bookFile);
                // A book file that cannot be read is skipped; the other books still load.
                if (book != null) {
                    localBookList.addBook(book);
                }
            }
        }
        cache.setLocalBookList(localBookList);

        LogonNetRespondBean logon = (LogonNetRespondBean) readObject(new File(MyApplication.getApplication().getFilesDir(), LAST_SUCCESSFUL_LOGON_FILE));
        // With no saved login both fields become null.
        cache.setUsernameForLastSuccessfulLogon(logon != null ? logon.getUsername() : null);
        cache.setPasswordForLastSuccessfulLogon(logon != null ? logon.getPassword() : null);
    }

    public static void saveBookFileToFileSystem(BookFile rootDirectory) {
        writeObject(new File(MyApplication.getApplication().getFilesDir(), ROOT_DIRECTORY_FILE), rootDirectory);
    }

    public static void saveLocalBookToFileSystem(Book book) {
        File file = localBookFile(book.getInfo().getContent_id());
        // The LocalBooks folder is created only here, when a book is first saved.
        file.getParentFile().mkdirs();
        writeObject(file, book);
    }

    /**
     * 登录成功: 记为最后一次登录成功的用户名和密码, 并保存.
     */
    public static void saveLastSuccessfulLogonToFileSystem(LogonNetRespondBean logon) {
        // Memory is updated before the write, so the cache holds the new login even when writing
        // the file fails.
        GlobalDataCacheForMemorySingleton.getInstance.setUsernameForLastSuccessfulLogon(logon.getUsername());
        GlobalDataCacheForMemorySingleton.getInstance.setPasswordForLastSuccessfulLogon(logon.getPassword());
        writeObject(new File(MyApplication.getApplication().getFilesDir(), LAST_SUCCESSFUL_LOGON_FILE), logon);
    }

    private static void writeObject(File file, Serializable object) {
        try {
            // FileOutputStream truncates an existing file, so each save replaces the earlier
            // contents.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(object);
            } finally {
                // Closing flushes the object stream, and it runs even when writeObject throws.
                out.close();
            }
        } catch (IOException e) {
            DebugLog.d(TAG, "保存失败: " + file + " " + e);
        }
    }

    /**
     * @return 读出的对象, 文件不存在或读不出时为 null
     */
    private static Object readObject(File file) {
        // No file is the normal first-run case, so it gives null without logging.
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                // The object is returned untyped; each caller casts it to the type it saved under
                // that file.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            DebugLog.d(TAG, "读取失败: " + file + " " + e);
        } catch (ClassNotFoundException e) {
            DebugLog.d(TAG, "读取失败: " + file + " " + e);
        }
        return null;
    }
}
