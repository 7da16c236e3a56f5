/*
 * Download callbacks for success, failure, and progress given as an int.
 */
package com.norbetix.sh.mView;

/**
 * Description: 下载监听
 */
public interface OnDownloadListener {
    void onDownloadSuccess();
    void onDownloading(int progress);
    void onDownloadFailed();
}
