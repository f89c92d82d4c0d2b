/*
 * Robolectric tests of the QR card screen and the scanner, round-tripping through zxing. Cards the
 * app shows are decoded from their ImageView bitmaps. Codes to scan are drawn into an NV21 preview
 * frame and delivered through the shadow camera's preview callback. Cards are JSON encrypted by
 * DES_BASE64_Encoder under ConfigParam.KEY and carry a username, a code and a time in
 * milliseconds. The tests cover a personal card, a stale one, a group card, plain text and a role
 * code. openScanner must run before showToCamera, which reads the camera held by CameraManager.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galtevio.im.heuristic.AppTest;
import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.DES_BASE64_Encoder;
import cn.galtevio.im.heuristic.view.CameraManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J34 my QR card, J35 scanning a QR code. */
public class QrCardTest extends AppTest {

	/** Me tab -> 我的二维码: the card carries my DES-encrypted username, code 4000 and a fresh time. */
	@Test
	public void myQrCardShowsMyEncryptedCard() throws Exception {
		String phone = createUser("Alice", "pw");
		synchronized (servers.store) {
			servers.store.users.get(phone).put("province", "北京市");
			servers.store.users.get(phone).put("city", "北京市");
		}
		Mainpager home = login(phone, "pw");
		final QrCodeActivity qr = follow(ProfileTest.openMe(home, R.id.re_QRCode), QrCodeActivity.class);
		waitUntil(() -> ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Alice", ((TextView) view(qr, R.id.qr_nickName)).getText().toString());
		// Province and city are joined by two spaces.
		assertEquals("北京市  北京市", ((TextView) view(qr, R.id.qr_area)).getText().toString());
		String text = qrText((ImageView) qr.findViewById(R.id.qr_image));
		// The decoded text is Base64 ciphertext. Decrypting it with the app's key gives the card's
		// JSON.
		JSONObject card = JSON.parseObject(DES_BASE64_Encoder.Dedes_64Code(text, ConfigParam.KEY));
		assertEquals(phone, card.getString("username"));
		assertEquals(4000, card.getIntValue("code"));
		// The card's time must be within 60000 ms of now, so it was made when the screen opened.
		assertTrue(System.currentTimeMillis() - card.getLongValue("time") < 60000);
	}

	/** Contacts "+" -> 扫一扫: the camera frame holds a friend's card, the app opens that user's profile. */
	@Test
	public void scanningAFriendsCardOpensTheirProfile() throws Exception {
		String alice = createUser("Alice", "pw");
		String bob = createUser("Bob", "pw");
		CaptureActivity scan = openScanner(login(bob, "pw"));
		// A fresh card with code 4000 is a personal card and opens that user's profile.
		showToCamera(scan, card(alice, 4000, System.currentTimeMillis()));
		final UserInfoActivity profile = follow(scan, UserInfoActivity.class);
		assertEquals(alice, profile.getIntent().getStringExtra("username"));
		waitUntil(() -> texts(profile.getWindow().getDecorView()).contains("Alice"));
		// it beeped
		Field beep = CaptureActivity.class.getDeclaredField("mediaPlayer");
		beep.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) beep.get(scan)).getState());
	}

	/** A stale card is refused, a group code opens the group page, any other code is shown as text. */
	@Test
	public void scannerTellsCardsApart() throws Exception {
		String alice = createUser("Alice", "pw");
		Mainpager home = login(createUser("Bob", "pw"), "pw");
		CaptureActivity scan = openScanner(home);
		// A card stamped 11 minutes ago is refused as stale, and no activity starts.
		showToCamera(scan, card(alice, 4000, System.currentTimeMillis() - 11 * 60 * 1000));
		waitUntil(() -> "此二维码已过时，请重新生成".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(scan).getNextStartedActivity());

		scan = openScanner(home);
		// the group's QR card, as its group page shows it
		OfMucRoom room = new OfMucRoom();
		// The room's name is what the group page gets as roomName. The card is read from
		// RoomQrCodeActivity's own image, so the code follows the app's own format.
		room.setName(alice + "_20240101120000");
		room.setNaturalname("Value club");
		Bundle extras = new Bundle();
		extras.putSerializable("room", room);
		RoomQrCodeActivity roomCard = start(RoomQrCodeActivity.class, new Intent().putExtras(extras));
		showToCamera(scan, qrText((ImageView) roomCard.findViewById(R.id.qr_room_image)));
		// The group page may start after a delay, so the next started intent is polled for.
		Intent page = waitForStart(scan);
		assertEquals(RoomPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(alice + "_20240101120000", page.getStringExtra("roomName"));
		assertTrue(page.getBooleanExtra("isQrCode", false));

		scan = openScanner(home);
		// Text that is not an encrypted card is shown as the message of a dialog.
		showToCamera(scan, "http://example.com/hello");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("http://example.com/hello"));
	}

	/** A role code (made by the institution's web page) links me to the institution. */
	@Test
	public void scanningARoleCodeLinksMeToTheInstitution() throws Exception {
		String me = createUser("Bob", "pw");
		String org = newPhone();
		CaptureActivity scan = openScanner(login(me, "pw"));
		// A role code has code 2 and names the institution's account in roleid, with its display
		// name under username.
		JSONObject role = new JSONObject();
		role.put("code", 2);
		role.put("username", "Acme Securities");
		role.put("roleid", org);
		role.put("introduce", "Brokerage");
		role.put("time", System.currentTimeMillis());
		showToCamera(scan, DES_BASE64_Encoder.Endes_64Code(role.toString(), ConfigParam.KEY));
		RoleRelationActivity link = follow(scan, RoleRelationActivity.class);
		assertTrue(texts(link.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Acme Securities", "Brokerage")));
		link.findViewById(R.id.btn_sendmsg).performClick();
		// Confirming makes Bob a manager of the institution account and marks that account with
		// isDepartment 1.
		waitUntil(() -> "关联成功，重新登录可以选择机构角色".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (servers.store) {
			assertTrue(servers.store.orgManagers.get(org).contains(me));
			assertEquals(1, servers.store.users.get(org).getIntValue("isDepartment"));
		}
		// 1006 found no chat account for the role: the app registered it, and it logs in
		ContactsTest.peer(org, servers.store.passwords.get(org)).disconnect();
	}

	// ---------------------------------------------------------------- helpers

	static String qrText(ImageView image) throws Exception {
		// Reads every pixel of the image's bitmap and decodes it with zxing. decode throws
		// NotFoundException when no code is found.
		Bitmap bm = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
	}

	static CaptureActivity openScanner(Mainpager home) throws Exception {
		waitUntil(() -> home.findViewById(R.id.iv_menu) != null);
		home.findViewById(R.id.tab_contact).performClick();
		home.findViewById(R.id.iv_menu).performClick();
		// The scan entry sits in the popup of the contacts tab's menu, reached as the
		// application's latest PopupWindow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.re_pop_scan).performClick();
		// the device's media player knows the beep sound (150 ms)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		CaptureActivity scan = follow(home, CaptureActivity.class);
		// Robolectric does not create the SurfaceView's surface: tell the activity it exists
		scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
		return scan;
	}

	static Intent waitForStart(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found.
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	static String card(String username, int code, long time) {
		JSONObject js = new JSONObject();
		js.put("username", username);
		js.put("code", code);
		js.put("time", time);
		// Produces a card the same way myQrCardShowsMyEncryptedCard decrypts the app's own:
		// encrypted JSON under the app's key.
		return DES_BASE64_Encoder.Endes_64Code(js.toString(), ConfigParam.KEY);
	}

	/** Puts a QR code of the text into the camera's next preview frame (NV21, 640x480 by default). */
	static void showToCamera(CaptureActivity scan, String text) throws Exception {
		// The shadow camera comes from CameraManager's private camera field.
		Field f = CameraManager.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(CameraManager.get());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is width*height luminance bytes followed by width*height/2 chroma bytes.
		// At 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Luminance 255 with neutral chroma 128 gives a blank white frame.
		java.util.Arrays.fill(nv21, (byte) 255);
		java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		// The code fills a square 40 pixels smaller than the shorter side and is centred. At
		// 640x480 the side is 440, with margins left=(640-440)/2=100 and top=(480-440)/2=20.
		int side = Math.min(size.width, size.height) - 40;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int left = (size.width - side) / 2, top = (size.height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Dark modules become black luminance pixels, and chroma stays neutral.
				if (m.get(x, y)) nv21[(top + y) * size.width + left + x] = 0;
			}
		}
		// The frame goes to the preview callback the activity registered on the camera.
		shadowOf(camera).invokePreviewCallback(nv21);
	}
}
