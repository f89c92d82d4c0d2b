/*
 * Starts UserBinderSerivce from the given context whenever this receiver gets a broadcast; the
 * intent's action is not inspected.
 */
package cn.galtevio.im.heuristic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.galtevio.im.heuristic.service.UserBinderSerivce;

public class ServiceReceiver extends BroadcastReceiver {

    public ServiceReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.i("测试广播","开机启动");
        Intent i= new Intent(context, UserBinderSerivce.class);
        //Intent.FLAG_ACTIVITY_NEW_TASK 使用一个新的activity堆栈中
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(i);
    }

}
