/*
 * Shows the signed-in user's profile page: nickname, account, avatar, up to five topic thumbnails,
 * a grid of advisers and a description, plus rows that open other screens and a share sheet.
 * loadData starts four worker threads, and each one queries the server, stores what it gets in
 * fields and then posts a numbered message to the handler, which copies those fields into the
 * views. Data reloads on resume, when the fragment is shown again, and when a
 * "broadcast_fresh_adviser" broadcast arrives. The receiver for that broadcast is registered in
 * onActivityCreated and removed in onDestroyView. An avatar change goes from the chooser dialog to
 * the camera, the gallery or a default picture, then to a square crop saved as a file, then to an
 * upload on a worker thread, and ends with the new URL being saved on the server and redrawn.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.adapter.InvestmentAdviserAdapter;
import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.FileUtil;
import cn.galtevio.im.heuristic.utils.ParamTools;
import cn.galtevio.im.heuristic.app.widget.ExpandGridView;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FragmentDepartment extends Fragment {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these four values to
	 * continue the avatar flow.
	 */
	private final static int PHOTO_REQUEST_TAKEPHOTO = 1;
	private final static int PHOTO_REQUEST_GALLERY = 2;
	private final static int PHOTO_REQUEST_CUT = 3;
	private static final int PHOTO_DEFAULT_IMAGE = 44;
	
	/**
	 * Raised when the avatar is tapped and cleared at the end of updateAvatarInServer, whether or
	 * not the upload worked.
	 */
	private boolean isAvatarUpdating = false;
	/**
	 * Mirrors the server's hasDesc flag, and decides whether the description editor gets the
	 * current text as its "desc" extra.
	 */
	private boolean hasDesc = false;
	private ExpandGridView gv_ias;
	private LinearLayout ll_my_theme_list;
	private RelativeLayout  re_department_desc;
	private ImageView iv_userImg;
	private TextView tv_nickName;
	private TextView tv_account;
	private TextView tv_desc_content;
	private List<UserInfoBean> iaList;
	private FreshAdviserReceiver freshAdviserReceiver;
	private ImageLoader imageLoader;
	private AvatarLoader avatarLoader;
	private ProgressDialog dialog;
	/**
	 * Set to the username plus ".jpg" each time the photo dialog opens. The camera output, the
	 * crop output, the saved default bitmap and the upload all use this one name, so a new avatar
	 * overwrites the earlier file.
	 */
	private String imageName;
	/**
	 * These four strings are written by worker threads before they send a message, and read by the
	 * handler only after that message arrives.
	 */
	private String desc;
	private String nickName;
	private String account;
	private String avatar;
	// -1: toast, 1: user info, 2: topic images, 3: advisers, 4: description
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				Toast.makeText(getActivity().getApplicationContext(),
						msg.obj + "", Toast.LENGTH_LONG).show();

			} else if (msg.what == 1) {
				tv_nickName.setText(nickName);
				tv_account.setText(account);
				showUserAvatar(iv_userImg, avatar);
			} else if (msg.what == 2) {
				// Holds the URLs split from the server's semicolon-joined "imgs" string, capped at
				// five thumbnails. For example, eight URLs give five views and three URLs give
				// three.
				String[] imgs = (String[]) msg.obj;
				String img;
				int size = 5;
				if(imgs.length<5){
					size = imgs.length;
				}
				// Cleared first because loadData runs again on every resume and broadcast, and
				// without this the thumbnails would pile up.
				ll_my_theme_list.removeAllViews();
				for(int i=0;i<size;i++){
					img = imgs[i];
					ll_my_theme_list.addView(getImageView(img));
				}
				
			} else if (msg.what == 3) {
				// A new adapter is built over the freshly built iaList each time, replacing
				// whatever the grid showed before.
				gv_ias.setAdapter(new InvestmentAdviserAdapter(getActivity(), iaList));
			} else if (msg.what == 4) {
				tv_desc_content.setText(desc);
			}
		}
	};
	
	/**
	 * Builds one square thumbnail whose side is a fifth of the screen width minus its 20px of side
	 * margins. For a 1080px screen that gives 216 - 20 = 196px of image, plus 20px of margin,
	 * which is exactly 216px, so five fit in one row.
	 */
	protected View getImageView(String imgurl){
		ImageView iv = new ImageView((getActivity()));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		layoutParams.height = layoutParams.width = width / 5 - 20;
		layoutParams.rightMargin = 10;
		layoutParams.leftMargin = 10;
		layoutParams.topMargin = 20;
		layoutParams.bottomMargin = 20;
		iv.setLayoutParams(layoutParams);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		showTopicImage(iv, imgurl);
		return iv;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to the container here; the child views are looked up later in
		// onActivityCreated.
		return inflater.inflate(R.layout.fragment_department, container, false);
	}
	
	@Override
	public void onDestroyView() {
		// Matches the registration done in freshAdviserBroadcast. Clearing the field means a
		// second pass through here does not unregister again.
		if (freshAdviserReceiver != null) {
			getActivity().unregisterReceiver(freshAdviserReceiver);
			freshAdviserReceiver = null;
		}
		super.onDestroyView();
	}
	
	public void onStop(){
		super.onStop();
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaders and the progress dialog are created here, before onResume first calls loadData,
		// because the handler's avatar redraw uses avatarLoader.
		avatarLoader = new AvatarLoader(getActivity());
		imageLoader = new ImageLoader(getActivity());
		dialog = new ProgressDialog(getActivity());
		RelativeLayout re_department_myinfo = (RelativeLayout) getView().findViewById(R.id.re_department_myinfo); 
		re_department_myinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyUserInfoActivity.class);
				startActivity(intent);
			}
		});
		iv_userImg = (ImageView)re_department_myinfo.findViewById(R.id.iv_userImg);
		tv_nickName = (TextView) re_department_myinfo.findViewById(R.id.tv_nickName);
		tv_account = (TextView) re_department_myinfo.findViewById(R.id.tv_account);
		iv_userImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks an avatar change as started, then offers camera, gallery or default image.
				isAvatarUpdating = true;
				showPhotoDialog();

			}
		});
		// Looked up through the activity's window rather than this fragment's view, as are the
		// description and QR code rows below.
		tv_desc_content = (TextView) getActivity().findViewById(R.id.tv_desc_content);
		RelativeLayout rl_my_theme = (RelativeLayout)getView().findViewById(R.id.re_department_theme); 
		rl_my_theme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyThemeActivity.class);
				startActivity(intent);
			}
		});
		ll_my_theme_list = (LinearLayout)rl_my_theme.findViewById(R.id.ll_my_theme_list);
		re_department_desc = (RelativeLayout)getActivity().findViewById(R.id.re_department_desc);
		re_department_desc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UpdateDepartmentDescActivity.class);
				// The current text is passed only when the server reported an existing
				// description, so otherwise the editor receives no "desc" extra.
				if(hasDesc){
					intent.putExtra("desc", desc);
				}
				startActivity(intent);
			}
		});
		gv_ias = (ExpandGridView)getView().findViewById(R.id.gv_ias);
		RelativeLayout re_department_collect = (RelativeLayout)getView().findViewById(R.id.re_department_collect); 
		re_department_collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), TopicCollectActivity.class);
				startActivity(intent);
			
			}
		});
		
		RelativeLayout re_department_cards = (RelativeLayout)getView().findViewById(R.id.re_department_cards); 
		re_department_cards.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyCardsActivity.class);
				intent.putExtra("isShowContent", true);
				startActivity(intent);
			}
		});
		RelativeLayout re_department_setting = (RelativeLayout)getView().findViewById(R.id.re_department_setting); 
		re_department_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				intent.putExtra("isDepartment", true);
				startActivity(intent);
			}

		});
		
		RelativeLayout re_department_qrcode = (RelativeLayout)getActivity().findViewById(R.id.re_department_qrcode); 
		re_department_qrcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), QrCodeActivity.class);
				startActivity(intent);
			}

		});

		RelativeLayout re_share_app = (RelativeLayout)getView().findViewById(R.id.re_share_app); 
		re_share_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare();
			}

		});
		// Registered last, after every view field is bound, because onReceive calls loadData and
		// its handler messages write into those views.
		freshAdviserBroadcast();
	}
   /**
    * Opens the ShareSDK one-key share sheet with a fixed title, text, logo image and download
    * link, turning off SSO during authorization.
    */
   private void showShare() {
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("智联信");
		oks.setText("金融领域即时聊天APP");
		oks.setImageUrl("http://share.example/logo.png");
		oks.setUrl("http://share.example/download/index.html");
		oks.show(getActivity().getApplicationContext());
}
	
	/**
	 * The four requests run on separate threads with no order among them. Each section fills in
	 * whenever its own reply arrives, and a failed request leaves that section as it was.
	 */
	public void loadData() {
		getUserInfoFromServer();
		getMyTopicImgsFromServer();
		getMyIAsFromServer();
		getDescriptionFromServer();
	}
	
	/**
	 * Sends transcode 11001 with the username. Only a result of 1 with a non-null "desc" updates
	 * the fields and posts message 4. getIntValue gives 0 for a missing flag, so a hasDesc of 1
	 * becomes true and 0 or absent becomes false.
	 */
	private void getDescriptionFromServer() {

		new Thread() {
			public void run() {
				com.alibaba.fastjson.JSONObject requestBean = new com.alibaba.fastjson.JSONObject();
				requestBean.put("transcode", 11001);
				requestBean.put("username", SystemInit.getCurrentUsername());
				final com.alibaba.fastjson.JSONObject result = RetrofitTools.dataTrans(requestBean.toJSONString());
				if (result.get("result") != null) {
					int returnCode = result.getInteger("result");
					switch (returnCode) {
					case 1:
						if (result.get("desc") != null) {
							desc = result.getString("desc");
							hasDesc = result.getIntValue("hasDesc")==1?true:false;
							handler.sendEmptyMessage(4);
						}
						break;
					}
				}
			}
		}.start();

	}

	/**
	 * Sends transcode 1401. On result 1 with an "iaList" array, it converts each element into a
	 * UserInfoBean, collects them in a new list and posts message 3 so the grid gets a new
	 * adapter.
	 */
	private void getMyIAsFromServer() {

		new Thread() {
			public void run() {
				com.alibaba.fastjson.JSONObject requestBean = new com.alibaba.fastjson.JSONObject();
				requestBean.put("transcode", 1401);
				requestBean.put("username", SystemInit.getCurrentUsername());
				final com.alibaba.fastjson.JSONObject result = RetrofitTools
						.dataTrans(requestBean.toJSONString());
				if (result.get("result") != null) {
					int returnCode = result.getInteger("result");
					switch (returnCode) {
					case 1:
						if (result.get("iaList") != null) {
							iaList = new ArrayList<UserInfoBean>();
							JSONArray iaArray = result.getJSONArray("iaList");
							for (int i = 0; i < iaArray.size(); i++) {
								JSONObject iaObject = iaArray.getJSONObject(i);
								UserInfoBean iaBean = JSON.toJavaObject(iaObject, UserInfoBean.class);
								iaList.add(iaBean);
							}
							handler.sendEmptyMessage(3);
						}
						break;
					}
				}
			}
		}.start();

	}

	/**
	 * Asks for page 1, size 8, of the user's topics with transcode 3006. The reply's "imgs" is one
	 * string of URLs joined by ';', so "a.jpg;b.jpg" would become two thumbnails.
	 */
	private void getMyTopicImgsFromServer() {

		new Thread() {
			public void run() {
				com.alibaba.fastjson.JSONObject requestBean = new com.alibaba.fastjson.JSONObject();
				requestBean.put("transcode", 3006);
				requestBean.put("userName", SystemInit.getCurrentUsername());
				requestBean.put("pageNo", 1);
				requestBean.put("pageSize", 8);
				final com.alibaba.fastjson.JSONObject result = RetrofitTools
						.dataTrans(requestBean.toJSONString());
				Log.i("FragmentTopic",
						"getTopicsFromServer Result:" + result);
				if (result != null && result.get("result") != null) {
					int returnCode = result.getInteger("result");
					switch (returnCode) {
					case 1:
						Message message = new Message();
						if (result.getString("imgs") == null
								|| result.getString("imgs").equals("")) {
							// A missing or empty "imgs" ends the thread without a message, so the
							// thumbnails from the last load stay on screen.
							return;
						}
						if (StringUtils.isNotEmpty(result.getString("imgs"))) {
							String[] imgs = result.getString("imgs").split(";");
							message.obj = imgs;
							message.what = 2;
							handler.sendMessage(message);
						}
						break;
					}
				}
			}
		}.start();

	}
	
    /**
     * Fetches the profile through UserPage on a worker thread. A null user ends the thread
     * silently. Otherwise it fills nickName, avatar and account and posts message 1 to redraw
     * them.
     */
    private void getUserInfoFromServer() {
		Log.i("FragmentProfile", "获取用户基本信息");
		new Thread() {
			public void run() {
				String userName= SystemInit.getCurrentUsername();
				Log.i("FragmentProfile", "查询用户信息：" + userName);
				UserInfoBean user = UserPage.getUserInfoByUsername(userName);
				if (user == null) {
					return;
				}

				// Both a null and an empty nickname become "", so the TextView is never handed
				// null. The avatar URL below is treated the same way.
				if (!StringUtils.isNotEmpty(user.getNickname())) {
					nickName = "";
				} else {
					nickName = user.getNickname();
				}
				
				if (!StringUtils.isNotEmpty(user.getHttpico())) {
					avatar = "";
				} else {
					avatar = user.getHttpico();
				}
				
				// An empty account shows the "none" label; otherwise the account is shown after
				// the prefix.
				if(StringUtils.isEmpty(user.getAccount())){
					account = "智联信号：无";
				}else{
					account = "智联信号:"+user.getAccount();
				}
				
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
				
			}
		}.start();
		
	}
	
	/**
	 * Tags the view with its URL so the asynchronous callback paints only a view that still
	 * expects this URL. A bitmap returned at once from the loader is shown immediately. An empty
	 * or null URL leaves the view blank.
	 */
	private void showTopicImage(ImageView imgView, final String url_avatar) {
		imgView.setTag(url_avatar);
		final String url = url_avatar;
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bmp = imageLoader.loadImage(imgView, url, 2,	new ImageLoader.ImageDownloadedCallBack() {
						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							// The tag holds the very String captured here, so a view that has
							// since been given another URL is left alone.
							if (imageView.getTag() == url_avatar) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			if (bmp != null) {
				imgView.setImageBitmap(bmp);
			} 
		}
	}

	/**
	 * Same tag-and-callback pattern as showTopicImage, using avatarLoader and fitting the whole
	 * picture inside the view.
	 */
	private void showUserAvatar(ImageView iv_userImg, final String url_avatar) {
		iv_userImg.setTag(url_avatar);
		iv_userImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bmp = avatarLoader.loadImage(iv_userImg, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
						@Override
						public void onImageDownloaded(ImageView imageView,Bitmap bitmap) {
							if (imageView.getTag() == url_avatar) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
			if (bmp != null) {
				iv_userImg.setImageBitmap(bmp);
			}
		}
	}
    
		/**
		 * The custom layout is installed on the dialog's window after show(). Each option starts
		 * an activity for a result with its own request code and then closes the dialog.
		 */
		private void showPhotoDialog() {
			final AlertDialog dlg = new AlertDialog.Builder(this.getActivity()).create();
			dlg.show();
			Window window = dlg.getWindow();
			imageName = SystemInit.getCurrentUsername()+".jpg";
			window.setContentView(R.layout.alertdialog);
			TextView takePic = (TextView) window.findViewById(R.id.tv_content1);
			takePic.setText("拍照");
			takePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image into this file, and onActivityResult reads
					// it back from the same path to crop it.
					File file = new File("/sdcard/LIM/avatar/", imageName);
					Uri imageUri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
					dlg.cancel();
				}

			});
			TextView Localpic = (TextView) window.findViewById(R.id.tv_content2);
			Localpic.setText("相册");
			Localpic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
					intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intentFromGallery,PHOTO_REQUEST_GALLERY);	
					dlg.cancel();
				}
			});
			LinearLayout default_pic = (LinearLayout) window.findViewById(R.id.ll_content3);
			TextView defaultpic = (TextView) window.findViewById(R.id.tv_content3);
			default_pic.setVisibility(View.VISIBLE);
			defaultpic.setText("选择默认");
			defaultpic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent choseDefaultAvatar =new Intent(getActivity().getApplicationContext(),ChooseDefaultAvatarActivity.class);
					startActivityForResult(choseDefaultAvatar, PHOTO_DEFAULT_IMAGE);
					dlg.cancel();
				}
			});
		}
		/**
		 * Continues the avatar flow: a camera or gallery result goes to the cropper, a crop result
		 * is uploaded, and a default image is saved to the avatar file and then uploaded. Uploads
		 * run on new threads because they make network calls.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

            switch (requestCode) {
            case PHOTO_REQUEST_TAKEPHOTO:

                    // Only a successful capture is cropped; the crop input is the file the camera
                    // just wrote.
                    if (resultCode == Activity.RESULT_OK) startPhotoZoom(Uri.fromFile(new File("/sdcard/LIM/avatar/", imageName)), 600);

                    break;

            case PHOTO_REQUEST_GALLERY:

            // Proceeds whenever the picker returned an Intent, taking the chosen image's Uri from
            // it.
            if (data != null){

                startPhotoZoom(data.getData(), 600);

            }

            break;

            case PHOTO_REQUEST_CUT:

            	// The cropper wrote its output to the avatar file named imageName, and that is the
            	// file uploaded here.
            	if (resultCode == Activity.RESULT_OK) new Thread() {
    				public void run() {
    					try {
    						updateAvatarInServer(imageName);
    					} catch (FileNotFoundException e) {
    						Log.e("MyUserInfoActivity", e.getMessage());
    						e.printStackTrace();
    					}
    				}
    			}.start();
            	

            break;
            case PHOTO_DEFAULT_IMAGE:
				if (data != null) {
					// The chooser returns its pick as a "bitmap" extra, which is written to the
					// avatar file so the same upload path can be used.
					Bitmap bitmap = data.getParcelableExtra("bitmap");
		    		FileUtil fileUtil = new FileUtil(getActivity().getApplicationContext(),"/sdcard/LIM/avatar/");
		    		fileUtil.saveBitmap(imageName, bitmap);
	            	new Thread() {
	    				public void run() {
	    					try {
	    						updateAvatarInServer(imageName);
	    					} catch (FileNotFoundException e) {
	    						Log.e("MyUserInfoActivity", e.getMessage());
	    						e.printStackTrace();
	    					}
	    				}
	    			}.start();
				}
				
		   }

            super.onActivityResult(requestCode, resultCode, data);

    }



    /**
     * Asks the system cropper for a square 1:1 crop scaled to size by size pixels, for example
     * 600x600 as called here. With return-data false, the result goes to the output Uri, which is
     * the avatar file, and is not carried back in the Intent.
     */
    private void startPhotoZoom(Uri uri, int size) {

        Intent intent = new Intent("com.android.camera.action.CROP");

            intent.setDataAndType(uri, "image/*");

            File file = new File("/sdcard/LIM/avatar/", imageName);
            intent.putExtra("crop", "true");

            intent.putExtra("aspectX", 1);

            intent.putExtra("aspectY", 1);

            intent.putExtra("outputX", size);

            intent.putExtra("outputY", size);

            intent.putExtra("scale", true);

            intent.putExtra("scaleUpIfNeeded", true);

            intent.putExtra("return-data", false);

            Uri uriFile = Uri.fromFile(file);

            intent.putExtra("output", uriFile);

            intent.putExtra("outputFormat",

              Bitmap.CompressFormat.PNG.toString());

            intent.putExtra("noFaceDetection", true);

            startActivityForResult(intent, PHOTO_REQUEST_CUT);

    }

	
	/**
	 * Runs on a worker thread. If the avatar file exists, it uploads it with the username, a head
	 * flag and a digest built from the username. On result 1 it deletes the local file, drops the
	 * old avatar from the cache and passes the first returned "httpico" URL to
	 * updateUserImgInServer; otherwise it dismisses the progress dialog.
	 */
	private void updateAvatarInServer(final String fileName)
			throws FileNotFoundException {
		File file = new File("/sdcard/LIM/avatar/" + fileName);
		if (file.exists()) {
			String userName = SystemInit.getCurrentUsername();
			Map<String, Object> params = new HashMap<String, Object>();
			String digest = ParamTools.getdigest(userName + "$1");
			params.put("username", userName);
			params.put("ishead", "1");
			params.put("digest", digest);
			com.alibaba.fastjson.JSONObject result = RetrofitTools.fileUpload(params, file);
			Log.i("MyUserInfoActivity",	"updateAvatarInServer Result:" + result);
			if (result.getInteger("result") == 1) {
				file.delete();
				// Evicts the URL of the avatar being replaced, before the field is overwritten
				// with the new one.
				avatarLoader.removeImgCache(avatar);
				com.alibaba.fastjson.JSONArray list = result.getJSONArray("list");
				com.alibaba.fastjson.JSONObject jsonImgs = (com.alibaba.fastjson.JSONObject) list.get(0);
				String userico = jsonImgs.getString("httpico");
				updateUserImgInServer(userico);
			} else {
				dialog.dismiss();
			}
		}
		isAvatarUpdating = false;
	}
	
	/**
	 * Saves the new avatar URL on the server with transcode 2006, comparing the result as the
	 * string "1". On success it stores the URL, evicts any cached copy so the image is fetched
	 * fresh, and posts message 1 to redraw the name, account and avatar.
	 */
	private void updateUserImgInServer(final String userImgUrl) {
		String userName = SystemInit.getCurrentUsername();
		com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
		object.put("transcode", 2006);
		object.put("imgUrl", userImgUrl);
		object.put("userName", userName);

		com.alibaba.fastjson.JSONObject result = RetrofitTools.dataTrans(object.toJSONString());
		if (result.get("result") != null && "1".equals(result.getString("result"))) {
				FragmentDepartment.this.avatar = userImgUrl;
				avatarLoader.removeImgCache(FragmentDepartment.this.avatar);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
		}
		Log.i("MyUserInfoActivity", "updateUserImgInServer Result:" + result);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			loadData();
		}
	}
	
	private void freshAdviserBroadcast(){

    	freshAdviserReceiver = new FreshAdviserReceiver();
        // Only broadcasts with this exact action reach the receiver. Priority 10 sets its place
        // among receivers of an ordered broadcast.
        IntentFilter filter = new IntentFilter("broadcast_fresh_adviser");
        filter.setPriority(10);
        getActivity().registerReceiver(freshAdviserReceiver, filter);
	}

	/**
	 * Any matching broadcast reloads all four sections, not only the adviser grid.
	 */
	private class FreshAdviserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		
			loadData();
		
		}
	}
	
	@Override
	public void onResume() {
		 // Reloads on every resume, so edits made in the profile, description or theme screens
		 // opened from here appear on return.
		 loadData();
		super.onResume();
	}

	
}
