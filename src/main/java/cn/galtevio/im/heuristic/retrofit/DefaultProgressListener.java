/*
 * Turns byte counts into a percentage clamped to 0–100 and posts it to a Handler as a message with
 * what 3, tagged with the index given at construction.
 */
package cn.galtevio.im.heuristic.retrofit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DefaultProgressListener implements ProgressListener {

    private Handler mHandler;
    /**
     * Sent back as messageid to identify which transfer the percentage belongs to.
     */
    private int mIndex;

    public DefaultProgressListener(Handler _handler,int _index){
        mHandler=_handler;
        mIndex=_index;
    }

    @Override
    public void onProgress(long currentBytesCount, long totalBytesCount, boolean done) {
        // Scaling by 100 before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
        // 2048 = 25. A total of 0 reports 100 when done, otherwise 0.
        long lBai=currentBytesCount*100;
        long lPercent = totalBytesCount==0 ? (done?100:0) : lBai/(totalBytesCount);
        System.out.println("----the current "+currentBytesCount+"----"+totalBytesCount+"-----"+lPercent);

        int progress = (int)(lPercent);
        // Clamping covers a current count above the total, e.g. 2100 of 2048 bytes gives 102,
        // reported as 100, and a total of -1, whose negative quotient is reported as 0.
        if(progress>100){
            progress=100;
        }
        if(progress<0){
            progress=0;
        }

        Log.i("what",currentBytesCount+"");
            // obtainMessage takes a pooled Message bound to this handler, and sendMessage delivers
            // it on the handler's thread, whatever thread calls onProgress.
            Message msg2 = mHandler.obtainMessage();
            msg2.what = 3;
            Bundle bundle2 = new Bundle();
            bundle2.putInt("messageid", mIndex);
            bundle2.putInt("percent", progress);
            msg2.setData(bundle2);
        Log.i("what",progress+"");
            mHandler.sendMessage(msg2);



    }
}
