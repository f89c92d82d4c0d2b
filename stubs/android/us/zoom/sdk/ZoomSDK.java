// Stand-in for the Zoom SDK's ZoomSDK entry point (SDK not available from a registry); no meeting server.
package us.zoom.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide singleton. initialize() succeeds (error 0) when key and secret are non-empty,
 * otherwise reports error 1; the listener is called synchronously.
 */
public class ZoomSDK {

	private static final ZoomSDK INSTANCE = new ZoomSDK();

	private boolean initialized;
	private final MeetingService meetingService = new MeetingService();

	public static ZoomSDK getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context, String key, String secret, String domain,
			ZoomSDKInitializeListener listener) {
		boolean ok = key != null && key.length() > 0 && secret != null && secret.length() > 0;
		initialized = initialized || ok;
		Log.i("ZoomSDK", "initialize domain=" + domain + " -> " + (ok ? "success" : "invalid key/secret"));
		if (listener != null) {
			listener.onZoomSDKInitializeResult(ok ? 0 : 1, 0);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public MeetingService getMeetingService() {
		return initialized ? meetingService : null;
	}
}
