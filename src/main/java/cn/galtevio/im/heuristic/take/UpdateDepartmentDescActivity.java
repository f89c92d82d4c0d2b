/*
 * Edits the description of the department whose id is the current username. The editor is filled
 * from the desc extra, or "" when it is absent, and saving posts transcode 11002 through
 * RetrofitTools.dataTrans on a worker thread. The worker reports back only by message: 1 toasts
 * success and closes the screen, while -1 toasts the failure with the server's reason appended.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSONObject;

/**
 * 
 * 修改部门描述
 *
 */
public class UpdateDepartmentDescActivity extends Activity {

	/**
	 * Defaults to "" so the click handler's equals check works when no desc extra was passed.
	 */
	private String desc = "";

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String reason = msg.getData().getString("reason");
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), reason,
						Toast.LENGTH_LONG).show();
				
				break ;
			// After finish, this case falls through to default, which only breaks.
			case 1:
				Toast.makeText(getApplicationContext(), "更新成功",
						Toast.LENGTH_LONG).show();
				finish();
			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getIntent().hasExtra("desc")) {
			desc = getIntent().getStringExtra("desc");
		}
		setContentView(R.layout.activity_update_depart_desc);
		
		final EditText et_update_depart_desc = (EditText) findViewById(R.id.et_update_depart_desc);
		et_update_depart_desc.setText(desc);

		TextView tv_save_depart_desc = (TextView) findViewById(R.id.tv_save_depart_desc);
		tv_save_depart_desc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String newDesc = et_update_depart_desc.getText().toString().trim();
				// A changed or empty value is posted; an unchanged, non-empty one is not.
				if(!(desc.equals(newDesc)) || newDesc.equals("")) {
					
					new Thread(){
						public void run() {
							
							JSONObject paramvalues = new JSONObject();
							paramvalues.put("transcode", 11002);
							// The department id sent is the logged-in username, so only the
							// signed-in account's description is changed.
							paramvalues.put("departmentId", SystemInit.getCurrentUsername());
							paramvalues.put("newDesc", newDesc);

							JSONObject result = RetrofitTools.dataTrans(paramvalues.toJSONString());
							if(result.get("result") != null
									&& result.getInteger("result") == 1) {
								
								handler.sendEmptyMessage(1);
							} else {
								//提示失败
								Message msg = handler.obtainMessage();
								msg.what = -1;
								Bundle bundle = new Bundle();
								// If the server gives no reason, string concatenation appends
								// "null" to the failure text.
								bundle.putString("reason", "更新失败" + result.getString("reason"));
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}
					}.start();
				}
			}
		});
	}

	public void back(View v) {
		finish();
	}
	
}
