/*
 * Wraps the camera used for scanning as one process-wide instance, created by init and fetched by
 * get. Callers open the driver on a surface and start the preview, then ask for single preview
 * frames and single autofocus rounds. Each request stores a Handler and a message code; the camera
 * callback uses them once and clears them, so the caller must ask again for the next frame or
 * focus. stopPreview and closeDriver undo these steps and reset the shared flags.
 */
package cn.galtevio.im.heuristic.view;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 扫码用的摄像头：打开/关闭摄像头、开始/停止预览，并把预览帧和自动对焦的结果
 * 交给调用者给出的 Handler。
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	/** 预览帧的宽高（摄像头坐标，横屏方向） */
	private Point previewSize;
	private boolean previewing;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/** 一帧预览数据只送出一次：what=previewMessage, arg1=宽, arg2=高, obj=NV21 数据 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				// The frame size goes in arg1 and arg2 so the receiver can read the byte array
				// without asking the camera. Clearing the handler after sending means a stray
				// second callback sends nothing.
				previewHandler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	/** 对焦完成后延时再对焦，扫码期间镜头一直保持清晰 */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// Sent after a 1500 ms delay. The receiver calls requestAutoFocus again, which
				// gives a repeating focus loop for as long as it keeps asking.
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage), 1500L);
				autoFocusHandler = null;
			}
		}
	};

	public static void init(Context context) {
		// Later calls keep the first context.
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * 打开摄像头，预览显示到 holder 上。
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("没有可用的摄像头");
			}
			camera.setPreviewDisplay(holder);
			configure();
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	void stopPreview() {
		if (camera != null && previewing) {
			// Drops the one-shot callback and any pending focus before stopping, and nulls both
			// handlers, so no frame or focus message reaches the caller after the stop.
			camera.setOneShotPreviewCallback(null);
			camera.cancelAutoFocus();
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * 请求下一帧预览，送到 handler 的 message 消息。
	 */
	void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * 用摄像头默认的预览尺寸（NV21 格式）；竖屏时把预览画面转 90 度，识别二维码不受方向影响。
	 */
	private void configure() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Rotates only the on-screen preview; the frame bytes keep the camera's landscape size
		// held in previewSize.
		if (dm.heightPixels > dm.widthPixels) {
			camera.setDisplayOrientation(90);
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewSize = new Point(size.width, size.height);
	}
}
