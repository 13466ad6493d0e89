/*
 * Holds a bookstore book's info plus its local state, and drives download and install.
 * startDownloadBook asks the network engine for the zip URL, then starts a DownloadTask thread
 * that writes or resumes the zip in the book folder; unzipBook extracts it on another thread.
 * Worker threads never change the state directly: they post to the main looper, and setState saves
 * the book through GlobalDataCacheForNeedSaveToFileSystem and notifies every registered listener.
 * Only info and state are serialized, and readObject turns interrupted states into Pause or
 * NotInstalled.
 */
package cn.pelnevo.domainbean_model.book;

import android.os.Handler;
import android.os.Looper;

import cn.pelnevo.domainbean_model.book_download_url.GetBookDownloadUrlNetRequestBean;
import cn.pelnevo.domainbean_model.book_download_url.GetBookDownloadUrlNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.IDomainBeanAsyncNetRespondListener;
import cn.pelnevo.my_domainbean_engine.net_error_handle.NetErrorBean;
import cn.pelnevo.toolutils.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 书籍: 书城的图书信息和它在本地的状态.
 * <p>
 * 状态: 免费 --开始下载--> 获取下载地址 --> 等待下载(已请求书籍 zip) --> 正在下载 --> 未安装(已下载)
 * --解压--> 正在解压 --> 已安装. 获取下载地址/等待下载/正在下载时停止 --> 暂停, 暂停时开始下载从断点续传.
 * 下载出错 --> 暂停, 解压出错 --> 未安装. 每次状态改变都保存到文件系统, 在主线程进行.
 */
public class Book implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Book.class.getSimpleName();

    public enum BookStateEnum {
        // 未支付
        kBookStateEnum_Unpaid,
        // 免费
        kBookStateEnum_Free,
        // 正在获取下载地址
        kBookStateEnum_GetBookDownloadUrl,
        // 等待下载: 已请求书籍 zip, 尚未收到数据
        kBookStateEnum_WaitForDownload,
        // 正在下载
        kBookStateEnum_Downloading,
        // 暂停
        kBookStateEnum_Pause,
        // 未安装(已下载, 尚未解压)
        kBookStateEnum_NotInstalled,
        // 正在解压
        kBookStateEnum_Unziping,
        // 已安装(已解压)
        kBookStateEnum_Installed
    }

    /**
     * 状态或下载进度改变, 在主线程回调.
     */
    public interface OnStateChangedListener {
        void onStateChanged(Book book);
    }

    /**
     * The info is fixed for the book's life, and its content_id names both the save folder and the
     * zip.
     */
    private final BookInfo info;
    /**
     * Outside the constructor and readObject, the state changes only through setState, so every
     * change is saved and announced.
     */
    private BookStateEnum state;

    /**
     * 下载进度, 0 ~ 100
     */
    private transient int progress;
    /**
     * 显示这本书的各个 Cell: 弱引用, 不再显示的 Cell 被回收后自动去掉.
     */
    private transient WeakHashMap<OnStateChangedListener, Boolean> onStateChangedListeners = new WeakHashMap<OnStateChangedListener, Boolean>();
    /**
     * A new index is created on each start, so stopDownloadBook cancels only the latest URL
     * request.
     */
    private transient DomainBeanNetworkEngineSingleton.NetRequestIndex netRequestIndexForDownloadUrl;
    /**
     * 当前的下载, 没有时为 null. 只有它能改变书籍的状态.
     */
    private transient DownloadTask downloadTask;
    /**
     * 最后开始的下载线程: 续传的下载等它写完再开始.
     */
    private transient Thread lastDownloadThread;

    public Book(BookInfo info) {
        this.info = info;
        // A price of 0 starts as Free, and any other price starts as Unpaid.
        this.state = info.getPrice() == 0 ? BookStateEnum.kBookStateEnum_Free : BookStateEnum.kBookStateEnum_Unpaid;
    }

    public BookInfo getInfo() {
        return info;
    }

    public BookStateEnum getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public void addOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        // Adding the same cell twice keeps one entry, since map keys are unique.
        this.onStateChangedListeners.put(onStateChangedListener, true);
    }

    private void notifyStateChanged() {
        // There is no thread switch here; worker threads reach it only through posts to the main
        // looper.
        for (OnStateChangedListener onStateChangedListener : onStateChangedListeners.keySet()) {
            onStateChangedListener.onStateChanged(this);
        }
    }

    /**
     * 书籍保存的文件夹, 下载的 zip 也解压在这里.
     */
    public String bookSaveDirPath() {
        // For example, content_id "abc" gives the folder root/abc, and zipFile gives
        // root/abc/abc.zip.
        return new File(GlobalDataCacheForNeedSaveToFileSystem.localBookRootDirectory(), info.getContent_id()).getPath();
    }

    private File zipFile() {
        return new File(bookSaveDirPath(), info.getContent_id() + ".zip");
    }

    private void setState(BookStateEnum state) {
        this.state = state;
        // The book is saved before the listeners are notified, so a listener never sees a state
        // that has not yet been passed to the save call.
        GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(this);
        notifyStateChanged();
    }

    /**
     * 开始下载(或从断点续传): 先向书城请求下载地址, 再下载 zip.
     */
    public void startDownloadBook() {
        this.netRequestIndexForDownloadUrl = new DomainBeanNetworkEngineSingleton.NetRequestIndex();
        setState(BookStateEnum.kBookStateEnum_GetBookDownloadUrl);
        DomainBeanNetworkEngineSingleton.getInstance.requestDomainProtocol(netRequestIndexForDownloadUrl,
                new GetBookDownloadUrlNetRequestBean(info.getContent_id()), new IDomainBeanAsyncNetRespondListener() {
            @Override
            public void onFailure(NetErrorBean error) {
                DebugLog.d(TAG, "获取下载地址失败: " + error.getErrorMessage());
                setState(BookStateEnum.kBookStateEnum_Pause);
            }

            @Override
            public void onSuccess(Object respondDomainBean) {
                // Passing the previous thread makes the new task join it first. A stopped task
                // that is still writing its last buffer then finishes before the resumed task
                // measures the file length.
                downloadTask = new DownloadTask(((GetBookDownloadUrlNetRespondBean) respondDomainBean).getBookDownloadUrl(), lastDownloadThread);
                lastDownloadThread = downloadTask;
                // WaitForDownload is set before start, so the task's first Downloading post is a
                // real state change and is saved.
                setState(BookStateEnum.kBookStateEnum_WaitForDownload);
                downloadTask.start();
            }
        });
    }

    /**
     * 停止下载, 已下载的部分留在文件中.
     */
    public void stopDownloadBook() {
        DomainBeanNetworkEngineSingleton.getInstance.cancelNetRequestByRequestIndex(netRequestIndexForDownloadUrl);
        if (downloadTask != null) {
            // The thread is not interrupted: it sees the flag at its next loop check, and its
            // later posts are ignored because downloadTask no longer points to it.
            downloadTask.stopped = true;
            downloadTask = null;
        }
        // Pause is set even when no thread was running yet, for example while the URL request was
        // still pending.
        setState(BookStateEnum.kBookStateEnum_Pause);
    }

    /**
     * 把下载的 zip 解压到书籍文件夹, 成功后删除 zip.
     */
    public void unzipBook() {
        setState(BookStateEnum.kBookStateEnum_Unziping);
        // The handler is bound to the main looper, so the final state is set on the main thread,
        // as the download's is.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                boolean unzipped;
                try {
                    unzip(zipFile(), new File(bookSaveDirPath()));
                    // The book counts as installed only if the zip is also deleted; otherwise it
                    // stays NotInstalled and unzipBook can be run again.
                    unzipped = zipFile().delete();
                } catch (IOException e) {
                    DebugLog.d(TAG, "解压失败: " + e);
                    unzipped = false;
                }
                final boolean installed = unzipped;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(installed ? BookStateEnum.kBookStateEnum_Installed : BookStateEnum.kBookStateEnum_NotInstalled);
                    }
                });
            }
        }.start();
    }

    private static void unzip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved under dir, and parent folders are created before each
                // file is written.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // ZipInputStream.read returns -1 at the end of the current entry, so each pass
                    // of the outer loop copies exactly one entry.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * 重启后没有进行中的下载和解压: 读回的书籍从暂停或未安装继续.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient fields come back as null or 0, so the listener map is rebuilt here.
        // downloadTask and the request index stay null until the next start.
        in.defaultReadObject();
        onStateChangedListeners = new WeakHashMap<OnStateChangedListener, Boolean>();
        // No worker thread survives a restart, so a state left in progress would never end.
        // Download states become Pause, which resumes from the kept bytes, and Unziping becomes
        // NotInstalled.
        switch (state) {
            case kBookStateEnum_GetBookDownloadUrl:
            case kBookStateEnum_WaitForDownload:
            case kBookStateEnum_Downloading:
                state = BookStateEnum.kBookStateEnum_Pause;
                break;
            case kBookStateEnum_Unziping:
                state = BookStateEnum.kBookStateEnum_NotInstalled;
                break;
        }
    }

    /**
     * 在后台线程把 zip 下载(续传)到书籍文件夹, 状态和进度交回主线程.
     */
    private class DownloadTask extends Thread {
        private final String url;
        /**
         * The reference is cleared after the join so the finished thread is no longer held.
         */
        private Thread previousDownloadThread;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The field is volatile because stopDownloadBook sets it on the main thread while this
         * thread reads it.
         */
        private volatile boolean stopped;

        DownloadTask(String url, Thread previousDownloadThread) {
            this.url = url;
            this.previousDownloadThread = previousDownloadThread;
        }

        /**
         * 在主线程执行, 这个下载已被停止或替换时什么也不做.
         */
        private void post(final BookStateEnum newState, final int newProgress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This identity check drops posts from a task that was stopped or replaced by
                    // a later start.
                    if (downloadTask != DownloadTask.this) {
                        return;
                    }
                    // Any final state releases the task, so the book then has no current download.
                    if (newState != BookStateEnum.kBookStateEnum_Downloading) {
                        downloadTask = null;
                    }
                    progress = newProgress;
                    // Progress-only updates keep the same state and just notify the cells, without
                    // saving the book again.
                    if (newState != state) {
                        setState(newState);
                    } else {
                        notifyStateChanged();
                    }
                }
            });
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // 已停止的下载可能还在写最后读到的数据
                if (previousDownloadThread != null) {
                    previousDownloadThread.join();
                    previousDownloadThread = null;
                }
                File zip = zipFile();
                // The bytes already in the file are the resume point. A missing file has length 0,
                // so the download starts from the beginning.
                long downloaded = zip.length();
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (downloaded > 0) {
                    // For example, with 1000 bytes already on disk the request asks for
                    // "bytes=1000-".
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // 服务器不支持续传时从头下载
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                // A 200 reply carries the whole file, so the count restarts at 0 and the file is
                // overwritten instead of appended to.
                if (!append) {
                    downloaded = 0;
                }
                // For a 206 reply the content length is the remaining bytes. For example, 1000 on
                // disk plus 3000 remaining gives a total of 4000 and a starting percent of 25.
                // Math.max keeps the divisor at least 1.
                long total = downloaded + connection.getContentLength();
                int percent = (int) (downloaded * 100 / Math.max(total, 1));
                post(BookStateEnum.kBookStateEnum_Downloading, percent);

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(zip, append);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is checked before each read, so a stop takes effect after at most
                    // one more buffer.
                    while (!stopped && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        int newPercent = (int) (downloaded * 100 / Math.max(total, 1));
                        // A post is sent only when the whole percent changes, so the main thread
                        // gets one post per percentage step rather than one per 8 KB buffer.
                        if (newPercent != percent) {
                            percent = newPercent;
                            post(BookStateEnum.kBookStateEnum_Downloading, percent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A stopped task posts nothing, because stopDownloadBook has already set Pause.
                if (!stopped) {
                    post(BookStateEnum.kBookStateEnum_NotInstalled, 100);
                }
            } catch (IOException e) {
                DebugLog.d(TAG, "下载失败: " + e);
                // An error ends in Pause with the bytes written so far kept in the file, so the
                // next start resumes from them.
                post(BookStateEnum.kBookStateEnum_Pause, progress);
            } catch (InterruptedException e) {
                DebugLog.d(TAG, "下载失败: " + e);
                post(BookStateEnum.kBookStateEnum_Pause, progress);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
