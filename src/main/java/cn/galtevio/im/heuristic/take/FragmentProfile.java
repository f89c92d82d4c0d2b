/*
 * Shows the signed-in user's profile page: name, account, institution, role badges, avatar and up
 * to five of the user's gallery thumbnails, plus rows that open other screens or a share dialog.
 * Two worker threads fetch the data, one through UserPage and one through an HTTP request. Each
 * stores its results in fields or a Message and posts to the handler, which updates the views on
 * the thread that created the fragment. onActivityCreated binds the views and creates both image
 * loaders, then starts both fetches. Each later resume or un-hide evicts the cached avatar and
 * fetches both again.
 */
package cn.galtevio.im.heuristic.take;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.HttpUtils;
import cn.galtevio.im.heuristic.utils.ParamTools;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;

import org.apache.commons.lang.StringUtils;

public class FragmentProfile extends Fragment {
	
	private ImageView iv_userImg;
	private ImageView iv_k;
	private ImageView iv_ia;
	private TextView tv_nickName;
	private TextView tv_account;
	private TextView tv_my_institution;
	private RelativeLayout rl_institution;
	/**
	 * Written by the user-info worker thread before it posts message 1, and read only by the
	 * handler when it handles that message.
	 */
	private String nickName;
	private String account;
	private String myInstitution;
	private String imgUrl;
	//个人图库视图
	private LinearLayout ll_my_theme_list;
	private int topicImgWidth;
	/**
	 * These three role flags are only ever set to true in this class, so once a fetch reports a
	 * role the flag stays set for the fragment's lifetime.
	 */
	private boolean isDepartment;
	private boolean isKol;
	private boolean isIA;
	/**
	 * Both loaders are created in onActivityCreated and must exist before the handler's message 1
	 * or onResume, since both use avatarLoader.
	 */
	private AvatarLoader avatarLoader;
	private ImageLoader imageLoader;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment,
	 * which lets the worker threads reach the views only through these messages: 1 means profile
	 * fields are ready, 2 carries the gallery URLs, -1 shows msg.obj as a toast.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("FragmentProfile", "refreshData");
				tv_nickName.setText(nickName);
				tv_my_institution.setText(myInstitution);
				tv_account.setText(account);
				// The IA badge wins over the K badge: with isKol and isIA both true, iv_k is shown
				// and then hidden again, leaving only iv_ia and the institution row visible.
				if (isKol) {
					iv_k.setVisibility(View.VISIBLE);
				}
				if (isIA) {
					rl_institution.setVisibility(View.VISIBLE);
					iv_k.setVisibility(View.GONE);
					iv_ia.setVisibility(View.VISIBLE);
				}
				// The apply row is shown, and its click listener set, only for a user who has none
				// of the three roles.
				if (!isDepartment && !isIA && !isKol) {
					re_applyK.setVisibility(View.VISIBLE);
					re_applyK.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), AddKActivity.class);
							startActivity(intent);
						}
					});
				}
				showUserAvatar(iv_userImg, imgUrl);
				break;
			case 2://我的个人图库刷新
				String[] imgs = (String[])msg.obj;
				// The server is asked for up to 8 images, but at most 5 thumbnails are shown. For
				// example, 8 URLs give 5 views and 3 URLs give 3.
				int num = 5;
				if (imgs.length<5) {
					num = imgs.length;
				}
				// Old thumbnails are removed first so that each refresh replaces the row instead
				// of adding to it.
				ll_my_theme_list.removeAllViews();
				for (int i = 0; i < num; i++) {
					ll_my_theme_list.addView(getImageView(imgs[i]));
				}
				break;
			case -1:
				Toast.makeText(getActivity().getApplicationContext(), msg.obj+"", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private RelativeLayout re_applyK;
	
	private void showTopicImage(final ImageView iv,final String url_avatar){
		// 为image设置标签，ViewHolder复用时候用得到
		iv.setTag(url_avatar);
		// The tag is set before this early return, so a blank URL still stops an older pending
		// download from matching this view.
		if (url_avatar == null || url_avatar.equals("")) {
			return;
		}
		// A bitmap that comes back at once is shown directly. Otherwise it stays null and the
		// callback sets the image later, but only while the view's tag is still this same URL.
		Bitmap bitmap = imageLoader.loadImage(iv, url_avatar, 2, new ImageLoader.ImageDownloadedCallBack() {
			
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				if (imageView.getTag() == url_avatar) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		}
		
	}

	protected View getImageView(String url) {
		ImageView iv = new ImageView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		// Each side is a fifth of the screen width minus the 20 px of horizontal margin, so five
		// cells fill one row. For example, a 1080 px screen gives 196 px images, 216 px per cell,
		// and 5 × 216 = 1080.
		layoutParams.width = layoutParams.height = getActivity().getWindowManager().getDefaultDisplay().getWidth()/5-20;
		layoutParams.rightMargin = 10;
		layoutParams.leftMargin = 10;
		layoutParams.topMargin = 20;
		layoutParams.bottomMargin = 20;
		iv.setLayoutParams(layoutParams);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		showTopicImage(iv, url);
		return iv;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("FragmentProfile", "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		return rootView;
	}
	
	@Override
	public void onStop() {
		Log.i("FragmentProfile", "onStop");
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("FragmentProfile", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// The loaders are created before any fetch starts because the handler's avatar step
		// depends on avatarLoader.
		avatarLoader = new AvatarLoader(getActivity());
		imageLoader = new ImageLoader(getActivity());
		RelativeLayout re_myinfo = (RelativeLayout) getView().findViewById(R.id.re_myinfo);
		re_myinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyUserInfoActivity.class);
				startActivity(intent);
			}
		});
		iv_k = (ImageView) re_myinfo.findViewById(R.id.iv_k);
		iv_ia = (ImageView) re_myinfo.findViewById(R.id.iv_ia);
		iv_userImg = (ImageView) re_myinfo.findViewById(R.id.iv_userImg);
		tv_nickName = (TextView) re_myinfo.findViewById(R.id.tv_nickName);
		tv_account = (TextView) re_myinfo.findViewById(R.id.tv_account);
		tv_my_institution = (TextView) getView().findViewById(R.id.tv_my_institution);
		rl_institution = (RelativeLayout) getView().findViewById(R.id.rl_my_institution);
		RelativeLayout re_theme = (RelativeLayout) getView().findViewById(R.id.re_theme);
		re_theme.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyThemeActivity.class);
				startActivity(intent);
			}
		});
		ll_my_theme_list = (LinearLayout) re_theme.findViewById(R.id.ll_my_theme_list);
		RelativeLayout re_collect = (RelativeLayout) getView().findViewById(R.id.re_collect);
		re_collect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TopicCollectActivity.class);
				startActivity(intent);
			}
		});
		re_applyK = (RelativeLayout) getView().findViewById(R.id.re_applyK);
		
		RelativeLayout re_my_cards = (RelativeLayout) getView().findViewById(R.id.re_my_cards);
		re_my_cards.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyCardsActivity.class);
				intent.putExtra("isShowContent", true);
				startActivity(intent);
			}
		});
		RelativeLayout re_setting = (RelativeLayout) getView().findViewById(R.id.re_setting);
		re_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout re_QRCode = (RelativeLayout) getView().findViewById(R.id.re_QRCode);
		re_QRCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), QrCodeActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout re_share_app = (RelativeLayout) getView().findViewById(R.id.re_share_app);
		re_share_app.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShare();
			}

			
		});
		// Both fetches run in parallel on their own threads, and their results arrive at the
		// handler in either order.
		getUserInfoFromServer();
		getMyTopicImgsFromServer();
	}
	
	private void showShare() {
		 // Builds the share dialog with a fixed title, text, image and link, and turns off SSO
		 // during authorization.
		 OnekeyShare oks = new OnekeyShare();
		 //关闭sso授权
		 oks.disableSSOWhenAuthorize(); 

		 // title标题
		 oks.setTitle("智联信");
		 // text是分享文本
		 oks.setText("金融领域即时聊天APP");
		 //分享网络图片
		 oks.setImageUrl("http://app.example/logo.png");
		 // 分享链接
		 oks.setUrl("http://app.example/download/index.html");
		 
		// 启动分享GUI
		 oks.show(getActivity().getApplicationContext());
		
	}

	private void getMyTopicImgsFromServer() {
		new Thread(){
			public void run() {
				JSONObject paramvalues = new JSONObject();
				// Asks for page 1 with 8 items for the current user, using transcode 3006.
				paramvalues.put("transcode", 3006);
				paramvalues.put("userName",SystemInit.getCurrentUsername());
				paramvalues.put("pageNo", 1);
				paramvalues.put("pageSize", 8);
				// The digest is computed over the exact JSON string that is sent as paramvalues,
				// so both must come from the same toJSONString output.
				String digest = ParamTools.getdigest(paramvalues.toJSONString());
				RequestParams rp = new RequestParams();
				rp.put("paramvalues", paramvalues.toJSONString());
				rp.put("digest", digest);
				//发命令
				JSONObject jObject = HttpUtils.synchttp(ConfigParam.DATA_URL, rp);
				Log.i("FragmentTopic", "getTopicsFromServer Result:" + jObject);
				// 解析成功
				if (jObject.getInteger("result")==1) {
					// 发送信息通知UI
					Message msg = new Message();
					if (jObject.getString("imgs") == null) {
						return;
					}else {
						if (StringUtils.isNotEmpty(jObject.getString("imgs"))) {
							// imgs is one semicolon-separated string, so "a.jpg;b.jpg" becomes two
							// URLs and two thumbnails.
							String[] strings = jObject.getString("imgs").split(";");
							msg.obj = strings;
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
				}
			};
		}.start();
	}
	private void getUserInfoFromServer(){
		Log.i("FragmentProfile", "获取用户基本信息");
		new Thread(){
			public void run() {
				String username = SystemInit.getCurrentUsername();
				Log.i("FragmentProfile", "查询用户信息："+username);
				// This is a blocking lookup on the worker thread. A null result ends the thread
				// without posting, so the views keep their previous values.
				UserInfoBean userinfo = UserPage.getUserInfoByUsername(username);
				if (userinfo == null) {
					return;
				}
				if (userinfo.getNickname() != null) {
					nickName = userinfo.getNickname();
				}else {
					nickName = "";
				}
				if (userinfo.getHttpico() != null) {
					imgUrl = userinfo.getHttpico();
				}else {
					imgUrl = "";
				}
				// A missing or empty account still gives a labelled text ending in "无", so the
				// account view is never blank.
				if (StringUtils.isEmpty(userinfo.getAccount())) {
					account = "智联信号：无";
				}else {
					account = "智联信号:"+userinfo.getAccount();
				}
				if (StringUtils.isNotEmpty(userinfo.getDepartmentName())) {
					myInstitution = userinfo.getDepartmentName();
				}else {
					myInstitution = "无";
				}
				if (1 == userinfo.getIsDepartment()) {
					isDepartment = true;
				}
				if (1 == userinfo.getIsKol()) {
					isKol = true;
				}
				if (1 == userinfo.getIsIA()) {
					isIA = true;
				}
				// The message is posted only after every field above has been assigned, so the
				// handler reads a complete set.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			};
			
		}.start();
	}
	private void showUserAvatar(final ImageView iv, final String url_avatar) {
		// 为image设置标签，ViewHolder复用时候用得到
		iv.setTag(url_avatar);
		// The avatar is fit inside its view, unlike the gallery thumbnails, which are
		// center-cropped.
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (url_avatar == null || url_avatar.equals("")) {
			return;
		}
		// 显示头像
		Bitmap bitmap = avatarLoader.loadImage(iv, url_avatar,
				new AvatarLoader.ImageDownloadedCallBack() {// 回调
					// 获取到图片后将头像显示
					@Override
					public void onImageDownloaded(ImageView imageView,
							Bitmap bitmap) {
						// 此处视图有可能已经被复用，所以会显示出重复的头像或者头像一会儿消失
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		// 加载到图片的话就直接显示出来
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// The cached avatar is evicted before the reload, so an image changed on the server
			// under the same URL is downloaded again.
			avatarLoader.removeImgCache(imgUrl);
			getUserInfoFromServer();
			getMyTopicImgsFromServer();
		}
	}
	@Override
	public void onResume() {
		// Same refresh as when the fragment is un-hidden: evict the avatar and reload the profile
		// and gallery.
		avatarLoader.removeImgCache(imgUrl);
		getUserInfoFromServer();
		getMyTopicImgsFromServer();
		super.onResume();
	}
}
