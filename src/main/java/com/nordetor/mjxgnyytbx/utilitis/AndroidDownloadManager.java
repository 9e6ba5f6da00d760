/*
 * Wraps the system DownloadManager to fetch one URL into the app's external Downloads folder and
 * report the result through an optional listener. startDownload builds a hidden request, stores
 * the target path and the enqueued id, then registers downloadReceiver for completion broadcasts.
 * The receiver looks up that id, calls onComplete or onError only on a final status and then
 * unregisters itself; any other status leaves it registered. downloadId and filePath are shared by
 * the start call, the receiver and queryDownload, so one instance tracks one download at a time.
 */
package com.nordetor.mjxgnyytbx.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class AndroidDownloadManager {
    public final Context context;
    public final String url;
    public final String fileName; // 保存的文件名
    public String filePath;
    public long downloadId;
    public DownloadManager downloadManager;

    public AndroidDownloadManager(Context context,String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public interface DownloadListener {
        void onStart();
        void onComplete(String path,long tid);
        void onError(Throwable e);
    }

    /**
     * Optional; assign it before startDownload to receive onStart, since that callback fires
     * inside that call.
     */
    public DownloadListener listener;

    public long startDownload() {
        // 创建下载请求
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // 设置下载请求的属性
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(false);  // 避免在系统 UI 显示
        }
        // 下载到应用私有目录
        File destinationFile = new File(context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        request.setDestinationUri(Uri.fromFile(destinationFile));
        // Stored before enqueueing so the receiver can pass the same path to onComplete.
        filePath=destinationFile.getAbsolutePath();

        // 获取下载管理器
        if (downloadManager == null)
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager != null) {
            if(listener!=null)
                listener.onStart();
            // If the download service is unavailable nothing is enqueued, and downloadId keeps its
            // previous value, 0 on a fresh instance, which is what gets returned.
            downloadId = downloadManager.enqueue(request);
        }

        // 注册广播接收器
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadReceiver, filter);
        return downloadId;
    }

    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 查询下载状态
            DownloadManager.Query query=new DownloadManager.Query();
            // Every ACTION_DOWNLOAD_COMPLETE broadcast reaches this receiver, so the query filters
            // on this instance's own id instead of reading an id from the intent.
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);

                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // 下载成功
                        if(listener!=null)
                            listener.onComplete(filePath,downloadId);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // 下载失败
                        if(listener!=null)
                            listener.onError(new Exception("下载失败"));
                        break;
                    default:
                        // 下载进行中或未开始，保持接收器继续等待
                        return;
                }
                cursor.close();

                // 注销广播接收器
                context.unregisterReceiver(downloadReceiver);
            }
        }
    };

    /**
     * Returns a cursor on this instance's download row; the caller closes it, and startDownload
     * must have set downloadManager first.
     */
    public Cursor queryDownload(){
        DownloadManager.Query query=new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        return cursor;
    }
}
