package cn.galtevio.im.heuristic.app.dialog;

import android.os.Bundle;

/**
 * Callback with bundle
 * 
 */
public interface CallbackBundle {

	/**
	 * Method to callback with bundle
	 */
	public void callback(Bundle b);

}
