/*
 * Lets a user reset a password by phone number: the verification button makes a six-digit code on
 * the device and sends it with the number to the server, then shows a 60-second countdown. The
 * submit button checks the inputs against that code and number locally and sends the new password.
 * Background threads never touch views directly but post message codes to the handler, which runs
 * on the thread that built the activity. The verification click writes currentVerCode, verCodeTel
 * and verCodeTime, which the submit click reads, so a code must be requested before a submit can
 * pass.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class ForgetPasswdActivity extends Activity {

	private EditText et_usertel;
	private EditText et_password;
	private EditText et_rePassword;
	private EditText et_verCode;
	private Button btn_change_passwd;
	private Button btn_verCode;
	private ImageView iv_hide;
	private ImageView iv_show;
	/**
	 * Accepts exactly 11 digits starting with 1; for example "13812345678" matches, while the
	 * 10-digit "1381234567" does not.
	 */
	private String phoneMatch = "^1([0-9][0-9])\\d{8}$";
	private String currentVerCode;
	private String verCodeTel;
	private int verCodeTime;
	private Timer codeTimer;
	private TextView tv_verCode_time;

	private ProgressDialog dialog;
	/**
	 * Built with no Looper argument, so it binds to the creating thread's Looper and its cases run
	 * on the UI thread. Codes: -1 shows the "reason" string, 1 is a successful change, 2 starts
	 * the countdown, 3 redraws it and 4 ends it.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String reason = data.getString("reason");
			switch (msg.what){
				case -1:
					Toast.makeText(getApplicationContext(),reason,Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ForgetPasswdActivity.this,LoginActivity.class);
					startActivity(intent);
					finish();
					break;
				case 2:
					btn_verCode.setVisibility(View.INVISIBLE);
					tv_verCode_time.setVisibility(View.VISIBLE);
					// The task fires at once and then every 1000 ms. Each tick posts 3 and then
					// decrements verCodeTime, so the label drops by one per second. When the count
					// reaches 0, a 4 restores the button and cancels this timer.
					codeTimer = new Timer();
					codeTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(verCodeTime<=0){
								handler.sendEmptyMessage(4);
							}
							handler.sendEmptyMessage(3);
							verCodeTime--;
						}
					}, 0,1000);
					break;
				case 3:
					tv_verCode_time.setText(verCodeTime + "秒");
					break;
				case 4:
					btn_verCode.setVisibility(View.VISIBLE);
					tv_verCode_time.setVisibility(View.INVISIBLE);
					codeTimer.cancel();
					break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_passwd);

		dialog = new ProgressDialog(this);

		tv_verCode_time = (TextView) findViewById(R.id.tv_verCode_time);
		et_verCode = (EditText) findViewById(R.id.et_verCode);
		et_usertel =(EditText) findViewById(R.id.et_usertel);
		et_password= (EditText) findViewById(R.id.et_password);
		et_rePassword= (EditText) findViewById(R.id.et_rePassword);
		et_usertel.addTextChangedListener(new TextChange());
		et_password.addTextChangedListener(new TextChange());
		et_rePassword.addTextChangedListener(new TextChange());
		btn_change_passwd = (Button) findViewById(R.id.btn_change_passwd);
		btn_verCode = (Button) findViewById(R.id.btn_verCode);
		iv_hide = (ImageView) findViewById(R.id.iv_hide);
		iv_show = (ImageView) findViewById(R.id.iv_show);
		iv_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_hide.setVisibility(View.GONE);
				iv_show.setVisibility(View.VISIBLE);
				// Switching the transformation method redraws the text, so the next lines put the
				// cursor back at the end.
				et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				CharSequence text = et_password.getText();
				if(text instanceof Spannable){
					Spannable spanText = (Spannable)text;
					Selection.setSelection(spanText,text.length());
				}
			}
		});
		iv_show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_show.setVisibility(View.GONE);
				iv_hide.setVisibility(View.VISIBLE);
				et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				CharSequence text = et_password.getText();
				if(text instanceof Spannable){
					Spannable spanText = (Spannable)text;
					Selection.setSelection(spanText,text.length());
				}
			}
		});
		btn_verCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentVerCode = createVerCode();
				// Reset on every click, even when the number check below fails, which also
				// restarts the expiry that the submit handler tests.
				verCodeTime = 60;
				final String username = et_usertel.getText().toString().trim();
				if (StringUtils.isEmpty(username)||!username.matches(phoneMatch)) {
					Toast.makeText(getApplicationContext(),"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
					return;
				}else{
						// Records which number the code went to, so the submit handler can reject
						// a different number typed in afterwards.
						verCodeTel = username;
						//发送短信
						new Thread(){

							@Override
							public void run() {
								JSONObject codeMsg = new JSONObject();
								codeMsg.put("transcode",14000);
								codeMsg.put("username",username);
								codeMsg.put("verCode", currentVerCode);
								codeMsg.put("time",verCodeTime);
								JSONObject codeReply = RetrofitTools.dataTrans(codeMsg.toJSONString());
								// The null check comes first because getInteger returns a boxed
								// value, and comparing a missing result to 1 would fail on
								// unboxing.
								if(codeReply.get("result")!=null && codeReply.getInteger("result")==1){
									handler.sendEmptyMessage(2);
								}else{
									Message msg = handler.obtainMessage();
									msg.what = -1;
									Bundle data = new Bundle();
									data.putString("reason", "获取失败:" + codeReply.getString("reason"));
									msg.setData(data);
									handler.sendMessage(msg);
								}
							}
						}.start();
				}

			}

			// Draws each of six digits independently from 0 to 9 and keeps them as text. Leading
			// zeros are therefore kept, for example "048213".
			private String createVerCode() {
				SecureRandom random = new SecureRandom();
				StringBuilder code = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					int num = random.nextInt(10);
					code.append(num+"");
				}
				return code.toString();
			}
		});
		btn_change_passwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String username = et_usertel.getText().toString().trim();
				String repasswd = et_rePassword.getText().toString().trim();
				final String password = et_password.getText().toString().trim();
				String verCode = et_verCode.getText().toString().trim();
				// Checks run in a fixed order, and the first failure shows its toast and stops:
				// phone format, empty code, expired countdown, wrong code, number changed since
				// the request, and password mismatch.
				if (StringUtils.isEmpty(username)||!username.matches(phoneMatch)) {
					Toast.makeText(getApplicationContext(),"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
					return;
				}
				if(StringUtils.isEmpty(verCode)){
					Toast.makeText(getApplicationContext(),"请输入验证码",Toast.LENGTH_SHORT).show();
					return;
				}
				if(verCodeTime<=0){
					Toast.makeText(getApplicationContext(),"验证码已超时，请重新获取",Toast.LENGTH_SHORT).show();
					return;
				}
				if(!currentVerCode.equals(verCode)){
					Toast.makeText(getApplicationContext(),"验证码错误，请重新输入",Toast.LENGTH_SHORT).show();
					return;
				}
				if(!username.equals(verCodeTel)){
					Toast.makeText(getApplicationContext(),"手机号与获取验证码时不一致，请重新获取",Toast.LENGTH_SHORT).show();
					return;
				}
				if(!repasswd.equals(password)){
					Toast.makeText(getApplicationContext(),"两次输入的密码不一致！",Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.setMessage("修改密码中...");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
				// Runs the server call on a worker thread. The spinner shown above is dismissed
				// from there when a reply or an exception arrives.
				changePasswd(username, password);
			}
		});

	}

	/**
	 * Sends the new password with the number and reports back only through the handler: 1 on a
	 * result of 1, otherwise -1 with the server's reason. Any exception on the way, such as a
	 * failed request, also yields -1 with its message.
	 */
	public void changePasswd(final String username,final String password) {

		new Thread(){

			@Override
			public void run() {
				try {
					JSONObject registerMsg = new JSONObject();
					registerMsg.put("transcode",1004);
					registerMsg.put("username",username);
					registerMsg.put("password",password);
					JSONObject jsonObject = RetrofitTools.dataTrans(registerMsg.toJSONString());
					if(jsonObject.getInteger("result")==1){//修改成功
						dialog.dismiss();
						handler.sendEmptyMessage(1);
					}else{
						dialog.dismiss();
						Log.e("register","修改失败！");
						Message msg = handler.obtainMessage();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("reason", "修改失败，"+jsonObject.getString("reason"));
						msg.setData(data);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
					Log.e("register","修改失败！");
					Message msg = handler.obtainMessage();
					msg.what = -1;
					Bundle data = new Bundle();
					data.putString("reason","修改失败，"+e.getMessage());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Closes the screen without saving anything; the View parameter gives it the shape of a click
	 * handler.
	 */
	public void back(View v){
		finish();
	}

	/**
	 * Shared by the phone and both password fields, so a change in any one of them re-evaluates
	 * all three.
	 */
	class TextChange implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			EditText[] editTexts = new EditText[]{et_usertel,et_password,et_rePassword};
			String user = et_usertel.getText().toString();
			String password= et_password.getText().toString();
			String repasswd= et_rePassword.getText().toString();
			for(EditText et:editTexts){
				// Only the first field containing a space is cleaned. setText fires this watcher
				// again, so the button state is computed on that later pass, after the spaces are
				// gone.
				if(et==null||et.getText().toString().contains(" ")){
					et.setText(et.getText().toString().replaceAll(" ", ""));
					Toast.makeText(getApplicationContext(),"字符中不可包含空格！",Toast.LENGTH_LONG).show();
					return;
				}
			}
			// The button is enabled only when all three fields are non-empty. The verification
			// code field has no watcher, so its content does not affect this; the submit handler
			// checks it instead.
			boolean commitable = user.length()>0 & password.length()>0 & repasswd.length()>0;
			if (commitable) {
				btn_change_passwd.setTextColor(Color.WHITE);
				btn_change_passwd.setEnabled(true);
			} else {
				// Uses a fixed colour for the disabled text, which stays until all three fields
				// are filled again.
				btn_change_passwd.setTextColor(0xffd0efc6);
				btn_change_passwd.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {						
		}		
	}
	
}
