/*
 * Shows the current user's profile card and a QR code built from it. A background thread in
 * initView loads the profile through UserPage and copies the nickname, avatar URL, province and
 * city into fields, using "" when a value is missing. It then posts message 1, or -1 if no profile
 * is found. On message 1 the main-thread handler fills the labels and builds a JSON payload. The
 * payload is encoded with DES_BASE64_Encoder and ConfigParam.KEY, drawn as a black-and-white
 * bitmap sized to the screen width, and shown with the avatar. The fields are written before the
 * message is sent, so the handler reads completed values.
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

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.constant.CommonConstant;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.DES_BASE64_Encoder;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class QrCodeActivity extends Activity {
	private ImageView qr_image;
	private ImageView qr_avatar;
	private TextView qr_nickName;
	private TextView qr_area;
	
	private String username;
	private String nickname;
	private String imgUrl;
	private String province;
	private String city;
	
	private AvatarLoader avatarLoader;
	/**
	 * These 1000-pixel defaults apply only when the display reports a width of zero or less.
	 */
	private int QR_WIDTH = 1000;
	private int QR_HEIGHT = 1000;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				qr_area.setText(province + "  " + city);
				qr_nickName.setText(nickname);
				JSONObject infoJson = new JSONObject();
				infoJson.put("username", username);
				infoJson.put("code", CommonConstant.QRCODE_TYPE_FRIEND);
				infoJson.put("avatar", imgUrl);
				infoJson.put("nickname", nickname);
				// The millisecond timestamp makes the encoded content different each time the
				// screen builds the code.
				infoJson.put("time", new Date().getTime());
				String QRContent = infoJson.toString();
				// The image carries the encoded form, not the raw JSON.
				QRContent = DES_BASE64_Encoder.Endes_64Code(QRContent, ConfigParam.KEY);
				createQRImage(QRContent);
				showUserAvatar(qr_avatar, imgUrl);
			}
			if (msg.what == -1) {
				Toast.makeText(getApplicationContext(), "网络不可用", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		if(dm.widthPixels>0){
			// Example: a 1080-pixel-wide screen gives a 1040 by 1040 code. Using the width for
			// both sides keeps the image square, and the layout params below give the ImageView
			// the same size as the bitmap.
			QR_WIDTH = dm.widthPixels - 40;
			QR_HEIGHT = dm.widthPixels - 40;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		avatarLoader = new AvatarLoader(this);
		qr_area = (TextView) findViewById(R.id.qr_area);
		qr_image = (ImageView) findViewById(R.id.qr_image);
		qr_avatar = (ImageView) findViewById(R.id.qr_avatar);
		qr_nickName = (TextView) findViewById(R.id.qr_nickName);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				QR_WIDTH, QR_HEIGHT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.BELOW, R.id.qr_room_naturalName);
		qr_image.setLayoutParams(layoutParam);
		initView();
	}

	/**
	 * 点击back返回键
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 初始化数据
	 */
	private void initView() {
		new Thread() {
			@Override
			public void run() {
				username = SystemInit.getCurrentUsername();
				UserInfoBean userInfo = UserPage.getUserInfoByUsername(username);
				// Without a profile nothing is drawn; only the network toast appears.
				if (userInfo == null) {
					handler.sendEmptyMessage(-1);
					return;
				}
				
				// Null or empty values become "", so the labels and JSON never contain the text
				// "null".
				if (StringUtils.isNotEmpty(userInfo.getNickname())) {
					nickname = userInfo.getNickname();
				} else {
					nickname = "";
				}
				if (StringUtils.isNotEmpty(userInfo.getHttpico())) {
					imgUrl = userInfo.getHttpico();
				} else {
					imgUrl = "";
				}
				if (StringUtils.isNotEmpty(userInfo.getProvince())) {
					province = userInfo.getProvince();
				} else {
					province = "";
				}
				
				if (StringUtils.isNotEmpty(userInfo.getCity())) {
					city = userInfo.getCity();
				} else {
					city = "";
				}
				
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void showUserAvatar(final ImageView iamge_Avator, final String url_Avator) {
		// The tag records the URL this view currently wants. The callback compares it by reference
		// with the same String object, so a download that finishes for an earlier URL is not
		// shown.
		iamge_Avator.setTag(url_Avator);
		if (url_Avator != null && !url_Avator.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamge_Avator, url_Avator, new AvatarLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					if (imageView.getTag() == url_Avator) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A bitmap returned directly is shown at once; otherwise the view keeps its current
			// image until the callback fires.
			if (bitmap != null) {
				iamge_Avator.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * 生成二维码结果
	 */
	public void createQRImage(String text) {
		try {
			if (StringUtils.isEmpty(text)) {
				return;
			}
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// The UTF-8 hint controls how the writer turns the text into bytes before encoding it.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE,
					QR_WIDTH, QR_HEIGHT, hints);
			// Pixels are stored row by row at index y * QR_WIDTH + x. With a width of 1040, point
			// (3, 2) sits at index 2083. Set modules become opaque black and the rest opaque
			// white.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			// The stride equals QR_WIDTH because the rows are packed with no padding.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			qr_image.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// An encoding failure is only printed, and the image view stays empty.
			e.printStackTrace();
		}
	}
}
