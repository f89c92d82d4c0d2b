/*
 * Scans barcodes with the camera and acts on the decoded text. The preview surface and the
 * activity lifecycle decide when the camera opens. onResume opens it at once if the surface
 * survived a pause, or registers for surfaceCreated and opens it there. initCamera then creates a
 * CaptureActivityHandler, which drives decoding, and onPause stops that handler and closes the
 * driver. handleDecode beeps and vibrates, decrypts the text with DES_BASE64_Encoder and
 * ConfigParam.KEY, parses it as JSON, and dispatches on its "code" field to a friend, role or room
 * screen. Any other text is shown in a dialog.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.constant.CommonConstant;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.DES_BASE64_Encoder;
import cn.galtevio.im.heuristic.view.CameraManager;
import cn.galtevio.im.heuristic.view.CaptureActivityHandler;
import cn.galtevio.im.heuristic.view.InactivityTimer;
import cn.galtevio.im.heuristic.view.ViewfinderView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly,
 * shows feedback as the image processing is happening, and then overlays the
 * results when a scan is successful.
 * 
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Null while paused or when the camera failed to open; otherwise created once in initCamera
	 * and exposed through getHandler.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera now and waiting for the callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// Older Android versions required this surface type for camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Both are reset on every resume, so CaptureActivityHandler always receives null for
		// formats and character set.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Sound plays only in normal ringer mode; silent or vibrate mode turns off the beep but
		// not the vibration set below.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decoding handler is stopped before the driver closes, and it is cleared so the next
		// initCamera builds a fresh one.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// Releases the timer and the beep player; the camera itself was already closed in onPause.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// If opening fails with an IOException or a RuntimeException, a toast is shown and no
		// handler is created, so decoding never starts.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Toast.makeText(getApplicationContext(), "无法打开相机，请检查相机权限", Toast.LENGTH_LONG).show();
			return;
		} catch (RuntimeException e) {
			Toast.makeText(getApplicationContext(), "无法打开相机，请检查相机权限", Toast.LENGTH_LONG).show();
			return;
		}
		// Guards against a second handler when initCamera runs again while one already exists.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the first creation; onResume handles the case where the surface
		// already exists.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only clears the flag; releasing the camera is left to onPause.
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(final Result rawResult, final Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String resultString = rawResult.getText();

		// The scanned text is decrypted first; only text that decrypts and parses to JSON can
		// reach the app-specific branches.
		String decode = DES_BASE64_Encoder.Dedes_64Code(resultString, ConfigParam.KEY);

		JSONObject js = null;
		try {
			js = JSON.parseObject(decode);
		} catch (JSONException e) {
			// 不是本应用的二维码，按原文展示
		}

		// Stays -1 when parsing failed or "code" is absent, which forces the default branch, e.g.
		// a plain URL code opens the raw-text dialog.
		int code = -1;
		if (js != null && js.get("code") != null) {
			code = js.getIntValue("code");
		}
		switch (code) {
		case CommonConstant.QRCODE_TYPE_FRIEND:
			qrcodeAddFriend(js);
			break;
		// Code 2 opens the role relation screen; in every non-default branch js is non-null,
		// because code can only match after a successful parse.
		case 2:
			qrcodeAddrole(js);
			break;
		case CommonConstant.QRCODE_TYPE_ROOM:
			qrcodeAddRoom(js);// 二维码添加讨论组
			break;
		default:
			qrcodeDialog(rawResult, barcode);
			break;
		}
	}

	/**
	 * Builds the player only when a beep is wanted and none exists yet, so repeated resumes reuse
	 * it. It uses the music stream, so the volume keys control it. If preparing fails, mediaPlayer
	 * stays null and playback is skipped.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibration length in milliseconds for each successful scan.
	 */
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start begins from the start of the sound.
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Applied to both left and right channels in initBeepSound.
	 */
	private static final float BEEP_VOLUME = 0.10f;

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * 二维码添加好友
	 * 
	 * @param js
	 */
	public void qrcodeAddFriend(JSONObject js) {

		// A missing "time" field counts as a malformed code.
		if (js == null || js.get("time") == null) {
			Toast.makeText(getApplicationContext(), "此二维码信息错误，请重新生成", Toast.LENGTH_LONG).show();
			return;
		}
		long time = js.getLongValue("time");
		long rangetime = System.currentTimeMillis() - time;
		// Elapsed milliseconds are turned into minutes, e.g. 660000 ms gives 11 and is rejected,
		// while exactly 600000 ms gives 10 and still passes.
		if (((rangetime / 1000.0) / 60.0)  > 10) { // 10分钟

			Toast.makeText(getApplicationContext(), "此二维码已过时，请重新生成", Toast.LENGTH_LONG).show();
			return;
		}
		// Only the username is passed on; the next screen works from that.
		Intent intent = new Intent(CaptureActivity.this, UserInfoActivity.class);
		intent.putExtra("username", js.getString("username"));
		startActivity(intent);

	}

	/**
	 * 二维码添加角色
	 * 
	 * @param js
	 */
	public void qrcodeAddrole(JSONObject js) {

		// Same timestamp and ten-minute age rule as qrcodeAddFriend.
		if (js == null || js.get("time") == null) {
			Toast.makeText(getApplicationContext(), "此二维码信息错误，请重新生成", Toast.LENGTH_LONG).show();
			return;
		}
		long time = js.getLongValue("time");
		long rangetime = System.currentTimeMillis() - time;
		if (((rangetime / 1000.0) / 60.0) > 10) { // 10分钟

			Toast.makeText(getApplicationContext(), "此二维码已过时，请重新生成", Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(CaptureActivity.this, RoleRelationActivity.class);
		// The code's "username" field becomes the role name, and a missing or empty avatar is
		// passed as an empty string rather than omitted.
		intent.putExtra("rolename", js.getString("username"));
		intent.putExtra("roleid", js.getString("roleid"));
		if (StringUtils.isNotEmpty(js.getString("avatar"))) {
			intent.putExtra("avatar", js.getString("avatar"));
		} else {
			intent.putExtra("avatar", "");
		}
		intent.putExtra("introduce", js.getString("introduce"));
		startActivity(intent);

	}
	
	
	/**
	 * 二维码添加讨论组
	 * @param js
	 */
	public void qrcodeAddRoom(JSONObject js) {

		// No age check applies to room codes; isQrCode tells the next screen how it was opened.
		Intent intent = new Intent(CaptureActivity.this, RoomPageActivity.class);
		intent.putExtra("roomName",js.getString("roomName"));
		intent.putExtra("isQrCode", true);
		startActivity(intent);
	}

	/**
	 * 二维码展现数据
	 * 
	 * @param rawResult
	 * @param barcode
	 */
	public void qrcodeDialog(final Result rawResult, final Bitmap barcode) {
		// Both buttons simply close the scanner, so the button choice does not change the outcome.
		AlertDialog.Builder builder = new AlertDialog.Builder(CaptureActivity.this);
		if (barcode == null) {
			builder.setIcon(null);
		} else {
			builder.setIcon(new BitmapDrawable(barcode));
		}

		builder.setTitle("扫描结果");

		builder.setMessage(rawResult.getText());
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				CaptureActivity.this.finish();
			}
		});

		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				CaptureActivity.this.finish();
			}
		});
		builder.create().show();

	}

}
