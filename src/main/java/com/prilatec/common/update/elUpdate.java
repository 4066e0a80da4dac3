/*
 * Checks a server for a newer app version, downloads the APK through the system DownloadManager,
 * and starts the installer once the file's package name and signatures match the running app. A
 * background thread fetches and parses the version JSON, then posts a result code to mHandler,
 * which shows the notice dialog on the handler's thread. Choosing download enqueues the request,
 * saves its id in shared preferences and starts a one-second Timer. Each tick reads that id,
 * queries progress and posts updates back to the same handler. Success or failure cancels the
 * timer and closes the progress dialog, and the static updateQuit flag is set when the flow ends
 * without an update.
 */
package com.prilatec.common.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prilatec.tcb.R;
import com.prilatec.tcb.utils.NetUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class elUpdate {
    
    private static final String mCheckUpdateUrl = "http://service.example/mobilehtml5/service.aspx?cmd=GetVersion&platform=TuoCheBao";
    private static final String mDownloadAppName = "tcb.apk";
    
    private MaterialDialog materialDialog;
    private Context mContext;
    private static String TAG = elUpdate.class.getSimpleName();
    /**
     * Shared-preferences key holding the id of the last enqueued download, so progress polling and
     * the static queryDownloadedApk can find it from any instance.
     */
    public static final String   DOWNLOAD_ID = "tcb_download_id";

    /**
     * Static, so every instance shares it: each constructor resets it to false, and it is set true
     * when the check ends without a download (network error, already-current version, or the user
     * choosing later).
     */
    public static boolean updateQuit = false;
    public static String downUrl = "";// 下载链接地址
    /**
     * Download link from the last parsed server response; downloadApk trims it into downUrl before
     * enqueuing.
     */
    public static String apkUrl = "";

    public static String PREFERENCE_NAME = "tcb";
    
    private String savePath;
    /* 记录进度条数量 */
    private int progress;

    private String fileName; //文件全路径
    private DownloadManager downloader;//downloader 下载
    private DownloadInfoListener downloadInfoListener;

    private Thread downLoadThread;
    public boolean showIsNewVersion = false;
    /**
     * Message codes for mHandler; the two version-check results use -1 and 0, so all six codes
     * stay distinct.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERROR = 3;
    private static final int NETERROR = 4;

    private static final int ISNewVersion = -1;
    private static final int HASNewVersion = 0;

    /**
     * Installed version code, compared against the server's Version; it stays 1 if the package
     * lookup in the constructor fails, and setVersionCode can override it before a check.
     */
    int versionCode = 1;
    private String updateMsg = "更新";
    private Thread checkIsNewVersionThread;
    /** 取消更新 */
    private boolean interceptFlag = false;
    /**
     * Set from the server's Intro text; when true the notice dialog offers no way to decline.
     */
    private boolean mMustUpgrade = false;
    /**
     * When true, network errors and already-newest results are shown as toasts; only the
     * two-argument checkUpdateInfo sets it.
     */
    private boolean mNewestVersionTip = false;
    private long lastDownloadId = 0;
    //定时器

    private Timer delayTimer;
    /**
     * One poll of the download, run on the Timer's thread, so it only posts messages and never
     * touches the dialog itself. The id is reread from preferences on each tick instead of taken
     * from the field, and the cursor is closed whether or not a row was found.
     */
    private TimerTask delayTask = new TimerTask() {
        @Override
        public void run() {
            lastDownloadId = getLong(mContext.getApplicationContext(), DOWNLOAD_ID);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(lastDownloadId);
            Cursor c = downloader.query(query);
            if (c != null && c.moveToFirst()) {
                int sizeIndex       = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedIndex = c.getColumnIndex( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int   size          = c.getInt(sizeIndex);
                int   downloaded    = c.getInt(downloadedIndex);
                int   status        = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Percent of the download done, rounded: 3,000,000 of 12,000,000 bytes gives 25. A
                // successful or failed status ends the polling.
                int progress = Math.round(downloaded / (float) size * 100);
                // 更新进度条
                Message msg = new Message();
                msg.what = DOWN_UPDATE;
                msg.arg1 = progress;
                mHandler.sendMessage(msg);
                if(status == DownloadManager.STATUS_SUCCESSFUL){
                    mHandler.sendEmptyMessage(DOWN_OVER);
                }else if(status == DownloadManager.STATUS_FAILED){
                    mHandler.sendEmptyMessage(DOWN_ERROR);
                }
            }
            if (c != null) {
                c.close();
            }
        }
    };


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object; every dialog and toast change happens there, while the check thread and
     * the Timer only post messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 正在下载
            case DOWN_UPDATE:
               // arg1 carries the 0–100 percent computed in delayTask, matching the maximum of 100
               // the progress dialog was built with.
               materialDialog.setProgress(msg.arg1);
                break;
            // 下载完成
            case DOWN_OVER:
                // Cancelling stops the once-per-second poll. Without it, every later tick after
                // success would post DOWN_OVER again and open the installer again.
                if(delayTimer != null){
                    delayTimer.cancel();
                }
                materialDialog.setContent("下载完成");
                materialDialog.dismiss();
                // installApk checks the finished download again by id and signature, so a
                // completed download can still end in the failure toast.
                installApk();
                break;
            // 下载失败
            case DOWN_ERROR:
                if(delayTimer != null){
                    delayTimer.cancel();
                }
                materialDialog.dismiss();
                Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                break;
            case NETERROR:
                if(mNewestVersionTip) {
                    Toast.makeText(mContext, "获取版本信息失败，请检查网络", Toast.LENGTH_SHORT).show();
                }
                updateQuit = true;
                break;
            case HASNewVersion:
                showNoticeDialog();
                break;
            case ISNewVersion:
            	if(mNewestVersionTip){
            		Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
            	}
           	 updateQuit = true;
                break;
            default:
                break;
            }
        }
    };

    /**
     * Reads the installed version code, works out the cache paths and takes the system
     * DownloadManager; creating any instance clears the shared updateQuit flag.
     */
    public elUpdate(Context context,  DownloadInfoListener downloadInfoListener) {
        this.mContext = context;
        this.downloadInfoListener = downloadInfoListener;
        try {
            // If this lookup throws, versionCode keeps its default of 1, so any server version of
            // 2 or more is then offered as an update.
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateQuit = false;

        savePath = getDiskCacheDir(context);
        fileName = savePath + File.separator + mDownloadAppName;
        downloader = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        lastDownloadId = getLong(context, DOWNLOAD_ID);
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    public static String getDiskCacheDir(Context context) {
        String cachePath = null;
        // Prefers the app's external cache when it exists and external storage is mounted or built
        // in; otherwise falls back to the internal cache directory.
        if (context.getExternalCacheDir() != null && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        Log.i(TAG, "cachePath: '" + cachePath + "'");
        return cachePath;
    }


    /**
     * 检测更新
     */
    public void checkUpdateInfo() {
        // A thread still running from an earlier call is kept, and because its state is no longer
        // NEW the start below is skipped, so a second call during a check starts nothing. A
        // finished thread is replaced by a fresh one.
        if (checkIsNewVersionThread == null || !checkIsNewVersionThread.isAlive()) {// 如果没有运行才创建
            checkIsNewVersionThread = new Thread(checkIsNewVersion);
        }
        // The runnable reads this field to decide whether to post already-newest and network-error
        // messages, so this variant never reports them.
        this.showIsNewVersion = false;
        if (checkIsNewVersionThread.getState() == Thread.State.NEW) {
            checkIsNewVersionThread.start();
        }
    }

    /**
     * 检测更新
     * 
     * @param showIsNewVersion
     *            是否当前是最新版本时需要提示
     */
    public void checkUpdateInfo(final boolean showIsNewVersion,final boolean mNewestVersionTip) {
        // Always builds and starts a new thread, even if an earlier check is still running; an
        // exception from starting it is ignored.
        try {
            this.showIsNewVersion = showIsNewVersion;
            this.mNewestVersionTip = mNewestVersionTip;
            checkIsNewVersionThread = new Thread(checkIsNewVersion);
            checkIsNewVersionThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * 检测是否有新版本
     */
    private Runnable checkIsNewVersion = new Runnable() {
        // Runs off the main thread. The response must hold Version, URL and Intro, and the URL and
        // intro text are stored in fields before the result is posted. A missing key, bad JSON or
        // a network failure all land in the catch.
        public void run() {
            try {
                String respString = NetUtils.httpGet(mCheckUpdateUrl);
                JSONObject jdata = new JSONObject(respString);
                int serverVersion  =jdata.getInt("Version");
                apkUrl= jdata.getString("URL");
                updateMsg = jdata.getString("Intro");
                if(downloadInfoListener != null){
                    // Called on this background thread with the server version before the
                    // comparison, so the listener hears every parsed version, newer or not.
                    downloadInfoListener.uploadInfo(serverVersion);
                }
                //判断是否必须升级
                mMustUpgrade  = updateMsg.contains("必须升级");
                // Example: installed 12 and server 13 posts HASNewVersion; server 12 or 11 posts
                // ISNewVersion, and only when showIsNewVersion is true.
                if (serverVersion > versionCode) {// 版本升级
                    mHandler.sendEmptyMessage(HASNewVersion);
                } else {
                    if (showIsNewVersion) {
                        mHandler.sendEmptyMessage(ISNewVersion);
                    }
                }
            } catch (Exception e) {
                Log.e("Exception", "e:" + e.toString());
                if (showIsNewVersion) {
                    mHandler.sendEmptyMessage(NETERROR);
                }
            }
        }
    };

    /**
     * 显示提示有新版本不更新dialog
     */
    private void showNoticeDialog() {
        // A normal update offers download and later, and declining sets updateQuit. The mandatory
        // branch shows only the download button and cannot be cancelled, so the dialog stays until
        // the user downloads.
        if(!mMustUpgrade){
            new MaterialDialog.Builder(mContext)
                    .title("版本更新")
                    .content(updateMsg)
                    .cancelable(false)
                    .positiveText("下载")
                    .negativeText("以后再说")
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.blue)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Buttons are told apart by the DialogAction constant's name.
                            if("POSITIVE".equals(which.name())) {
                                dialog.dismiss();
                                showDownloadDialog();
                            }else if("NEGATIVE".equals(which.name())){
                                dialog.dismiss();
                                updateQuit = true;
                            }
                        }
                    })
                    .show();
        }else {
            new MaterialDialog.Builder(mContext)
                    .title("版本更新")
                    .content(updateMsg)
                    .cancelable(false)
                    .positiveText("下载")
                    .positiveColorRes(R.color.blue)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if("POSITIVE".equals(which.name())) {
                                dialog.dismiss();
                                showDownloadDialog();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * 显示正在下载更新dialog
     */
    private void showDownloadDialog() {
        //下载更新
        if(materialDialog == null || !materialDialog.isShowing()) {
            // Progress dialog with a 0–100 bar; a dialog already showing is reused instead of a
            // second one being stacked.
            materialDialog = new MaterialDialog.Builder(mContext)
                    .title("版本升级")
                    .content("正在下载安装包，请稍候")
                    .progress(false, 100, false)
                    .cancelable(false)
                    .show();
        }
        // downloadApk commits the new id to preferences before the timer exists, so the first
        // tick, which runs at once, already polls the new download.
        downloadApk();
        //启动定时器
        delayTimer = new Timer();
        // Wrapped in a fresh TimerTask because java.util.Timer rejects a task that was scheduled
        // before, and delayTask is one field reused on every call. Ticks start immediately and
        // repeat every 1000 ms.
        delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                delayTask.run();
            }
        },0,1000);
    }

    /**
     * 下载apk
     * 
     */
    private void downloadApk() {
        // Trimmed so stray whitespace from the server response does not end up in the request URI.
        downUrl = apkUrl.trim();
        DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
            // 选择下载路径
            request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, mDownloadAppName);
            // 设置提示
            request.setTitle(mContext.getString(R.string.app_name) + "版本升级");
            request.setDescription("正在下载安装包，请稍后");
            request.setMimeType("application/vnd.android.package-archive");
            // 连接网络类型
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // 在多媒体文件夹能看见下载的东西
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            // 去后台下载，不需要自己写线程了
            //后台下载，前台显示
            lastDownloadId = downloadManager.enqueue(request);
            // Saved synchronously with commit so delayTask and queryDownloadedApk, which read the
            // id back from preferences, see it at once.
            putLong(mContext, DOWNLOAD_ID, lastDownloadId);
    }

    /**
     * Only a file the DownloadManager reports as successfully downloaded that also passes
     * isSignedLikeThisApp reaches the package installer; anything else ends in the failure toast.
     */
    private void installApk() {
        File apkFile = queryDownloadedApk(mContext);
        if (!isSignedLikeThisApp(apkFile)) {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
        // NEW_TASK lets startActivity work when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns false for a missing file, an archive that cannot be parsed, a different package
     * name, an archive with no signatures, or any exception. Otherwise the two signature arrays
     * must match element by element, in the same order, through Arrays.equals.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            return false;
        }
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            Log.e(TAG, "e:" + e.toString());
            return false;
        }
    }

    /**
     * Returns null unless a stored id exists and that download has successful status with a
     * non-empty local URI; the path of that URI becomes the file.
     */
    public static File queryDownloadedApk(Context context) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = getLong(context, DOWNLOAD_ID);
        // -1 is getLong's default, meaning no download id has been stored yet.
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId).setFilterByStatus( DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if ( cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty( uriString)) {
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }


    /**
     * Both helpers use the private preferences file named by PREFERENCE_NAME; this one returns -1
     * when the key is absent.
     */
    public static long getLong(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(key, -1);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * Receives the server version on the check thread, not the handler thread, so implementations
     * must not touch UI directly.
     */
    public interface DownloadInfoListener{
        public void uploadInfo(int version);
    }
}
