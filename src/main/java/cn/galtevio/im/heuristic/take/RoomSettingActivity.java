/*
 * Shows a chat room's settings screen: the editable room name and subject, three switches for room
 * options, and an entry row to the admin screen that only the owner sees. The room arrives as an
 * intent extra, and every server or chat call runs on its own background thread. Each thread
 * reports back through the shared handler, which runs on the main thread. Message 2 applies the
 * loaded switch states, -1 shows the reason as a toast, and 1 closes the screen. Leaving the
 * screen through settingRoom saves the name and subject only when one of them has changed.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.galtevio.im.heuristic.bean.OfMucRoom;
import cn.galtevio.im.heuristic.bean.RoomSettingToggle;
import cn.galtevio.im.heuristic.jaxmpp.ChatFactory;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.RoomSettingPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomSettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to the most recently created instance in onCreate and cleared when that instance is destroyed.
	 */
	public static RoomSettingActivity instance = null;

	private EditText et_room_name;
	private EditText et_room_subject;
	private ToggleButton tb_setting_join_checked;
	private ToggleButton tb_setting_no_talk;
	private ToggleButton tb_noAdmin_addMember;
	private OfMucRoom room;
	/**
	 * Comes from the "isOwner" extra and is read only by initView, which runs after it is set in
	 * onCreate.
	 */
	private boolean isOwner;
	private RoomSettingToggle roomSetting;
	/**
	 * Set in onClick to "1" or "0" from the switch's new checked state and passed to the server
	 * with flagType.
	 */
	private String roomToggleFlag;
	private String flagType;
	private RelativeLayout rl_setting_admin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_room_setting);
		room = (OfMucRoom) getIntent().getSerializableExtra("room");
		// The fallback is the field's current value, false at this point, so a missing extra hides
		// the admin row.
		isOwner = getIntent().getBooleanExtra("isOwner", isOwner);
		rl_setting_admin = (RelativeLayout) findViewById(R.id.rl_setting_admin);
		// initView needs rl_setting_admin to be assigned already, because it sets that row's
		// visibility.
		initView();
		// Toggle states load on a background thread, so the buttons show their layout defaults
		// until message 2 arrives. Without a room, loadData reports it instead.
		if (room != null) {
			initRoomToggle(room.getName() + "");
		}
		// The handler is a field initializer, so it already exists here even though it is declared
		// further down.
		loadData();
	}

	private void loadData() {
		if (room == null) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("reason", "群数据获取失败");
			msg.what = -1;
			msg.setData(data);
			handler.sendMessage(msg);
			return;
		}
		et_room_name.setText("" + room.getNaturalname());
		et_room_subject.setText("" + room.getSubject());
		// The listener is set only when room is non-null, so without room data the admin row does
		// nothing when tapped.
		rl_setting_admin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RoomSettingActivity.this,
						RoomSettingAdminActivity.class);
				Bundle data = new Bundle();
				data.putSerializable("room", room);
				intent.putExtras(data);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		et_room_name = (EditText) findViewById(R.id.et_room_name);
		et_room_subject = (EditText) findViewById(R.id.et_room_subject);
		if (isOwner) {
			rl_setting_admin.setVisibility(View.VISIBLE);
		} else {
			rl_setting_admin.setVisibility(View.GONE);
		}

		tb_setting_join_checked = (ToggleButton) findViewById(R.id.tb_setting_join_checked);
		tb_setting_no_talk = (ToggleButton) findViewById(R.id.tb_setting_no_talk);
		tb_noAdmin_addMember = (ToggleButton) findViewById(R.id.tb_noAdmin_addMember);
		tb_setting_join_checked.setOnClickListener(this);
		tb_setting_no_talk.setOnClickListener(this);
		tb_noAdmin_addMember.setOnClickListener(this);

	}

	private void settingRoom() {
		if (room != null) {
			String newNaturalRoomName = et_room_name.getText().toString()
					.trim();
			String newRoomSubject = et_room_subject.getText().toString().trim();
			// A change counts only when the trimmed text is non-empty and differs from the stored
			// value. For example, clearing the subject and leaving the name unchanged sends no
			// request and just finishes.
			if ((StringUtils.isNotEmpty(newNaturalRoomName) && !newNaturalRoomName
					.equals(room.getNaturalname()))
					|| (StringUtils.isNotEmpty(newRoomSubject) && !newRoomSubject
							.equals(room.getSubject()))) {
				// Both values are sent even when only one changed, and the screen closes later
				// through message 1 only if the server returns 1.
				changeRoomNaturalNameAndSubject(newNaturalRoomName,
						newRoomSubject);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		settingRoom();
		// settingRoom runs first, so a request may already be on its way while the default back
		// handling closes the screen.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Clears the static only when it still points at this instance, so a newer screen's
		// reference is not wiped.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void back(View view) {
		settingRoom();
	}

	@SuppressWarnings("all")
	private void changeRoomNaturalNameAndSubject(
			final String newNaturalRoomName, final String newRoomSubject) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				json.put("transcode", Integer.valueOf(1208));
				json.put("roomName", room.getName());
				json.put("newNaturalRoomName", newNaturalRoomName);
				json.put("newRoomSubject", newRoomSubject);
				// Sends transcode 1208 and uses the returned JSON, whose "result" field must be 1
				// for success.
				json = RetrofitTools.dataTrans(json.toJSONString());
				Message msg = handler.obtainMessage();
				if (json.getInteger("result").intValue() == 1) {
					// The chat notice goes out only when the subject itself changed, using the
					// "!<ROOM!NEW!NOTICE#" prefix ahead of the new text. A send failure is only
					// printed and does not block saving.
					if (!newRoomSubject.equals(room.getSubject())) {
						// 群公告有修改
						try {
							MultiUserChat chat = ChatFactory
									.getMultiUserChat(room.getName());
							chat.sendMessage("!<ROOM!NEW!NOTICE#" + "群公告更新："
									+ newRoomSubject);
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
					handler.sendEmptyMessage(1);
					// The new name is stored under "newRoomName" after message 1 has been posted,
					// and the subject is not stored here.
					SystemInit.getService().writeShare("newRoomName",
							newNaturalRoomName);

				} else {
					Bundle data = new Bundle();
					data.putString("reason", "修改群信息失败");
					msg.what = -1;
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	private void initRoomToggle(final String roomname) {
		new Thread() {
			public void run() {
				try {
					// roomSetting is written on this thread and read by the handler once message 2
					// arrives.
					roomSetting = RoomSettingPage
							.getRoomSettingStatus(roomname);
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (Exception e) {

					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					msg.what = -1;
					// On failure the toast shows the exception's own message as the reason.
					data.putString("reason", e.getMessage());
					msg.setData(data);
					handler.sendMessage(msg);
				}

			}
		}.start();
	}

	private void changeToggleStatus(final String roomname, final String flag,
			final String flagType) {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				json.put("transcode", Integer.valueOf(1213));
				json.put("roomname", roomname);
				json.put("flag", flag);
				json.put("flagType", flagType);
				// Sends transcode 1213 with the room name, the "1"/"0" flag and the switch's
				// flagType code.
				json = RetrofitTools.dataTrans(json.toJSONString());
				if (json.get("result") != null
						&& json.getInteger("result").intValue() == 1) {
					// Copies the server's values into roomSetting, made here if the initial load
					// has not finished or failed. Message 0 has no handler case, so the buttons
					// keep the state the user clicked.
					RoomSettingToggle tmpRoomSetting = JSON.toJavaObject(
							json.getJSONObject("data"),
							RoomSettingToggle.class);
					if (roomSetting == null) {
						roomSetting = new RoomSettingToggle();
					}
					roomSetting.setGhgaShareCard(tmpRoomSetting
							.getGhgaShareCard());
					roomSetting.setJoinChecked(tmpRoomSetting
							.getJoinChecked());
					roomSetting.setNogaAddMember(tmpRoomSetting
							.getNogaAddMember());
					roomSetting.setNomemberSeeShared(tmpRoomSetting
							.getNomemberSeeShared());
					roomSetting.setNoTalk(tmpRoomSetting
							.getNoTalk());
					handler.sendEmptyMessage(0);

				} else {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					msg.what = -1;
					// The server's "reason" is appended to the failure text.
					data.putString("reason", "操作失败" + json.getString("reason"));
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage can touch views even
	 * when background threads post to it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String reason = data.getString("reason");
			switch (msg.what) {
			case 2:
				// A stored value of 1 means checked, and any other value leaves the switch off.
				tb_setting_join_checked.setChecked(roomSetting.getJoinChecked()
						.shortValue() == 1 ? true : false);
				tb_setting_no_talk.setChecked(roomSetting.getNoTalk()
						.shortValue() == 1 ? true : false);
				tb_noAdmin_addMember.setChecked(roomSetting.getNogaAddMember()
						.shortValue() == 1 ? true : false);
				
				break;
			case -1:
				Toast.makeText(getApplicationContext(), reason,
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				finish();
				break;
			}
		}

	};

	
	@Override
	public void onClick(View view) {
		// Without room data a click changes only the switch's look, and nothing is sent.
		if (room == null) {
			return;
		}
		ToggleButton toggleButton = (ToggleButton) view;
		// ToggleButton flips its state before this listener runs, so isChecked already reports the
		// state the user chose.
		if (toggleButton.isChecked()) {
			roomToggleFlag = "1";
		} else {
			roomToggleFlag = "0";
		}
		switch (view.getId()) {
		case R.id.tb_setting_join_checked:
			flagType = "5";
			break;
		case R.id.tb_setting_no_talk:
			try {
				// 向群内发送禁言开关通知
				String msg = null;
				// The mute notice goes to the room before the server call and is sent whatever
				// that call returns. The prefix depends on the new state.
				if (toggleButton.isChecked()) {

					msg = "!<ROOM!NO!TALK#" + "开启禁言";
				} else {
					msg = "!<ROOM!TALK#" + "关闭禁言";
				}
				MultiUserChat chat = ChatFactory.getMultiUserChat(room
						.getName());
				chat.sendMessage(msg);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each switch maps to a fixed flagType code: join check "5", mute "3", and "1" for
			// adding members.
			flagType = "3";
			break;
		case R.id.tb_noAdmin_addMember:
			flagType = "1";
			break;
		}
		changeToggleStatus(room.getName(), roomToggleFlag, flagType);
	}

}
