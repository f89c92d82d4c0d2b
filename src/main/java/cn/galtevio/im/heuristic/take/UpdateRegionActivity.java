/*
 * Lets the user choose province, city and district from three cascading spinners filled from the
 * data server, and saves the choice as one space-separated string. The starting names come from
 * the "region" intent extra. Worker threads fetch the lists, and the handler on the UI thread
 * copies them into the adapters. UPDATE_ALL, UPDATE_CITY and UPDATE_AREA decide how many levels
 * are fetched. Choosing a province clears and refetches cities and districts, and choosing a city
 * refetches districts. The names, lists and indices are shared between the UI thread and these
 * workers.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.constant.CommonConstant;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UpdateRegionActivity extends Activity {

	/**
	 * Loaded in the background by initUserInfo; updateRegionInServer copies the chosen names into
	 * it only if it has arrived.
	 */
	private UserInfoBean userInfo;
	private Spinner s_province;
	private Spinner s_city;
	private Spinner s_area;
	private ArrayAdapter<String> pro_adapter;
	private ArrayAdapter<String> city_adapter;
	private ArrayAdapter<String> area_adapter;
	/**
	 * The current name for each level, where "" means nothing is chosen; an empty province or city
	 * makes the fetch for the level below skip the request.
	 */
	private String province = "";
	private String city = "";
	private String area = "";
	/**
	 * Spinner positions that match the current names. Position 0 is the prompt item, so server
	 * entry i sits at position i + 1.
	 */
	private int province_selected_index = 0;
	private int city_selected_index = 0;
	private int area_selected_index = 0;
	/**
	 * Filled by the fetch methods on worker threads and appended to the adapters by the handler.
	 */
	private List<String> provinceList = new ArrayList<String>();
	private List<String> cityList = new ArrayList<String>();
	private List<String> areaList = new ArrayList<String>();
	/**
	 * Counts how many selection callbacks have been skipped. The province, city and district
	 * listeners ignore calls until it reaches 1, 2 and 3. Trace: the first province callback
	 * raises it from 0 to 1, then city from 1 to 2, then district from 2 to 3, and later callbacks
	 * pass through. This depends on the callbacks arriving in that order.
	 */
	private int initIndex = 0;
	/**
	 * Set by the worker thread to the mode it ran, then sent to the handler as Message.what.
	 */
	private int status;// 状态

	/**
	 * These values are both the fetch modes and the message codes.
	 */
	private static final int UPDATE_ALL = 0;// 0表示一次更新三个
	private static final int UPDATE_CITY = 1;// 表示更新城市和区域
	private static final int UPDATE_AREA = 2;// 表示更新区域
	private ProgressDialog dialog;
	/***
	 * Android提供了Handler和Looper来满足线程间的通信。 Handler先进先出原则。 Looper：一个线程可以产生一个Looper对象，
	 * 由它来管理此线程里的MessageQueue（消息队列）。 Handler：你可以构造Handler对象来与Looper沟通，以便push新消息到MessageQueue里；
	 * 或者接收Looper从Message Queue取出)所送来的消息。
	 */
	// 主线程绑定消息循环
	private Handler handler = new Handler() {
		// The adapters are only appended to here; the listeners clear them before a refetch, so
		// each new list replaces the old one.
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_ALL) {// 如果是更新3项
				pro_adapter.addAll(provinceList);
				city_adapter.addAll(cityList);
				area_adapter.addAll(areaList);
				// 默认回显用户区域信息
				s_province.setSelection(province_selected_index);
				s_city.setSelection(city_selected_index);
				s_area.setSelection(area_selected_index);
				// Listeners are attached only after the first lists and selections are in place,
				// so initIndex can skip the callbacks caused by these setSelection calls.
				addSpinnerListener();// 添加监听
			}
			if (msg.what == UPDATE_CITY) {// 更新城市
				city_adapter.addAll(cityList);
				area_adapter.addAll(areaList);
			}
			if (msg.what == UPDATE_AREA) {// 更新区域
				area_adapter.addAll(areaList);
			}
		}

		/**
		 * 添加三个事件处理监听器
		 */
		private void addSpinnerListener() {
			s_province.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// 由于用setSelection方法设置省份默认显示的时候，也是会调用此方法。
					if (UpdateRegionActivity.this.initIndex < 1) {
						System.out.println(UpdateRegionActivity.this.initIndex);
						UpdateRegionActivity.this.initIndex++;
						return;
					}
					// A new province makes the lower levels invalid, so city and district names,
					// indices, lists and adapter contents are reset before the refetch.
					city = "";
					city_selected_index = 0;
					cityList.clear();
					city_adapter.clear();
					area = "";
					area_selected_index = 0;
					areaList.clear();
					area_adapter.clear();
					// Position 0 is the prompt item, so choosing it clears the province.
					if (s_province.getSelectedItemPosition() == 0) {
						province = "";
						province_selected_index = 0;
					} else {
						province = (String) s_province.getSelectedItem();
					}
					// With province "", the city fetch returns without a request and the district
					// fetch follows, so both spinners end up empty.
					initRegionDataInServer(UpdateRegionActivity.UPDATE_CITY);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			s_city.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// 由于用setSelection方法设置城市的默认显示的时候，也是会调用此方法。
					if (UpdateRegionActivity.this.initIndex < 2) {
						UpdateRegionActivity.this.initIndex++;
						return;
					}
					area = "";
					area_selected_index = 0;
					areaList.clear();
					area_adapter.clear();
					// Position 0 is the prompt, so choosing it clears the city and the district
					// fetch then returns an empty list.
					if (s_city.getSelectedItemPosition() == 0) {
						city = "";
						city_selected_index = 0;
					} else {
						city = (String) s_city.getSelectedItem();
					}
					initRegionDataInServer(UpdateRegionActivity.UPDATE_AREA);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			s_area.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// 由于用setSelection方法设置区县的默认显示的时候，也是会调用此方法。
					if (UpdateRegionActivity.this.initIndex < 3) {
						UpdateRegionActivity.this.initIndex++;
						return;
					}
					// The district is the last level, so only its name changes and nothing is
					// fetched.
					if (s_area.getSelectedItemPosition() == 0) {
						area = "";
						area_selected_index = 0;
					} else {
						area = (String) s_area.getSelectedItem();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_region);
		dialog = new ProgressDialog(this);
		s_province = (Spinner) findViewById(R.id.s_province);
		s_city = (Spinner) findViewById(R.id.s_city);
		s_area = (Spinner) findViewById(R.id.s_area);
		pro_adapter = new ArrayAdapter<String>(getApplicationContext(), R.drawable.region_textview);
		city_adapter = new ArrayAdapter<String>(getApplicationContext(), R.drawable.region_textview);
		area_adapter = new ArrayAdapter<String>(getApplicationContext(), R.drawable.region_textview);
		s_province.setAdapter(pro_adapter);
		s_city.setAdapter(city_adapter);
		s_area.setAdapter(area_adapter);
		// 获得所在区域
		final String regionStr = getIntent().getStringExtra("region");
		// Example: "P C A" gives three names. A shorter string leaves the missing levels as "".
		// The extra must be present, because split is called on it.
		String[] regionArr = regionStr.split(" ");
		for (int i = 0; i < regionArr.length; i++) {
			if (i == 0) {
				province = regionArr[i];
			}
			if (i == 1) {
				city = regionArr[i];
			}
			if (i == 2) {
				area = regionArr[i];
			}
		}
		// Runs on a worker thread, so the spinners are filled only when the handler receives
		// UPDATE_ALL.
		initRegionDataInServer(UpdateRegionActivity.UPDATE_ALL);
		TextView tv_save_region = (TextView) findViewById(R.id.tv_save_region);// 保存更新的区域信息
		tv_save_region.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: province "P" with no city or district gives "P" followed by two spaces,
				// which is sent as it is.
				final String newRegion = province + " " + city + " " + area;
				// The update is sent unless the new string equals the original and the original is
				// non-empty. With an empty original it is always sent.
				if (!(regionStr.equals(newRegion) && !regionStr.equals(""))) {
					new Thread() {
						public void run() {
							updateRegionInServer(newRegion);
						}
					}.start();
				}
			}
		});

		initUserInfo(SystemInit.getCurrentUsername());

	}

	/**
	 * 从服务器加载区域信息
	 */
	private void initRegionDataInServer(final int index) {
		new Thread() {
			public void run() {
				switch (index) {
				case UPDATE_ALL:// 更新所有
					// Order matters: the city fetch uses province, the district fetch uses city,
					// and each computes its selected index against the current name.
					getProvinceListFromServer();
					getCityListFromServer();
					getAreaListFromServer();
					status = UPDATE_ALL;// 3项都更新
					break;
				case UPDATE_CITY:// 更新城市和区县
					getCityListFromServer();
					getAreaListFromServer();
					status = UPDATE_CITY;
					break;
				case UPDATE_AREA:// 更新区域
					getAreaListFromServer();
					status = UPDATE_AREA;
					break;
				}
				Message msg = new Message();
				// One message is sent after all fetches in this mode finish, so the handler fills
				// the adapters from complete lists.
				msg.what = status; // msg的what域表示状态
				handler.sendMessage(msg);// 命令主线程重绘画面
			}
		}.start();
	}

	/**
	 * 从服务器获得省份信息
	 */
	private void getProvinceListFromServer() {
		// The prompt goes first, which is why matched indices are i + 1.
		provinceList.clear();
		provinceList.add("请选择所在省");
		JSONObject json = new JSONObject();
		json.put("transcode", 1100);
		json.put("citytype", CommonConstant.REGION_TYPE_PROVINCE);
		String jsonStr = json.toJSONString();
		// 获得摘要
		String sign = ParamTools.getdigest(jsonStr);
		RequestParams params = new RequestParams();
		params.put("paramvalues", json.toJSONString());
		params.put("digest", sign);

		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("UpdateRegionActivity", "getProvinceListFromServer Result:" + result);
		// When the request fails, the list holds only the prompt and province_selected_index keeps
		// its earlier value.
		if (result != null && result.get("result") != null && result.getInteger("result") == 1) {
			JSONArray provinceArrays = result.getJSONArray("list");
			province_selected_index = 0;
			for (int i = 0; i < provinceArrays.size(); i++) {
				JSONObject provinceJson = provinceArrays.getJSONObject(i);
				provinceList.add(provinceJson.getString("province"));
				// Example: if the saved province equals the third server entry (i = 2), the index
				// becomes 3.
				if (province != null && province.equals(provinceJson.getString("province"))) {
					province_selected_index = i + 1;
				}
			}
		}
	}

	/**
	 * 从服务器获得城市信息
	 */
	private void getCityListFromServer() {
		cityList.clear();
		// With no province, the list stays empty without even the prompt, so the city spinner
		// shows nothing.
		if (StringUtils.isEmpty(province)) {
			return;
		}
		cityList.add("请选择所在市");
		JSONObject json = new JSONObject();
		json.put("transcode", 1100);
		json.put("citytype", CommonConstant.REGION_TYPE_CITY);
		json.put("parentRegionName", province);
		String jsonStr = json.toJSONString();
		// 获得摘要
		String sign = ParamTools.getdigest(jsonStr);
		RequestParams params = new RequestParams();
		params.put("paramvalues", json.toJSONString());
		params.put("digest", sign);

		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("UpdateRegionActivity", "getCityListFromServer Result:" + result);
		if (result != null && result.get("result") != null && result.getInteger("result") == 1) {
			city_selected_index = 0;
			JSONArray cityArrays = result.getJSONArray("list");
			for (int i = 0; i < cityArrays.size(); i++) {
				JSONObject cityJson = cityArrays.getJSONObject(i);
				cityList.add(cityJson.getString("city"));
				if (city != null && city.equals(cityJson.getString("city"))) {
					city_selected_index = i + 1;
				}
			}
		}
	}

	/**
	 * 从服务器获得区域信息
	 */
	private void getAreaListFromServer() {
		areaList.clear();
		// With no city, no districts are requested and the list stays empty.
		if (StringUtils.isEmpty(city)) {
			return;
		}
		areaList.add("请选择所在区县");
		JSONObject json = new JSONObject();
		json.put("transcode", 1100);
		json.put("citytype", CommonConstant.REGION_TYPE_AREA);
		json.put("parentRegionName", city);
		// The district query sends both the city and the province name.
		json.put("provinceName", province);
		String jsonStr = json.toJSONString();
		// 获得摘要
		String sign = ParamTools.getdigest(jsonStr);
		RequestParams params = new RequestParams();
		params.put("paramvalues", json.toJSONString());
		params.put("digest", sign);

		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("UpdateRegionActivity", "getAreaListFromServer Result:" + result);
		if (result != null && result.get("result") != null && result.getInteger("result") == 1) {
			area_selected_index = 0;
			JSONArray areaArrays = result.getJSONArray("list");
			for (int i = 0; i < areaArrays.size(); i++) {
				JSONObject areaJson = areaArrays.getJSONObject(i);
				areaList.add(areaJson.getString("area"));
				if (area != null && area.equals(areaJson.getString("area"))) {
					area_selected_index = i + 1;
				}
			}
		}
	}

	/**
	 * 更新服务器上区域信息
	 * 
	 * @param newRegion
	 */
	private void updateRegionInServer(String newRegion) {
		String userName = SystemInit.getCurrentUsername();// xxxx@xxx.xxx.xx(带域名);
		JSONObject json = new JSONObject();
		json.put("transcode", 2004);
		json.put("newRegion", newRegion);
		json.put("userName", userName);
		String jsonStr = json.toJSONString();
		// 获得摘要
		String sign = ParamTools.getdigest(jsonStr);
		RequestParams params = new RequestParams();
		params.put("paramvalues", json.toJSONString());
		params.put("digest", sign);

		JSONObject result = HttpUtils.synchttp(ConfigParam.DATA_URL, params);
		Log.i("UpdateRegionActivity", "updateRegionInServer Result:" + result);
		// On result == 1, the three names are copied into userInfo if it has loaded, and the
		// screen closes; otherwise the progress dialog is dismissed and the screen stays open.
		if (result.get("result") != null && result.getInteger("result") == 1) {
			if (userInfo != null) {
				userInfo.setProvince(province);
				userInfo.setCity(city);
				userInfo.setArea(area);
			}
			finish();
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 启动新线程获取手机用户信息
	 * 
	 * @param username
	 */
	private void initUserInfo(final String username) {
		new Thread() {
			public void run() {
				// Assigned on this worker thread and read later by updateRegionInServer on another
				// one.
				userInfo = UserPage.getUserInfoByUsername(username);
			}
		}.start();
	}

}
