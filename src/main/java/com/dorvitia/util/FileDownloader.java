package com.dorvitia.util;

import com.dorvitia.library.DownCallback;

import java.io.File;

public class FileDownloader {

    /**
     * 使用异步任务简单下载文件
     *
     * @param target   下载的网络文件路径
     * @param savePath 文件要保存的路径
     * @param callback 用来接收下载的回调信息
     */
    public static AsyncDownloadTask download(String target, String savePath, DownCallback<File> callback) {
        // Passes nTimer 0, which init() replaces with the 100 ms default.
        return download(target, savePath, null, 0, callback);
    }

    /**
     * 使用异步任务简单下载文件
     *
     * @param target   下载的网络文件路径
     * @param savePath 文件要保存的路径
     * @param callback 用来接收下载的回调信息
     */
    public static AsyncDownloadTask download(String target, String savePath, String folderName, DownCallback<File> callback) {
        return download(target, savePath, folderName, 0, callback);
    }

    /**
     * 使用异步任务简单下载文件
     *
     * @param target   下载的网络文件路径
     * @param savePath 文件要保存的路径
     * @param nTimer   更新时间(毫秒)
     * @param callback 用来接收下载的回调信息
     */
    public static AsyncDownloadTask download(String target, String savePath, String folderName, int nTimer, DownCallback<File> callback) {
        // folderName is accepted but never used; the file goes to savePath as given.
        AsyncDownloadTask task = new AsyncDownloadTask(target, savePath, nTimer, callback);
        // Runs on a shared executor, so downloads may run in parallel with other tasks.
        task.executeOnExecutor(BSkyApp.getExecutor());
        return task;
    }
}
