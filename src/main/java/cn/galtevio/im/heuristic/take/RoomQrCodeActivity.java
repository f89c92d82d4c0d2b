/*
 * Shows a scannable QR code for the chat room passed in the launching intent as the serializable
 * extra "room", with the room's natural name above it. onCreate sizes a square image to the screen
 * width. It then builds a small JSON payload, runs it through DES_BASE64_Encoder.Endes_64Code with
 * ConfigParam.KEY, and hands the result to createQRImage, which draws it into the ImageView.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.constant.CommonConstant;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.DES_BASE64_Encoder;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class RoomQrCodeActivity extends Activity {

	/**
	 * Defaults used only when the display width is not positive; both the bitmap and the pixel
	 * buffer are sized from these, so they must be final before createQRImage runs.
	 */
	private int QR_WIDTH = 1000, QR_HEIGHT = 1000;
	private OfMucRoom room;

	private TextView qr_room_naturalName;
	private ImageView qr_room_image;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_room_qrcode);
		room = (OfMucRoom) getIntent().getSerializableExtra("room");
		// A missing room or natural name only shows a toast through the handler; the activity
		// stays open with no image.
		if(room == null || room.getNaturalname() == null) {
			handler.sendEmptyMessage(-1);
			return;
		}
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		if(dm.widthPixels > 0) {
			// Keeps a 20 px margin on each side, e.g. a 1080 px wide screen gives a 1040 x 1040
			// code.
			QR_WIDTH = dm.widthPixels - 20*2;
			QR_HEIGHT = QR_WIDTH;
		}
		// 初始化UI
		qr_room_naturalName = (TextView) findViewById(R.id.qr_room_naturalName);
		qr_room_naturalName.setText(room.getNaturalname() + "");
		qr_room_image = (ImageView) findViewById(R.id.qr_room_image);
		// The view gets the same size as the bitmap, so the code is shown at one view pixel per
		// bitmap pixel, centred under the name.
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(QR_WIDTH, QR_HEIGHT);
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lParams.addRule(RelativeLayout.BELOW, R.id.qr_room_naturalName);
		qr_room_image.setLayoutParams(lParams);

		// The payload carries the room's name from getName, not the natural name shown on screen,
		// plus the room type code.
		JSONObject json = new JSONObject();
		json.put("roomName", room.getName());
		json.put("code", CommonConstant.QRCODE_TYPE_ROOM);
		createQRImage(DES_BASE64_Encoder.Endes_64Code(
				json.toString(), ConfigParam.KEY));
	}

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), "获取群二维码失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
		
	};

	public void back(View v) {
		finish();
	}

	/**
	 * An empty string draws nothing. A WriterException is only logged, so the image view stays
	 * blank.
	 */
	public void createQRImage(String url) {
		try {
			// 内容为空时不生成
			if (StringUtils.isEmpty(url)) {
				return;
			}
			Hashtable<EncodeHintType, String> hst = null;
			hst = new Hashtable<EncodeHintType, String>();
			// UTF-8 lets non-ASCII text be encoded.
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
			// Row-major buffer where row i is y and column j is x. With width 1040, the pixel at
			// x=3, y=2 is index 2*1040+3 = 2083. Set modules become opaque black and all other
			// pixels opaque white.
			int[] rawData = new int[QR_WIDTH * QR_HEIGHT];
			for (int i = 0; i < QR_HEIGHT; i++) {
				for (int j = 0; j < QR_WIDTH; j++) {
					if (matrix.get(j, i))
						rawData[i * QR_WIDTH + j] = 0xff000000;
					else
						rawData[i * QR_WIDTH + j] = 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(rawData, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			qr_room_image.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
