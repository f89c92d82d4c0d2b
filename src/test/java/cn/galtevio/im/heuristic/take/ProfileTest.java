/*
 * Robolectric tests cover the Me tab's profile flows: the KOL application form, sharing the app,
 * avatar changes and the personal info editors, each checked both on screen and in servers.store.
 * Camera and crop steps are simulated by deviceWritesPicture. It takes the next intent the
 * activity started for a result, writes a small PNG at that intent's EXTRA_OUTPUT location and
 * hands RESULT_OK back. When that location is a content URI, the MediaScanner provider registered
 * before each test maps it back to the file path it recorded. openMe, edit and pick move through
 * the Me tab, the editor screens and the region spinners.
 */
package cn.galtevio.im.heuristic.take;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cn.galtevio.im.heuristic.AppTest;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J38 apply to become a KOL, J39 share the app, J40 change my avatar, J41 edit my profile. */
public class ProfileTest extends AppTest {

	/** The device's storage is mounted, and its media store turns picture files into content URIs for the camera. */
	@Before
	public void deviceStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under the MediaStore authority routes the app's calls on that authority to
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	public static class MediaScanner extends ContentProvider {
		static final List<String> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// Adding and numbering under one lock keeps each URI's index matched to its path even
			// when calls overlap.
			synchronized (files) {
				files.add(path);
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Me -> 申请成为KOL: name, ID number and a photo of the ID card taken and cropped on the device. */
	@Test
	public void applyToBecomeAKol() throws Exception {
		String bob = createUser("Bob", "pw");
		Mainpager home = login(bob, "pw");
		// openMe taps the KOL row, and follow picks up the AddKActivity that tap started.
		AddKActivity apply = follow(openMe(home, R.id.re_applyK), AddKActivity.class);
		((EditText) view(apply, R.id.et_account_name)).setText("Bob Li");
		((EditText) view(apply, R.id.et_idCard_no)).setText("11010519491231002X");
		apply.findViewById(R.id.iv_idcardimg).performClick();
		// tv_content1 starts the camera capture. When that result comes back, the activity starts
		// the crop, so two pictures are written in that order.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.tv_content1).performClick();
		// Each call answers the most recent started-for-result intent, so the camera's result must
		// be delivered before the crop intent exists.
		deviceWritesPicture(apply); // camera
		deviceWritesPicture(apply); // crop
		apply.findViewById(R.id.btn_sent_applay).performClick();
		waitUntil(() -> "KOL申请已提交，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(apply.isFinishing());
		synchronized (servers.store) {
			JSONObject a = servers.store.kolApplications.get(bob);
			assertEquals("Bob Li", a.getString("accountName"));
			assertEquals("11010519491231002X", a.getString("idCardNo"));
			// The uploaded file is found by the last path segment of idcardIco. The upload carries
			// ishead 3 and the same ID number.
			JSONObject photo = servers.store.files.get(a.getString("idcardIco").replaceAll(".*/", ""));
			assertEquals("3", photo.getString("ishead"));
			assertEquals("11010519491231002X", photo.getString("idcardNo"));
		}
	}

	/** The form refuses missing fields, a malformed ID number and a missing photo. */
	@Test
	public void kolApplicationChecks() throws Exception {
		String bob = createUser("Bob", "pw");
		Mainpager home = login(bob, "pw");
		AddKActivity apply = follow(openMe(home, R.id.re_applyK), AddKActivity.class);
		// The cases are checked in order. An empty name fails first. A 16-character number is
		// refused as malformed. A 15-character number passes the number check and stops at the
		// missing photo.
		String[][] cases = { { "", "11010519491231002X", "身份信息不可为空" },
				{ "Bob Li", "1101051949123100", "身份证号码不正确" }, { "Bob Li", "110105194912310", "必须上传身份证照片" } };
		for (String[] c : cases) {
			((EditText) view(apply, R.id.et_account_name)).setText(c[0]);
			((EditText) view(apply, R.id.et_idCard_no)).setText(c[1]);
			apply.findViewById(R.id.btn_sent_applay).performClick();
			// Each case expects a different toast text from the case before it, so a stale toast
			// cannot end the wait.
			waitUntil(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(apply.isFinishing());
		// None of the refused attempts left an application in the store.
		assertFalse(servers.store.kolApplications.containsKey(bob));
	}

	/** Me -> 分享: the share sheet gets the app's title, text and download link. */
	@Test
	public void shareTheApp() throws Exception {
		Mainpager home = login(createUser("Bob", "pw"), "pw");
		openMe(home, R.id.re_share_app);
		// The share sheet's content is read from the latest toast, which carries the title, text,
		// download link and logo image.
		assertEquals("Would share: 智联信 - 金融领域即时聊天APP (http://app.example/download/index.html, image "
				+ "http://app.example/logo.png)", ShadowToast.getTextOfLatestToast());
	}

	/** 个人信息 -> 头像 -> 选择默认: the picked picture is uploaded (ishead 1) and becomes my avatar (2006). */
	@Test
	public void changeMyAvatarToADefaultPicture() throws Exception {
		String bob = createUser("Bob", "pw");
		Mainpager home = login(bob, "pw");
		MyUserInfoActivity info = follow(openMe(home, R.id.re_myinfo), MyUserInfoActivity.class);
		info.findViewById(R.id.re_myinfo_avatar).performClick();
		// tv_content3 opens the default-picture chooser, which the info page starts for a result.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.tv_content3).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(info).getNextStartedActivityForResult();
		// The chooser is started from the exact intent the info page recorded. Its result code and
		// intent are then handed back by hand through receiveResult.
		ChooseDefaultAvatarActivity chooser = start(ChooseDefaultAvatarActivity.class, choose.intent);
		chooser.findViewById(R.id.iv_female1).performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(info).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The wait ends once the 2006 update has written a non-empty httpico.
		waitUntil(() -> !servers.store.users.get(bob).getString("httpico").isEmpty());
		String url = servers.store.users.get(bob).getString("httpico");
		// The text after the last '/' is the store's key for the upload. Avatar uploads carry
		// ishead 1, where the ID photo carried 3.
		assertEquals("1", servers.store.files.get(url.replaceAll(".*/", "")).getString("ishead"));
		// The avatar view's tag holds the URL it shows, so a match means the screen loaded the new
		// picture.
		waitUntil(() -> url.equals(info.findViewById(R.id.iv_myinfo_avatar).getTag()));
	}

	/** An institution's header picture: camera, crop, upload; the fragment gets its results through the home screen. */
	@Test
	public void institutionTakesANewAvatarPhoto() throws Exception {
		String acme = InstitutionTest.institution("Acme Securities");
		Mainpager home = login(acme, "pw");
		// The institution's Me tab is recognised by re_department_desc. Its header image opens the
		// same camera, crop and default dialog.
		waitUntil(() -> home.findViewById(R.id.re_department_desc) != null);
		home.findViewById(R.id.tab_me).performClick();
		home.findViewById(R.id.iv_userImg).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.tv_content1).performClick();
		File photo = deviceWritesPicture(home); // camera
		deviceWritesPicture(home); // crop
		waitUntil(() -> !servers.store.users.get(acme).getString("httpico").isEmpty());
		String url = servers.store.users.get(acme).getString("httpico");
		assertEquals("1", servers.store.files.get(url.replaceAll(".*/", "")).getString("ishead"));
		waitUntil(() -> url.equals(home.findViewById(R.id.iv_userImg).getTag()));
		// The camera file is deleted once the upload is done.
		assertFalse(photo.exists());
	}

	/** 个人信息: nickname, account, sex, region and signature editors; the page and the Me tab show the new values. */
	@Test
	public void editMyProfileDetails() throws Exception {
		String bob = createUser("Bob", "pw");
		Mainpager home = login(bob, "pw");
		MyUserInfoActivity info = follow(openMe(home, R.id.re_myinfo), MyUserInfoActivity.class);
		// Editing starts only after the page shows the current nickname.
		waitUntil(() -> text(info, R.id.tv_myinfo_name).equals("Bob"));

		// edit takes the info page's next started intent, so each editor must finish before the
		// next row is tapped.
		UpdateNickActivity nick = edit(info, R.id.re_myinfo_name, UpdateNickActivity.class);
		((EditText) view(nick, R.id.et_update_nickName)).setText("Bobby");
		nick.findViewById(R.id.tv_save_nickName).performClick();
		waitUntil(nick::isFinishing);

		UpdateAccountActivity account = edit(info, R.id.re_myinfo_account, UpdateAccountActivity.class);
		((EditText) view(account, R.id.et_update_account)).setText("bob_li");
		account.findViewById(R.id.tv_save_account).performClick();
		waitUntil(account::isFinishing);

		UpdateSexActivity sex = edit(info, R.id.re_myinfo_sex, UpdateSexActivity.class);
		((RadioButton) view(sex, R.id.rb_sex_female)).setChecked(true);
		sex.findViewById(R.id.tv_save_sex).performClick();
		waitUntil(sex::isFinishing);
		assertEquals(6, shadowOf(sex).getResultCode());

		UpdateRegionActivity region = edit(info, R.id.re_myinfo_region, UpdateRegionActivity.class);
		// Each pick waits until its item is in the spinner's list, which also covers a list that
		// arrives after the choice above it.
		pick(view(region, R.id.s_province), "浙江省");
		pick(view(region, R.id.s_city), "杭州市");
		pick(view(region, R.id.s_area), "西湖区");
		region.findViewById(R.id.tv_save_region).performClick();
		waitUntil(region::isFinishing);

		UpdateAutographActivity sign = edit(info, R.id.re_myinfo_autograph, UpdateAutographActivity.class);
		((EditText) view(sign, R.id.et_update_autograph)).setText("Value investing");
		sign.findViewById(R.id.tv_save_autograph).performClick();
		waitUntil(sign::isFinishing);

		JSONObject p = servers.store.users.get(bob);
		// Choosing female stores sex as 2, and the page shows it as 女.
		assertEquals(Arrays.asList("Bobby", "bob_li", 2, "浙江省", "杭州市", "西湖区", "Value investing"),
				Arrays.asList(p.getString("nickname"), p.getString("account"), p.getIntValue("sex"), p.getString("province"),
						p.getString("city"), p.getString("area"), p.getString("autograph")));
		MyUserInfoActivity again = follow(openMe(home, R.id.re_myinfo), MyUserInfoActivity.class);
		waitUntil(() -> text(again, R.id.tv_myinfo_name).equals("Bobby"));
		assertEquals(Arrays.asList("bob_li", "女", "浙江省 杭州市 西湖区", "Value investing"), Arrays.asList(text(again,
				R.id.tv_myinfo_account), text(again, R.id.tv_myinfo_sex), text(again, R.id.tv_myinfo_region), text(again,
				R.id.tv_myinfo_autograph)));
		// Leaving and reopening the Me tab shows the new nickname, and the account with the 智联信号:
		// prefix.
		home.findViewById(R.id.tab_home).performClick();
		home.findViewById(R.id.tab_me).performClick();
		waitUntil(() -> text(home, R.id.tv_nickName).equals("Bobby") && text(home, R.id.tv_account).equals("智联信号:bob_li"));
	}

	/** An account id taken by someone else is refused with the server's reason, and the editor stays open. */
	@Test
	public void accountIdMustBeFree() throws Exception {
		String alice = createUser("Alice", "pw");
		// Alice holds the id before Bob asks for it, so Bob's save meets the server's refusal.
		servers.store.users.get(alice).put("account", "taken_id");
		String bob = createUser("Bob", "pw");
		MyUserInfoActivity info = follow(openMe(login(bob, "pw"), R.id.re_myinfo), MyUserInfoActivity.class);
		waitUntil(() -> !text(info, R.id.tv_myinfo_account).isEmpty());
		UpdateAccountActivity account = edit(info, R.id.re_myinfo_account, UpdateAccountActivity.class);
		((EditText) view(account, R.id.et_update_account)).setText("taken_id");
		account.findViewById(R.id.tv_save_account).performClick();
		waitUntil(() -> "该智联信号已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(account.isFinishing());
		// Bob keeps the account createUser gave him: "qishi" followed by his username.
		assertEquals("qishi" + bob, servers.store.users.get(bob).getString("account"));
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the Me tab and taps a row once the tab has loaded me. */
	static Mainpager openMe(Mainpager home, int row) throws Exception {
		// Both the tab and the row must be inflated first. The row is tapped only once it is shown
		// and has a click listener.
		waitUntil(() -> home.findViewById(R.id.tab_me) != null && home.findViewById(row) != null);
		home.findViewById(R.id.tab_me).performClick();
		waitUntil(() -> home.findViewById(row).isShown() && home.findViewById(row).hasOnClickListeners());
		home.findViewById(row).performClick();
		return home;
	}

	/**
	 * The id must name a TextView. Returns its current text.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Taps a row of the info page, then starts the editor from the intent the page recorded, since
	 * Robolectric does not launch it on its own.
	 */
	static <T extends Activity> T edit(MyUserInfoActivity info, int row, Class<T> editor) throws Exception {
		info.findViewById(row).performClick();
		return start(editor, shadowOf(info).getNextStartedActivityForResult().intent);
	}

	/**
	 * Selects an item of a region spinner once the server's list is in it and laid out: the spinner
	 * has reported its first row, which the activity swallows, before a person can pick. The
	 * two-argument setSelection reports the pick once, as the platform does; Robolectric's
	 * one-argument form also calls the listener itself.
	 */
	static void pick(Spinner s, String item) throws Exception {
		waitUntil(() -> {
			// Without a selected view, the spinner has not laid out its first row yet.
			if (s.getSelectedView() == null) {
				return false;
			}
			for (int i = 0; i < s.getCount(); i++) {
				if (item.equals(s.getItemAtPosition(i))) {
					s.setSelection(i, false);
					return true;
				}
			}
			return false;
		});
		// settle gives the pick's effects time to take hold before the next spinner is used.
		settle(300);
	}

	/** The camera or crop app the activity started writes a picture where it was told to, and returns OK. */
	static File deviceWritesPicture(Activity activity) throws Exception {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		Uri target = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A content URI is mapped back through the index in its last segment to the path
		// MediaScanner recorded. Any other URI gives its path directly.
		File out = new File("content".equals(target.getScheme())
				? MediaScanner.files.get(Integer.parseInt(target.getLastPathSegment())) : target.getPath());
		// The target directory may not exist yet.
		out.getParentFile().mkdirs();
		// A 64x48 solid blue PNG at quality 100 is written. Any decodable picture would do.
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (FileOutputStream os = new FileOutputStream(out)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The result carries no data intent, so the app must read the picture from the output
		// location it chose.
		shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
		return out;
	}
}
