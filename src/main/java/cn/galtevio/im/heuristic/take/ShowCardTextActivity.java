/*
 * Shows one card article whose id and title come from the launching intent. A worker thread asks
 * the server for the card and posts it to the handler. The handler either loads an address
 * embedded in the card text into the WebView, or fills the title bar, HTML body, date and source
 * link. A second request raises the card's read count. The menu icon opens a popup whose threads
 * query and set the collected state and report through their own handler, reading the id and title
 * stored in userCardBean during onCreate.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.PublisherCardBean;
import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ShowCardTextActivity extends Activity {

	private RelativeLayout rl_card_title;
	private TextView tv_cardTitle;
	private TextView tv_publish_time;
	private TextView tv_card_from;
	private WebView wv_cardText;
	private ProgressBar progressBar;
	/**
	 * Holds only the id and title taken from the intent; the popup's repost and collect actions
	 * read them from here.
	 */
	private UserCardBean userCardBean = new UserCardBean();    // 文章信息
	private ImageView iv_more_menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_text);
		initView();
		progressBar = (ProgressBar) findViewById(R.id.pb_load_local);
		
		// cardId arrives as a string; when it is empty or missing, no request is made and
		// userCardBean keeps no id.
		String cardId = getIntent().getStringExtra("cardId");
		String cardTitle = getIntent().getStringExtra("cardTitle");
		String username = SystemInit.getCurrentUsername();
		if (StringUtils.isNotEmpty(cardId)) {
			getCardTextFromServer(cardId, cardTitle);
			// 阅读人数 加1
			updateReadUsers(cardId , username);
			// new Long parses the decimal string, so a non-numeric id throws NumberFormatException
			// here, after both worker threads have already started.
			userCardBean.setCardId(new Long(cardId));
		}
		userCardBean.setCardTitle(cardTitle);

		iv_more_menu = (ImageView) findViewById(R.id.iv_more_menu);
		iv_more_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Every click builds a fresh window, so its constructor queries the collected
            	// state again each time the menu opens.
            	ArticlePopWindow articleWindow = new ArticlePopWindow(ShowCardTextActivity.this);
            	articleWindow.showPopupWindow(iv_more_menu);
            }
        });
	}
	
	/**
	 * 阅读人数 加1
	 * @param cardId
	 * @param username
	 */
	private void updateReadUsers(final String cardId, final String username) {
		new Thread() {
			public void run() {
				// 服务端连接代码
				JSONObject trans = new JSONObject();
				// Read-count request 6060; this transcode uses the lowercase key cardid, unlike
				// the other requests, and its response is not read.
				trans.put("transcode", Integer.valueOf(6060));
				trans.put("username", username);
				trans.put("cardid", cardId);
				// dataTrans returns its JSON result synchronously, which is why every call in this
				// class sits on a background thread.
				RetrofitTools.dataTrans(trans.toJSONString());
			}
		}.start();
	}

	private void initView() {
		rl_card_title = (RelativeLayout) findViewById(R.id.rl_card_title);
		tv_cardTitle = (TextView) findViewById(R.id.tv_cardTitle);
		tv_publish_time = (TextView) findViewById(R.id.tv_publish_time);
		tv_card_from = (TextView) findViewById(R.id.tv_card_from);
		wv_cardText = (WebView) findViewById(R.id.wv_cardText);
		// 刚开始不显示标题栏
		rl_card_title.setVisibility(View.GONE);
	}

	/**
	 * Created by a field initializer on the UI thread, so handleMessage runs there and may touch
	 * views; what 1 carries a PublisherCardBean in obj, and what -1 carries a reason string in its
	 * data bundle.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// 获取当前卡片详情
				final PublisherCardBean cardBean = (PublisherCardBean) msg.obj;

				if (cardBean == null) {
					return;
				}
				String cardText = cardBean.getCardText();
				// Card text that wraps an address in urlCard tags is shown as a web page: the text
				// <urlCard>U</urlCard> yields U. The title bar stays hidden, and the progress bar
				// is left to the page-progress callback in loadUrlCard.
				if (StringUtils.contains(cardText, "<urlCard>")) {
					String urlCard = StringUtils.substringBetween(cardText, "<urlCard>", "</urlCard>");
					cardText = urlCard;
					loadUrlCard(cardText);
				} else {
					// Plain cards carry HTML in cardText, which is rendered straight from the
					// string with no base URL.
					rl_card_title.setVisibility(View.VISIBLE);
					if (StringUtils.isNotEmpty(cardBean.getTitle())) {
						tv_cardTitle.setText(cardBean.getTitle());
					}
					if (StringUtils.isNotEmpty(cardBean.getCardText())) {
						wv_cardText.loadDataWithBaseURL(null, cardBean.getCardText(), "text/html", "UTF-8", null);
					}
					
					// createTime was turned into a Date in getCardTextFromServer; only year, month
					// and day are shown.
					SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd");
					if (cardBean.getCreateTime() != null) {
						tv_publish_time.setText(smp.format(cardBean.getCreateTime()));
					}
					tv_card_from.setText(cardBean.getFromName());
					// The source name is clickable only when a source username exists.
					// isDepartment 1 opens the department page, and any other value opens the user
					// page; both receive that username.
					if (StringUtils.isNotEmpty(cardBean.getFromUsername())) {
						tv_card_from.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent;
								if (1 == cardBean.getIsDepartment()) {
									// 跳到部门详情
									intent = new Intent(ShowCardTextActivity.this, DepartmentInfoActivity.class);
								} else {
									// 跳到用户详情
									intent = new Intent(ShowCardTextActivity.this, UserInfoActivity.class);
								}
								intent.putExtra("username", cardBean.getFromUsername());
								startActivity(intent);
							}
						});
					}
					// Only the plain-card branch hides the bar here; URL cards hide it from the
					// chrome client.
					progressBar.setVisibility(View.GONE);
				}
			}
			if (msg.what == -1) {
				progressBar.setVisibility(View.GONE);
				Bundle bundle = msg.getData();
				Toast.makeText(getApplicationContext(), bundle.getString("reason"), Toast.LENGTH_LONG).show();
			}
		}
    };
    
    private void loadUrlCard(String url) {
    	// JavaScript and DOM storage are enabled, and caching is off, so the page is fetched fresh
    	// on each load.
    	WebSettings ws = wv_cardText.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setDomStorageEnabled(true);
        wv_cardText.loadUrl(url);
        // The chrome client is attached after loadUrl. It hides the bar at progress 100 and shows
        // it for any lower value.
        wv_cardText.setWebChromeClient(new WebChromeClient() {
        	@Override
            public void onProgressChanged(WebView view, int newProgress) {
				// 载入进度改变而触发
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);// 网页加载完毕，关闭ProgressBar
				} else {
					progressBar.setVisibility(View.VISIBLE);// 网页正在加载，打开ProgressBar
				}
			}
        });
    }
	
	// 从云端加载卡片文章详情
	private void getCardTextFromServer(final String cardId,final String cardTitle){
		// 服务端连接代码
		progressBar.setVisibility(View.VISIBLE);
		// Request 3020 runs on a worker thread. A result of 1 posts the parsed card as what 1; any
		// other result posts the server's reason as what -1.
		new Thread(){
			public void run() {
				JSONObject object = new JSONObject();
				object.put("transcode", Integer.valueOf(3020));
				object.put("cardId", cardId);
				JSONObject result = RetrofitTools.dataTrans(object.toJSONString());
				if(result.getInteger("result").intValue() == 1){
					Message msg = handler.obtainMessage();
					msg.what = 1;
					Bundle bundle = new Bundle();
					JSONObject cardBeanJson = result.getJSONObject("cardBean");
					// When cardBean is absent, no message is posted at all.
					if(cardBeanJson != null){
						// 处理时间 
						JSONObject createtime = cardBeanJson.getJSONObject("createTime");
						Long time = createtime == null ? null : createtime.getLong("time");
						cardBeanJson.remove("createTime");
						PublisherCardBean cardBean = JSON.toJavaObject(cardBeanJson, PublisherCardBean.class);
						if (time != null) {
							cardBean.setCreateTime(new Date(time));
						}
						msg.obj = cardBean;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = handler.obtainMessage();
					msg.what = -1;
					Bundle bundle = new Bundle();
					bundle.putString("reason", result.getString("reason"));
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Finishes the activity; the View parameter lets it act as a click handler.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 转发/收藏
	 */
	public class ArticlePopWindow extends PopupWindow {
		private View conentView;
		private RelativeLayout re_collect;
		private ImageView iv_collect_im;
		/**
		 * Builds the menu as a wrap-content, focusable window with a transparent background and a
		 * drop-down animation. It then starts the collected-state query and wires the repost and
		 * collect rows.
		 */
		public ArticlePopWindow(final Activity context) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			conentView = inflater.inflate(R.layout.article_popup_window, null);
			iv_collect_im = (ImageView) conentView.findViewById(R.id.iv_collect_im);

			// 设置弹出窗体的View
			this.setContentView(conentView);
			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体的高
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// Together with the background drawable set below, this lets a touch outside the popup
			// close it.
			this.setOutsideTouchable(true);
			// 刷新状态
			this.update();
			// 实例化一个透明的ColorDrawable
			ColorDrawable dw = new ColorDrawable(0000000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			this.setAnimationStyle(R.style.AnimationPreview);
			// 转发
			RelativeLayout re_repost = (RelativeLayout) conentView
					.findViewById(R.id.re_repost);
			// 收藏
			re_collect = (RelativeLayout) conentView
					.findViewById(R.id.re_collect);
			
			// 是否已经收藏
			loadCollectStatus();
			re_repost.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 转发
					Intent intent = new Intent(context,RepostCardActivity.class);
					intent.putExtra("cardTitle", userCardBean.getCardTitle());
					// The id is turned into a string by concatenation, so a card opened without an
					// id sends the text null.
					intent.putExtra("cardId", userCardBean.getCardId()+"");
					context.startActivity(intent);							
					dismiss();
				}
			});
			re_collect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new Thread() {
						public void run() {
							// 服务端连接代码
							JSONObject trans = new JSONObject();
							// Collect request 3099. Success posts what 2 and failure posts what
							// -1; both carry the server's reason, and either one closes the popup.
							trans.put("transcode", Integer.valueOf(3099));
							trans.put("userName", SystemInit.getCurrentUsername());
							trans.put("cardId", userCardBean.getCardId());
							JSONObject result = RetrofitTools.dataTrans(trans.toJSONString());
							if(result.getInteger("result").intValue() == 1){
								Message msg = handler2.obtainMessage();
								msg.what = 2;
								Bundle bundle = new Bundle();
								bundle.putString("reason", result.getString("reason"));
								msg.setData(bundle);
								handler2.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = -1;
								Bundle bundle = new Bundle();
								bundle.putString("reason", result.getString("reason"));
								msg.setData(bundle);
								handler2.sendMessage(msg);
							}
						}
					}.start();
					
				}
			});
		}
		
		/**
		 * Field initializers run before the constructor body, so handler2 already exists when the
		 * constructor calls loadCollectStatus. It is built on the UI thread, so it can change the
		 * icon directly.
		 */
		private Handler handler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == -1) {// 请求失败
					dismiss();
					Bundle bundle = msg.getData();
					Toast.makeText(getApplicationContext(), bundle.getString("reason"), Toast.LENGTH_LONG).show();
				}
				if (msg.what == 2) {// 收藏成功
					dismiss();
					Bundle bundle = msg.getData();
					Toast.makeText(getApplicationContext(), bundle.getString("reason"), Toast.LENGTH_LONG).show();
				}
				if(msg.what == 3){
					Bundle bundle = msg.getData();
					int isCollect = bundle.getInt("isCollect");
					// isCollect 1 shows the collected icon. Any other value, including the 0 that
					// a missing key yields, shows the uncollected icon.
					if(isCollect==1){ // 已收藏
						iv_collect_im.setBackgroundResource(R.drawable.icon_mark_1);
					}else{ // 未收藏
						iv_collect_im.setBackgroundResource(R.drawable.icon_mark_0);
					}
				}
			}
		};
		
		// 查询当前卡片是否（没）收藏
		private void loadCollectStatus() {
			new Thread() {
				public void run() {
					// 服务端连接代码
					JSONObject trans = new JSONObject();
					// Status query 3100 posts what 3 with isCollect on success; failure posts what
					// -1, which closes the popup and shows the reason.
					trans.put("transcode", Integer.valueOf(3100));
					trans.put("userName", SystemInit.getCurrentUsername());
					trans.put("cardId", userCardBean.getCardId());
					JSONObject result = RetrofitTools.dataTrans(trans.toJSONString());
					if(result.getInteger("result").intValue() == 1){
						Message msg = handler2.obtainMessage();
						msg.what = 3;
						Bundle bundle = new Bundle();
						bundle.putInt("isCollect", result.getIntValue("isCollect"));
						msg.setData(bundle);
						handler2.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = -1;
						Bundle bundle = new Bundle();
						bundle.putString("reason", result.getString("reason"));
						msg.setData(bundle);
						handler2.sendMessage(msg);
					}
				}
			}.start();
			
		}
		
		/**
		 * 显示popupWindow
		 * 
		 * @param parent
		 */
		public void showPopupWindow(View parent) {
			// Acts as a toggle: shows the popup below the anchor with no offset, or closes it when
			// it is already visible.
			if (!this.isShowing()) {
				// 以下拉方式显示popupwindow
				this.showAsDropDown(parent, 0, 0);
			} else {
				this.dismiss();
			}
		}
	}
}
