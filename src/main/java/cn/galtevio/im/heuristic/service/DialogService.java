/*
 * Shows a modal alert with a title, a message and one positive button, built from the given
 * context and shown at once.
 */
package cn.galtevio.im.heuristic.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

public class DialogService{
	
	public void onAlert(Context ctx, String title,String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(message).setPositiveButton("确定",null);
		// Returning true consumes every key, the back key included, after logging it; with
		// setCancelable(false) this leaves the button as the way to close the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
				return true;
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	
	
}
