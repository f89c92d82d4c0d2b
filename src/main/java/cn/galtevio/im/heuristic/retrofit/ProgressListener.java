/*
 * Callback receiving the bytes transferred so far, the total bytes, and whether the transfer has
 * finished.
 */
package cn.galtevio.im.heuristic.retrofit;

public interface ProgressListener {
    void onProgress(long currentBytesCount, long totalBytesCount,boolean done);
}
