/*
 * Drives the login screen: it fills the account and password from SystemInit, then either shows
 * the plain edit panel at once or, when both are saved, loads the saved accounts on a worker
 * thread and shows a role panel with a dropdown of the other accounts. Every later panel switch
 * goes through the handler on the UI thread: message 1 shows the role panel, 2 the edit panel, and
 * -1 shows a failure reason and falls back to the edit panel. initButton must be re-run after each
 * switch, because it attaches the role-panel listeners only while isChooseUser is true. Picking a
 * dropdown entry swaps it with currentUser, refills both fields and rebuilds the popup.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.SpinerAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.service.LoginService;
import cn.galtevio.im.heuristic.window.RoleUserSpinerPopWindow;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 登录界面
 */
public class LoginActivity extends Activity {

	/**账号输入框*/
	private EditText et_usertel;
	/**密码输入框*/
	private EditText et_password;
	/**登录按钮*/
	private Button btn_login;
	/**注册按钮*/
	private TextView tv_register;
	/**找回密码按钮*/
	private TextView tv_forgetPwd;
	/**切换登录按钮*/
	private TextView tv_reLogin;
	/**选择角色用户弹窗*/
	private RoleUserSpinerPopWindow ruWindow;
	/**登录编辑面板 (无角色名称)*/
	private LinearLayout ll_login_edit_panel;
	/**选择角色的面板 */
	private RelativeLayout rl_role_choose;
	/**选择角色*/
	private RelativeLayout rl_role_checkbox;
	/**角色头像*/
	private ImageView iv_role_user_avatar;
	/**角色姓名*/
	private TextView tv_role_user_nickname;
	/**历史角色用户列表*/
	private List<UserInfoBean> userList;
	/**当前用户账号*/
	private UserInfoBean currentUser;

	/**头像加载器*/
	private AvatarLoader avatarLoader;
	
	/**
	 * Passed to every popup that initSpiner builds. It is assigned after getHistoryUsers starts,
	 * which works because message 1 can only be handled on the UI thread once onCreate has
	 * returned.
	 */
	protected AdapterView.OnItemClickListener roleItemListener;
	
	/**
	 * True while the role panel is shown; initButton reads it to decide whether to attach the
	 * dropdown and switch-account listeners.
	 */
	private boolean isChooseUser = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		avatarLoader = new AvatarLoader(this);
		
		// 如果是在别的手机登录的
		String otherPhoneLogin = getIntent().getStringExtra("otherPhoneLogin");
		// Only the exact string "1" triggers the notice; a missing extra is null, and equals() on
		// the literal simply returns false.
		if ("1".equals(otherPhoneLogin)) {
			Toast.makeText(this, "帐号已在另一个设备登录", Toast.LENGTH_LONG).show();
		} 
		
		et_usertel = (EditText) findViewById(R.id.et_usertel);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_forgetPwd = (TextView) findViewById(R.id.tv_forgetPwd);
		tv_reLogin = (TextView) findViewById(R.id.tv_relogin);
		ll_login_edit_panel = (LinearLayout) findViewById(R.id.ll_login_edit_panel);
		rl_role_choose = (RelativeLayout) findViewById(R.id.rl_role_choose);
		rl_role_checkbox = (RelativeLayout) findViewById(R.id.rl_role_checkbox);
		iv_role_user_avatar = (ImageView) findViewById(R.id.iv_role_user_avatar);
		tv_role_user_nickname = (TextView) findViewById(R.id.tv_role_user_nickname);

		// 获取当前用户账号密码
		String username = SystemInit.getCurrentUsername();
		String password = SystemInit.getCurrentPassword();
		// 如果有账号,自动填充账号
		et_usertel.setText(username == null ? "" : username);
		// 如果有密码,自动填充密码
		et_password.setText(password == null ? "" : password);
		// The watchers are added after the fields are filled, so these setText calls do not update
		// the button; the first update comes from the changeLoginButton call inside initButton.
		et_usertel.addTextChangedListener(new TextChange());
		et_password.addTextChangedListener(new TextChange());
		
		// With both a saved account and password, the role panel appears later through message 1;
		// otherwise the edit panel is set up now.
		if(StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)){
			getHistoryUsers();
		}else{
			ll_login_edit_panel.setVisibility(View.VISIBLE);
			rl_role_choose.setVisibility(View.GONE);
			initButton();
		}
		
		roleItemListener=new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Swaps the picked entry with currentUser, e.g. list [A,B] with current C,
				// position 1: add gives [A,B,C], current becomes B, remove leaves [A,C]. The
				// position is read after the add, which appends at the end, so earlier indexes
				// still match the adapter.
				userList.add(currentUser);
				currentUser = userList.get(position);
				userList.remove(currentUser);
				et_usertel.setText(currentUser.getUsername());
				et_password.setText(currentUser.getPassword());
				ruWindow.dismiss();
				// The popup is rebuilt so its adapter is built from the changed list.
				initSpiner();
			}
		};
		
		
		tv_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(LoginActivity.this,
						RegisterActivity.class));
			}
		});
		tv_forgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this,
						ForgetPasswdActivity.class));
			}
		});
		
	}
	
	/**
	  * 初始化按钮事件
	 */
	protected void initButton() {
		// The dropdown and switch-account listeners are only attached in role mode.
		if(isChooseUser){
			rl_role_checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//显示窗口
					ruWindow.showAsDropDown(rl_role_checkbox); //位置
				}
			});
			tv_reLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isChooseUser = false;
					// The flag is cleared before message 2, so the initButton call that handles it
					// skips the role listeners.
					handler.sendEmptyMessage(2);
				}
			});
		}
		
		// Set on each call, replacing the earlier listener. The input is trimmed before it goes to
		// LoginService.
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String username = et_usertel.getText().toString().trim();
				String password = et_password.getText().toString().trim();
				new LoginService(LoginActivity.this).login(username, password);
			}
		});
		
		changeLoginButton();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				ll_login_edit_panel.setVisibility(View.GONE);
				rl_role_choose.setVisibility(View.VISIBLE);
				isChooseUser = true;
				initSpiner();
				initButton();
				break;
			case 2:
				ll_login_edit_panel.setVisibility(View.VISIBLE);
				rl_role_choose.setVisibility(View.GONE);
				initButton();
				break;
			case -1:
				// A -1 message must carry its text under "reason" in its data bundle.
				String reason = data.getString("reason");
				//用户登陆失败
				Toast.makeText(getApplicationContext(),
						reason, Toast.LENGTH_LONG).show();
				ll_login_edit_panel.setVisibility(View.VISIBLE);
				rl_role_choose.setVisibility(View.GONE);
				initButton();
				break;
			case 0:
				break;
			default:
				break;
			}
		}
	};
	
	private void getHistoryUsers(){
		new Thread(){
			public void run(){
				// Runs off the UI thread; the panels are only touched later through message 1.
				List<String> usernameList=SystemInit.getService().getUsernameList();
				List<String> passwordList=SystemInit.getService().getPasswordList();
				String username=SystemInit.getCurrentUsername();
				userList=UserPage.getUserInfoByUsernameList(usernameList);
				for(UserInfoBean user:userList){
					int index=usernameList.indexOf(user.getUsername());
					// Passwords are matched by position: the index of a user's name in
					// usernameList picks the entry in passwordList, so each returned user's name
					// must appear in usernameList.
					user.setPassword(passwordList.get(index));
					// Only the first user whose name matches the current account becomes
					// currentUser.
					if(currentUser==null && user.getUsername().equals(username))
						currentUser=user;
				}
				// Dropping currentUser leaves the dropdown with only the other accounts.
				userList.remove(currentUser);
				handler.sendEmptyMessage(1);
			};
		}.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * 退出应用的监听器
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
				break;
			case AlertDialog.BUTTON_POSITIVE:// "确认"第一个按钮退出应用程序
				// Ends the whole process, not just this activity.
				System.exit(0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens the exit prompt, and either button in it is handled by listener.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			AlertDialog ad = new AlertDialog.Builder(LoginActivity.this)
					.create();
			ad.setTitle("系统提示");
			ad.setMessage("确定要退出吗");
			ad.setButton("确定", listener);
			ad.setButton2("取消", listener);
			ad.show();
		}
		return false;
	}

	/**
	 * 输入框字符监听器
	 */
	class TextChange implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			changeLoginButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * 改变登陆按钮状态
	 */
	public void changeLoginButton() {
		// With &, both lengths are always read. The button is enabled only when both fields hold
		// at least one character, whitespace included, though the click handler trims them.
		boolean flag = et_usertel.getText().length() > 0
				& et_password.getText().length() > 0;
		if (flag) {
			// Opaque white text when enabled; light grey when disabled.
			btn_login.setTextColor(0xFFFFFFFF);
			btn_login.setEnabled(true);
		} else {
			btn_login.setTextColor(0xFFD0D0D0);
			btn_login.setEnabled(false);
		}
	}
	
	public void initSpiner(){
		// A null currentUser leaves the avatar and name as they are, but the popup is still built.
		if(currentUser != null){
			// 显示头像
			if (StringUtils.isEmpty(currentUser.getHttpico())) {
				iv_role_user_avatar.setImageResource(R.drawable.default_useravatar);
			} else {
				showUserAvatar(iv_role_user_avatar, currentUser.getHttpico());
			}
			tv_role_user_nickname.setText(currentUser.getNickname());
		}
		// A new popup is made on each call, so it reflects the current userList.
		ruWindow=new RoleUserSpinerPopWindow(this);
		ruWindow.setFocusable(true);
		SpinerAdapter adapter=new SpinerAdapter(this, userList);
		ruWindow.setAdatper(adapter);
		ruWindow.setItemListener(roleItemListener);
	}
	
	private void showUserAvatar(ImageView iamgeView, final String url_avatar) {
		// The tag records the newest URL requested for this view, and the callback checks it.
		iamgeView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			// 异步加载图片
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
					new AvatarLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(
						ImageView imageView,
						Bitmap bitmap) {
					// A reference comparison with the URL captured here: once a later call sets a
					// different tag, an older download no longer replaces the image.
					if (imageView.getTag() == url_avatar) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// A bitmap returned right away is shown at once; otherwise the callback sets the image
			// later.
			if (bitmap != null) {
				iamgeView.setImageBitmap(bitmap);
			}
		}
	}

}
