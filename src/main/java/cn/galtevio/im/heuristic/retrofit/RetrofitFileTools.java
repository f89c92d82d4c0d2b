/*
 * Builds a Retrofit instance whose responses report download progress. A network interceptor wraps
 * each response body in ProgressResponseBody, and each progress callback posts a message with what
 * 1, carrying the raw total and current byte counts, to the Handler given at construction. Every
 * getIRetrofit call builds a new Retrofit and OkHttp client, each with its own interceptor tied to
 * this object's handler.
 */
package cn.galtevio.im.heuristic.retrofit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.galtevio.im.heuristic.utils.ConfigParam;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFileTools {

    /**
     * Receives every progress message; it must be non-null before any response is processed, since
     * the callback calls it unconditionally.
     */
    private Handler mHandler;

    public RetrofitFileTools(Handler handler){
        this.mHandler = handler;
    }

    public   Retrofit getIRetrofit(){
        // Thirty seconds, applied to connecting only; read and write timeouts keep OkHttp's
        // defaults.
        Long connectTimeout = 30 * 1000L;
        Retrofit retrofit =new Retrofit.Builder()
                        .baseUrl(ConfigParam.SERVER_HOST)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(new OkHttpClient.Builder()
                                .addNetworkInterceptor(new Interceptor() {
                                    @Override
                                    public Response intercept(Chain chain) throws IOException {

                                        Response response = chain.proceed(chain.request());
                                        // Only the body is replaced; status, headers and the rest
                                        // are copied from the original response by newBuilder.
                                        return response.newBuilder()
                                                .body(new ProgressResponseBody(response.body(),
                                                new ProgressListener() {
                                                    @Override
                                                    public void onProgress(final long currentBytesCount,
                                                                           final long totalBytesCount, boolean done) {
                                                        // Logs the calling thread's looper, which shows
                                                        // whether callbacks arrive off the main thread.
                                                        Log.e("debug",""+Looper.myLooper());
                                                        Log.e("debug","onProgress: total ---->"+ totalBytesCount + "done ---->"+ currentBytesCount);

                                                        //进度度信息回调并显示
                                                        Message msg = mHandler.obtainMessage();
                                                        // Unlike DefaultProgressListener, this listener
                                                        // posts raw byte counts under total and progress and
                                                        // leaves computing the percentage to the handler.
                                                        msg.what = 1;
                                                        Bundle bundle = new Bundle();
                                                        bundle.putLong("total", totalBytesCount);
                                                        bundle.putLong("progress", currentBytesCount);
                                                        msg.setData(bundle);
                                                        mHandler.sendMessage(msg);
                                                    }
                                                }))
                                                .build();

                                    }
                                })
                                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                                .build())
                .build();
        return retrofit;
    }


}
