/*
 * Runs the scan loop between the camera, a background decode thread and the capture screen. The
 * camera hands one preview frame to the decode thread's handler, and the thread tries to read a
 * code from it. It answers this main-thread handler with DECODE_FAILED, which asks for the next
 * frame, or with DECODE_SUCCEEDED, which ends scanning and passes the result and a thumbnail to
 * the activity. Autofocus runs as a parallel loop through AUTO_FOCUS. The scanning flag stops both
 * loops, and quitSynchronously tears everything down in a set order.
 */
package cn.galtevio.im.heuristic.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.galtevio.im.heuristic.take.CaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 扫码流程：摄像头每送来一帧预览，就在解码线程里识别；识别失败再要下一帧，
 * 识别成功交给 CaptureActivity.handleDecode 并停止要帧。
 */
public final class CaptureActivityHandler extends Handler {

	static final int AUTO_FOCUS = 1;
	static final int DECODE = 2;
	static final int DECODE_SUCCEEDED = 3;
	static final int DECODE_FAILED = 4;
	static final int QUIT = 5;

	private static final String BARCODE_BITMAP = "barcode_bitmap";

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	/** 正在扫码（未识别成功、未退出） */
	private boolean scanning;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		// Bound to the main looper, so handleMessage and the activity callbacks run on the UI
		// thread.
		super(Looper.getMainLooper());
		this.activity = activity;
		decodeThread = new DecodeThread(this, decodeFormats, characterSet);
		decodeThread.start();
		scanning = true;
		CameraManager.get().startPreview();
		// getHandler blocks until the decode thread has built its handler, so the frame is never
		// requested with a null target.
		CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
		CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case AUTO_FOCUS:
			if (scanning) {
				CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
			}
			break;
		case DECODE_SUCCEEDED:
			// Clearing scanning here also ends the autofocus loop at its next AUTO_FOCUS message.
			scanning = false;
			Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode);
			break;
		case DECODE_FAILED:
			if (scanning) {
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			}
			break;
		}
	}

	/**
	 * 停止预览并等解码线程结束，之后不再回调 CaptureActivity。
	 */
	public void quitSynchronously() {
		scanning = false;
		// The order matters. scanning goes false so queued messages start nothing, stopPreview
		// detaches the camera callbacks, QUIT ends the decode looper, and join waits for any
		// decode in progress. Only then are leftover results removed, so none can reach the
		// activity afterwards.
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// 继续退出
		}
		removeMessages(AUTO_FOCUS);
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	/**
	 * 解码线程：预览帧（NV21，亮度在前 width*height 字节）-> PlanarYUVLuminanceSource -> MultiFormatReader。
	 */
	private static final class DecodeThread extends Thread {

		private final Handler captureHandler;
		private final MultiFormatReader reader = new MultiFormatReader();
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Handler captureHandler, Vector<BarcodeFormat> decodeFormats, String characterSet) {
			this.captureHandler = captureHandler;
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// 没指定格式时只认二维码：本应用扫的都是二维码
			if (decodeFormats == null || decodeFormats.isEmpty()) {
				hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			} else {
				// Formats that are given are passed through as they are, so the reader tries only
				// those.
				hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			}
			if (characterSet != null) {
				hints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				// The latch starts at 1, and run() counts it down after creating the handler;
				// callers on other threads wait here instead of seeing null.
				handlerReady.await();
			} catch (InterruptedException e) {
				// handler 在 run() 一开始就建好
			}
			return handler;
		}

		@Override
		public void run() {
			// The looper must be prepared on this thread before a Handler is built on it. QUIT
			// stops loop(), which lets run() return and join() finish.
			Looper.prepare();
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message message) {
					if (message.what == DECODE) {
						decode((byte[]) message.obj, message.arg1, message.arg2);
					} else if (message.what == QUIT) {
						Looper.myLooper().quit();
					}
				}
			};
			handlerReady.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			// The source covers the whole frame with no crop and no mirroring. For a 640x480 NV21
			// frame it reads the first 307200 bytes, which are the luminance plane.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			Result result = null;
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// 这一帧里没有可识别的码
			} finally {
				// Resetting runs after every attempt, whether it succeeds or fails.
				reader.reset();
			}
			if (result == null) {
				Message.obtain(captureHandler, DECODE_FAILED).sendToTarget();
				return;
			}
			Message message = Message.obtain(captureHandler, DECODE_SUCCEEDED, result);
			Bundle bundle = new Bundle();
			// The thumbnail is built only on success, from the same luminance source, and travels
			// in the message's Bundle.
			int[] pixels = source.renderThumbnail();
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		}
	}
}
