/*
 * Lets the user choose who can see a post and returns the choice to the caller as the integer
 * extra "moreFlag". The values are 4 for everyone, 3 for only me, 2 for chosen users who can see,
 * 1 for chosen users who cannot see, and 0 for back or no choice. Rows check the matching radio
 * button or open TopicMoreseeActivity to pick users. The picked lists come back in
 * onActivityResult and are kept in static fields. completeUser returns the flag, plus the lists
 * for modes 1 and 2, under result code MORE_USER_REQUEST.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cn.galtevio.im.heuristic.service.PreferencesService;

import org.apache.commons.lang.StringUtils;

public class WhoCanSeeActivity extends Activity {

	private RadioButton rb_allPeople;
	private RadioButton rb_onlyMe;
	public static final int MORE_USER_REQUEST = 4;
	public static final int MORE_USER_LIST = 5;
	private ProgressDialog dialog;
	private RelativeLayout rl_allPeople;
	private RelativeLayout rl_onlyMe;
	private RelativeLayout rl_sameoneCanSee;
	private RelativeLayout rl_sameoneCanNotSee;
	/**
	 * Static, so the lists outlive this activity; they are written only in onActivityResult and
	 * never cleared here, and stay empty strings until a selection returns.
	 */
	public static String FRIEND_USER_LIST = "";
	public static String ALL_USER_LIST = "";
	private PreferencesService service;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_whocansee);
		dialog = new ProgressDialog(this);
		initView();
	}

	/**
	 * Static and shared by all instances; initView resets it to 0 so each opening starts with no
	 * choice.
	 */
	private static int moreFlag = 0;

	private void initView() {
		moreFlag = 0;
		rl_allPeople = (RelativeLayout) findViewById(R.id.rl_allPeople);
		rl_onlyMe = (RelativeLayout) findViewById(R.id.rl_onlyMe);
		rl_sameoneCanSee = (RelativeLayout) findViewById(R.id.rl_sameoneCanSee);
		rl_sameoneCanNotSee = (RelativeLayout) findViewById(R.id.rl_sameoneCanNotSee);
		rl_allPeople.setOnClickListener(new MyListener());
		rl_onlyMe.setOnClickListener(new MyListener());
		rl_sameoneCanSee.setOnClickListener(new MyListener());
		rl_sameoneCanNotSee.setOnClickListener(new MyListener());

		rb_allPeople = (RadioButton) findViewById(R.id.rb_allPeople);
		rb_onlyMe = (RadioButton) findViewById(R.id.rb_onlyMe);

		// The radio listeners set the same flags as the row clicks, so tapping the button itself
		// or its row gives the same result.
		rb_allPeople
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							moreFlag = 4;
						}
					}
				});
		rb_onlyMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					moreFlag = 3;
				}
			}
		});
	}

	public void back(View view) {
		// Reuses the launching intent as the result, with flag 0 telling the caller that no choice
		// was made.
		Intent data = getIntent();
		data.putExtra("moreFlag", 0);
		this.setResult(MORE_USER_REQUEST, data);
		finish();
	}

	public void completeUser(View view) {
		final Intent data = getIntent();
		data.putExtra("moreFlag", moreFlag);
		// Only the pick-users modes carry lists; these are whatever the last user selection
		// stored, or empty strings.
		if (moreFlag == 2 || moreFlag == 1) {
			data.putExtra("friend_list", FRIEND_USER_LIST);
			data.putExtra("all_list", ALL_USER_LIST);
		}
		this.setResult(MORE_USER_REQUEST, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MORE_USER_LIST) {
			if (data != null) {
				String moreUser = data.getStringExtra("moreUser");
				// Lists are replaced only when the picker returns a non-empty "moreUser" extra, so
				// a cancelled pick keeps the previous lists.
				if (StringUtils.isNotEmpty(moreUser)) {
					FRIEND_USER_LIST = data.getStringExtra("usernames");
					ALL_USER_LIST = data.getStringExtra("allUsers");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_allPeople:
				// setChecked(true) also fires the radio listener, which sets the same value 4.
				rb_allPeople.setChecked(true);
				moreFlag = 4;
				break;
			case R.id.rl_onlyMe:
				rb_onlyMe.setChecked(true);
				moreFlag = 3;
				break;
			case R.id.rl_sameoneCanSee:
				moreFlag = 2;
				// Unchecking fires the radio listeners with isChecked false, which leave moreFlag
				// alone, so it stays 2.
				rb_allPeople.setChecked(false);
				rb_onlyMe.setChecked(false);
				Intent intent1 = new Intent(WhoCanSeeActivity.this,
						TopicMoreseeActivity.class);
				intent1.putExtra("moreUser", "canSee");
				// The picked lists arrive in onActivityResult under request code MORE_USER_LIST.
				startActivityForResult(intent1, MORE_USER_LIST);
				break;
			case R.id.rl_sameoneCanNotSee:
				moreFlag = 1;
				rb_allPeople.setChecked(false);
				rb_onlyMe.setChecked(false);
				Intent intent2 = new Intent(WhoCanSeeActivity.this,
						TopicMoreseeActivity.class);
				intent2.putExtra("moreUser", "canNotSee");
				startActivityForResult(intent2, MORE_USER_LIST);
				break;
			default:
				// Reached only for views other than the four rows that register this listener.
				moreFlag = 0;
			}
		}
	}

}
