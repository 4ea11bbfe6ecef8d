package com.dorvitia.library;

/**
 * Base class with empty hooks, so subclasses override only the events they need.
 */
public abstract class DownCallback<T> {

    public DownCallback() {

    }

    /**
     * 开始下载
     */
    public void onStart() {

    }

    /**
     * 下载中
     *
     * @param total   文件总大小
     * @param current 当前下载的文件大小
     */
    public void onLoading(long total, long current) {

    }

    /**
     * 下载成功
     */
    public void onSuccess(T file) {

    }

    /**
     * 下载出错
     */
    public void onFailure(String strMsg) {

    }

}
