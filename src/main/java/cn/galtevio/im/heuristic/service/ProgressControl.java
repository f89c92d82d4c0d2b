/*
 * Builds and shows a spinner progress dialog with a fixed title and loading message that the back
 * key can cancel, returning it so the caller can dismiss it.
 */
package cn.galtevio.im.heuristic.service;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressControl {
	
	public static ProgressDialog  getPrgDialog(Context ctx){
	    ProgressDialog  typeProgress = new ProgressDialog(ctx);
		typeProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		typeProgress.setTitle("提示");// 设置ProgressDialog 标题
		typeProgress.setMessage("正在加载服务端数据...");// 设置ProgressDialog 提示信息
		typeProgress.setIndeterminate(false);// 设置ProgressDialog 的进度条是否不明确 false 就是不设置为不明确
		typeProgress.setCancelable(true);// 设置ProgressDialog 是否可以按退回按键取消
		typeProgress.show();
		return typeProgress;
	}
 

}
