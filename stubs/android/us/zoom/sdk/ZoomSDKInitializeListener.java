// Stand-in for the Zoom SDK's ZoomSDKInitializeListener (SDK not available from a registry).
package us.zoom.sdk;

public interface ZoomSDKInitializeListener {
	/** errorCode 0 = success. */
	void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);
}
