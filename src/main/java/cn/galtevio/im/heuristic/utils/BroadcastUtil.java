/*
 * Sends an implicit broadcast that carries only the action string, with no extras and no target
 * component.
 */
package cn.galtevio.im.heuristic.utils;

import android.content.Context;
import android.content.Intent;

public class BroadcastUtil {
	
	public static void sendBroadcast(Context mContext,String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		mContext.sendBroadcast(intent);
	}
	
}
