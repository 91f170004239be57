/*
 * Sets up app-wide services once per process, when Android creates the application: shared global
 * state, an image loader with memory and disk caches, an XMPP connection backed by a database
 * helper, and a connectivity listener. A video caching proxy is created lazily on its first
 * request and kept on the application object. Teardown releases the helper, closes the connection
 * and unregisters the listener.
 */
package com.soldenor.mlplayer;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.seldarex.emm.third.EMMSDKUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.hudong.db.DatabaseHelper;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.NetWorkReceiver;
import com.soldenor.mlplayer.utils.videocache.HttpProxyCacheServer;

import java.io.File;

import org.jivesoftware.smack.SmackAndroid;

public class CMMPlayer extends Application {

    public CMGlobal mGlobal;

    private HttpProxyCacheServer proxy;
    private NetWorkReceiver mNetWorkReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        EMMSDKUtil.initOpenSDK(this);

        // The application instance is published to CMGlobal before CMGlobal is constructed and the
        // download directory is moved.
        CMGlobal.mApp = this;
        mGlobal = new CMGlobal();
        CMGlobal.moveDownloadDir();

        /**
         * image caching initialization
         */
        int memCacheSize = (int)Runtime.getRuntime().maxMemory();
        // 使用最大可用内存值的1/8作为缓存的大小。
        int cacheSize = memCacheSize / 8;
        // The memory cache gets one eighth of the maximum heap in bytes; for example, a 256 MiB
        // heap gives 32 MiB. LIFO processing loads the most recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority( Thread.NORM_PRIORITY-2 )
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .discCache(new UnlimitedDiscCache(new File(FileUtils.getImageCacheDir())))
                .memoryCacheSize(cacheSize)
                .memoryCache(new LruMemoryCache(cacheSize)) // You can pass your own memory cache implementation
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .build();
        ImageLoader.getInstance().init(config);
        L.disableLogging();

        //xmpp initialization
        SmackAndroid.init(this);
        // The helper obtained here is released through OpenHelperManager in onTerminate, and the
        // XMPP connection singleton gets the same instance.
        DatabaseHelper mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        XmppConnection.getInstance().setHelper(mDbHelper);

        //network state listener
        mNetWorkReceiver = new NetWorkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is kept in a field so that onTerminate unregisters the same instance it
        // registered.
        registerReceiver(mNetWorkReceiver, filter);

    }

    /**
     * Casts the application context, so any Context from this app works; the first call builds the
     * proxy and later calls return that same one.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        CMMPlayer app = (CMMPlayer) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        // The proxy's cache is limited to ten files.
        return new HttpProxyCacheServer.Builder(this)
                .maxCacheFilesCount(10)
                .build();
    }

    @Override
    public void onTerminate() {
        mGlobal = null;

        OpenHelperManager.releaseHelper();
        XmppConnection.getInstance().closeConnection();
        if(mNetWorkReceiver != null){
            unregisterReceiver(mNetWorkReceiver);
        }

        super.onTerminate();

    }

    // Loads the native player library when the class is initialized.
    static {
        // Throws UnsatisfiedLinkError if the native library cannot be found when the class
        // initializes.
        System.loadLibrary("mlplayer-jni");
    }

}
