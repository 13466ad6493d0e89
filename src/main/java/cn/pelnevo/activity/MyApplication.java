/*
 * Sets up process-wide state at start-up. It stores itself in a static field for getApplication,
 * reads the bookstore's saved cache data back from the file system, then initializes the
 * ImageLoader singleton with memory and disk caching as its default options. The loader has to be
 * initialized here, before any cell calls displayImage.
 */
package cn.pelnevo.activity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import kr.co.welrirex.viewer.ViewerApplication;

/**
 * The application: the viewer's shared state, the bookstore's saved data read back, and Universal
 * Image Loader for the bookstore's cells.
 */
public class MyApplication extends ViewerApplication {
    private static MyApplication application;

    public static MyApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        GlobalDataCacheForNeedSaveToFileSystem.readAllCacheData();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());
    }
}
