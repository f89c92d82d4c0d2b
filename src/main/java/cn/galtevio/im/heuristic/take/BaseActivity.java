/*
 * Writes the shared parameter "isload" through SystemInit's service on each lifecycle step. It
 * writes "1" on start, restart and resume, and "0" on pause and stop. Subclasses inherit this, so
 * the stored value is whatever the most recent lifecycle call among them wrote.
 */
package cn.galtevio.im.heuristic.take;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;

/**
 * 用于判断程序是否在运行中的辅助类
 * 最基类Activity，用于判断程序是否处于运行中
 *
 */
public class BaseActivity  extends FragmentActivity {
	private static final String TAG = "BaseActivity";

	@Override
	protected void onStart() {
		// 当程序处于前台时，修改共享参数为1值
		SystemInit.getService().writeShare("isload", "1");
		super.onStart();
		Log.i(TAG, "onStart called.");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 当程序处于前台时，修改共享参数为1值
		SystemInit.getService().writeShare("isload", "1");
		Log.i(TAG, "onRestart called.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 当程序处于前台时，修改共享参数为1值
		SystemInit.getService().writeShare("isload", "1");
		Log.i(TAG, "onResume called.");
	}

	@Override
	protected void onPause() {
		// Here the value is written after super, while onStart writes it before super.
		super.onPause();
		// 当程序进入后台时，修改共享参数为0值
		SystemInit.getService().writeShare("isload", "0");
		Log.i(TAG, "onPause called.");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 当程序进入后台时，修改共享参数为0值
		SystemInit.getService().writeShare("isload", "0");
		Log.i(TAG, "onStop called.");
	}

}
