/*
 * Downloads one URL with an HTTP GET into a file on a background thread and reports start,
 * periodic progress, success or failure to a DownCallback on the UI thread. doInBackground first
 * claims the URL in a set shared by every instance, so a second task for the same URL fails at
 * once. It then opens the connection, streams the body to disk through saveToFile and releases the
 * URL in its finally block. Progress is not pushed from the copy loop: a timer posts a loading
 * message every nTimer milliseconds, and onProgressUpdate reads the byte counters at that moment.
 */
package com.dorvitia.util;

import android.os.AsyncTask;
import com.dorvitia.library.DownCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncDownloadTask extends AsyncTask<Object, Object, Object> {

    /**
     * Body length from the Content-Length header, which HttpURLConnection gives as -1 when the
     * server sends none; it is read only when a loading tick is delivered.
     */
    private long mTotalSize;
    /**
     * Bytes written so far; it is updated on the worker thread and read by onProgressUpdate on the
     * UI thread at each timer tick.
     */
    private long mCurrent;
    private String mTarget;
    private String mSavePath;
    private DownCallback<File> callback;
    /**
     * Static, so it spans every task in the process: it holds each URL currently being downloaded
     * and is only touched while holding its own lock.
     */
    private static final HashSet<String> mHashSet = new HashSet<String>();
    /**
     * Message types sent as the first publishProgress value; failure and success carry a second
     * value, the message text or the saved File.
     */
    private final static int MESSAGE_START = 0;
    private final static int MESSAGE_LOADING = 1;
    private final static int MESSAGE_FAILURE = 2;
    private final static int MESSAGE_SUCCESS = 3;

    /**
     * Runs on the Timer's own thread; publishProgress hands the loading message to the UI thread,
     * where the current counters are read.
     */
    private final TimerTask mTimerTask = new TimerTask() {

        @Override
        public void run() {
            publishProgress(MESSAGE_LOADING);
        }
    };

    //进度更新频率
    private int nTimer = 100;

    /**
     * 普通的下载任务
     *
     * @param target   要下载的网络文件路径
     * @param savePath 文件要保存的路径
     * @param callback 用来获取回调状态信息
     */
    public AsyncDownloadTask(String target, String savePath, DownCallback<File> callback) {
        mTarget = target;
        mSavePath = savePath;
        this.callback = callback;

        init();
    }

    /**
     * 带时间的下载任务
     *
     * @param target   下载的网络文件路径
     * @param savePath 文件要保存的路径
     * @param nTimer   更新时间（毫秒）
     * @param callback 用来获取回调状态信息
     */
    public AsyncDownloadTask(String target, String savePath, int nTimer, DownCallback<File> callback) {

        this.mTarget = target;
        this.mSavePath = savePath;
        this.nTimer = nTimer;
        this.callback = callback;

        init();
    }

    /**
     * Runs after the fields are set, so an interval below 50 ms or above 60000 ms becomes 100; for
     * example the 0 passed by FileDownloader's shorter overloads becomes 100.
     */
    private void init() {
        // 不支持的时间
        if (nTimer < 50 || nTimer > 60 * 1000)
            nTimer = 100;
    }

    /**
     * 根据下载的网络文件地址查询该文件是否正在下载过程中
     *
     * @param target 下载的网络文件地址
     * @return 是否正在下载中
     */
    public boolean isDownloading(String target) {

        synchronized (mHashSet) {

            return mHashSet.contains(target);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {

        HttpURLConnection conn = null;

        // 判断是否能下载文件
        synchronized (mHashSet) {

            // The early return sits outside the try, so the finally below does not remove the
            // entry still owned by the task already downloading this URL.
            if (mHashSet.contains(mTarget)) {
                publishProgress(MESSAGE_FAILURE, "\u5f53\u524d\u8d44\u6e90\u6b63\u5728\u4e0b\u8f7d");
                return null;
            } else mHashSet.add(mTarget);
        }

        Timer timer = new Timer();
        Object result = null;

        try {
            publishProgress(MESSAGE_START);
            // Ticks are scheduled only when there is a listener; the first fires immediately, then
            // one every nTimer ms until the timer is cancelled in the finally block.
            if (callback != null)
                timer.schedule(mTimerTask, 0, nTimer);

            conn = (HttpURLConnection) (new URL(mTarget).openConnection());
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(8 * 1000);
            conn.setRequestMethod("GET");

            if (!isCancelled()) {

                conn.connect();

                // Only 200 counts as success; any other code, even another 2xx, produces a failure
                // message carrying the code, and the finally block still cleans up.
                if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                    publishProgress(MESSAGE_FAILURE, "\u4e0b\u8f7d\u8fd4\u56de\u72b6\u6001\u7801\u9519\u8bef\uff1a" + conn.getResponseCode());
                    return null;
                }

                mTotalSize = conn.getContentLength();

                result = saveToFile(conn.getInputStream());
                publishProgress(MESSAGE_SUCCESS, result);
            } else {
                publishProgress(MESSAGE_FAILURE, "\u4e0b\u8f7d\u88ab\u53d6\u6d88");
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            publishProgress(MESSAGE_FAILURE, "\u9519\u8bef\u6d88\u606f\uff1a" + e.getMessage());
        } finally {

            // Runs on every exit after the URL was claimed: it stops the loading ticks and frees
            // the URL so it can be downloaded again.
            if (conn != null) conn.disconnect();
            timer.cancel();

            synchronized (mHashSet) {

                mHashSet.remove(mTarget);
            }
        }

        return result;
    }

    private File saveToFile(InputStream inputStream) throws Exception {

        // When savePath has no parent directory, getParent returns null and new File(null) throws,
        // which doInBackground reports as a failure.
        File file = new File(mSavePath);

        String path = file.getParent();
        File dirFolder = new File(path);
        dirFolder.mkdirs();
        file.createNewFile();

        BufferedInputStream in = null;
        RandomAccessFile out = null;
        try {

            in = new BufferedInputStream(inputStream);
            byte[] buf = new byte[10240];
            int len = 0;

            int nTempTime = 0;

            // Mode "rw" keeps an older file's content, so it is emptied before the new body is
            // written.
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);

            while ((len = in.read(buf)) != -1) {

                out.write(buf, 0, len);

                // 统计读到的文件总大小
                mCurrent += len;

                // 检查是否有下载过程中取消了操作
                if (nTempTime == 20) {
                    // The counter reaches 20 on the 21st read and every 20th read after that, so
                    // up to 20 × 10240 = 204800 bytes can be written after a cancel before it is
                    // noticed.
                    nTempTime = 0;
                    if (isCancelled()) {
                        // Thrown rather than returned so that doInBackground's catch publishes the
                        // failure; the partly written file is left on disk.
                        throw new Exception("\u4e0b\u8f7d\u8d44\u6e90\u88ab\u53d6\u6d88");
                    }
                }

                nTempTime++;
            }

        } finally {

            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }
        }

        return file;

    }

    @Override
    protected void onProgressUpdate(Object... values) {

        // values[0] arrives as a boxed Integer, and String.valueOf plus parseInt turn it into the
        // int the switch needs.
        final int nType = Integer.parseInt(String.valueOf(values[0]));

        switch (nType) {
            case MESSAGE_START:
                if (callback != null) callback.onStart();
                break;

            case MESSAGE_LOADING:
                if (callback != null) callback.onLoading(mTotalSize, mCurrent);
                break;

            case MESSAGE_SUCCESS:
                if (callback != null) callback.onSuccess((File) values[1]);
                break;

            case MESSAGE_FAILURE:
                if (callback != null) callback.onFailure(String.valueOf(values[1]));
                break;
        }
    }
}
