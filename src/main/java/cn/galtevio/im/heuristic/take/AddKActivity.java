/*
 * Collects a real name, an ID card number and a photo of the ID card, then submits them as an
 * application. The photo comes from the camera or the gallery, is cropped, and is saved under
 * /sdcard/LIM/img/ with the name held in imageName. The send button runs addK on a worker thread.
 * addK validates the input, uploads the photo, then posts the request. Every outcome returns to
 * the UI thread through the handler.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.ConfigParam;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 申请成为KOL
 */
public class AddKActivity  extends Activity{
	
	private Button btn_sent_applay;//发送按钮
	private EditText et_account_name;//真实姓名
	private EditText et_idCard_no;//身份证号码

	private ImageView iv_idcard;  //本地显示身份证照片ImageView
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to chain
	 * camera or gallery into crop, and crop into preview.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果

	/**
	 * Set when the user picks camera or album. The camera target, the crop output and the file
	 * uploaded by addK all use this one name, so the three steps meet at the same path.
	 */
	private String imageName; //图片保存名称
	

    /**
     * Receives results posted by addK from the worker thread. what 1 shows the server's reason and
     * closes the screen. what -1 shows an error and leaves the form open for another try.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int duraction=2000;
				Toast.makeText(AddKActivity.this, msg.obj+"", duraction).show();
				finish();
				break;
			case -1:
				int duraction1=Toast.LENGTH_LONG;
				Toast.makeText(AddKActivity.this, msg.obj+"", duraction1).show();
				break;
			}
			
		}
    	
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_k);
		et_account_name = (EditText) findViewById(R.id.et_account_name);
		et_idCard_no = (EditText) findViewById(R.id.et_idCard_no);
		btn_sent_applay = (Button) findViewById(R.id.btn_sent_applay);
		iv_idcard = (ImageView) findViewById(R.id.iv_idcardimg);
		
		iv_idcard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCamera();
			}
		});
		
		btn_sent_applay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The username is read on the UI thread before the worker starts. addK uses the
				// results of RetrofitTools calls directly, so it must not run on the main thread.
				final String username = SystemInit.getCurrentUsername();
				new Thread(){
					public void run() {
						addK(username);
					}
				}.start();
			}
		});
		
	}
	
	/**
	 * Steps run in a fixed order: field checks, photo upload, submit. Each failure posts what -1
	 * and returns at once, so the submit request goes out only when a photo was uploaded and a
	 * non-empty address came back.
	 */
	public void addK(String  username){
		String accountName = et_account_name.getText().toString().trim();  //真实姓名
		String idCardNo = et_idCard_no.getText().toString().trim();  //身份证号码
		// One Message serves all early-exit paths, and each path sends it at most once before
		// returning.
		Message message=new Message();
		if(StringUtils.isEmpty(accountName)||StringUtils.isEmpty(idCardNo)){
			message.obj="身份信息不可为空";
			message.what=-1;
			handler.sendMessage(message);
			return;
		}

		// 15位或18位身份证号码
		if(!idCardNo.matches("(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x|Y|y)$)")){
			// Reached when the number is not 15 digits, 18 digits, or 17 digits plus X, x, Y or y.
			// For example, 16 digits fails, and 17 digits ending in X passes.
			message.obj="身份证号码不正确";
			message.what=-1;
			handler.sendMessage(message);
			return;
		}
		File file = null;
		
		// The file is used only if capture or crop actually wrote something at the shared path.
		// Otherwise file stays null and the check below reports a missing photo.
		if(imageName!="" && new File("/sdcard/LIM/img/"+imageName).exists()){
			Log.i("url", ConfigParam.UPLOAD_URL);
			file = new File("/sdcard/LIM/img/"+imageName);
		}

		String idcardIco =null;
		if(file != null && file.exists()){
			// The digest covers username plus "$3", which matches the ishead value "3" sent in the
			// same form.
			String digest = ParamTools.getdigest(username+"$3");
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("username", username);
			map.put("ishead", "3");
			map.put("digest", digest);
			map.put("idcardNo", et_idCard_no.getText().toString().trim());
			JSONObject uploadJson = RetrofitTools.fileUpload(map, file);
			// Any result other than 1 counts as a failed upload.
			if(uploadJson.getInteger("result") != 1){
				message.obj="身份证上传失败";
				message.what=-1;
				handler.sendMessage(message);
				return;
			}
			
			Log.i("list", uploadJson.getString("list"));
			
			// The list field arrives as a JSON string. The httpico of its first entry becomes the
			// photo address sent with the application.
			JSONArray list = JSON.parseArray(uploadJson.getString("list"));
			if(list.size()>0){
				idcardIco =list.getJSONObject(0).getString("httpico");
			}else{
				message.obj="身份证上传失败";
				message.what=-1;
				handler.sendMessage(message);
				return;
			}
			
		}
		
		// Covers both a missing local file and an upload that gave back an empty address.
		if(StringUtils.isEmpty(idcardIco)){
			message.what=-1;
			message.obj="必须上传身份证照片";
			handler.sendMessage(message);
			return;
		}
		
		JSONObject requestJson=new JSONObject();
		// The name, the ID number and the uploaded photo address go out together under transcode
		// 1300.
		requestJson.put("username", username);
		requestJson.put("transcode", 1300);
		requestJson.put("accountName", accountName);
		requestJson.put("idCardNo", idCardNo);
		requestJson.put("idcardIco", idcardIco);
		JSONObject resultJson = RetrofitTools.dataTrans(requestJson.toJSONString());
		// On success the server's reason is shown and the handler closes the activity. On failure
		// the reason is appended to the error text.
		if(resultJson.getInteger("result")==1){
			message=new Message();
			message.what=1;
			message.obj=resultJson.getString("reason");
			handler.sendMessage(message);
		}else{
			message=new Message();
			message.what=-1;
			message.obj="KOL申请发送失败，"+resultJson.getString("reason");
			handler.sendMessage(message);
		}
		
		
	}
	
	

	/**
	 * 显示照相机选择对话框
	 */
	private void showCamera(){
		// The dialog is shown first so that its window exists before its content view is replaced
		// with the custom layout.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,alertdialog.xml文件中定义view内容
		window.setContentView(R.layout.alertdialog);

		TextView tvTakePhoto = (TextView) window.findViewById(R.id.tv_content1);
		tvTakePhoto.setText("拍照");
		tvTakePhoto.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// 调用系统的拍照功能
				imageName = getNowTime()+ ".png";
				// EXTRA_OUTPUT makes the camera write the full image to the shared path, so
				// onActivityResult can find it by imageName without reading the returned Intent.
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File("/sdcard/LIM/img/",imageName);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(file));
				startActivityForResult(intentFromCapture,
						PHOTO_REQUEST_TAKEPHOTO);
				dlg.cancel();
			}
		});

		TextView tvAlbum = (TextView) window.findViewById(R.id.tv_content2);
		tvAlbum.setText("相册");
		tvAlbum.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// The album path also sets imageName, even though the picked image stays where it
				// is, so that the crop step has a place to write its output.
				imageName = getNowTime() + ".png";
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
				intentFromGallery.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*"); // 设置文件类型
				startActivityForResult(intentFromGallery,
						PHOTO_REQUEST_GALLERY);
				dlg.cancel();
			}
		});

	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, and super is called only for RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {  
            switch (requestCode) {  
            case PHOTO_REQUEST_TAKEPHOTO:    //调用系统照相机拍照请求
            	// The camera result is cropped in place, because its input and the crop output are
            	// the same file.
            	startPhotoZoom(Uri.fromFile(new File("/sdcard/LIM/img/",imageName)));  
                break;   
            case  PHOTO_REQUEST_GALLERY :    //相册返回
            	// A gallery result without data is dropped, and no crop starts.
            	if(data!=null){
            		Uri uri = data.getData();
            		startPhotoZoom(uri);  
            	}
                break;   
            case PHOTO_REQUEST_CUT:        //图片剪裁返回
            	// Crop sets return-data to false, so the preview is decoded from the file written
            	// to EXTRA_OUTPUT rather than taken from the Intent.
            	String filePath = "/sdcard/LIM/img/"+imageName;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                iv_idcard.setImageBitmap(bitmap);
                break;   
            }   
            super.onActivityResult(requestCode, resultCode, data);  
        }  
	}

	/** 
     * 图片裁剪处理 
     * @param uri
     */
    private void startPhotoZoom(Uri uri) {
        // The crop asks for an 8:5 selection scaled to 800x600 and saved as PNG at the shared
        // path. Its result comes back as PHOTO_REQUEST_CUT.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 8);  
        intent.putExtra("aspectY", 5);  
        intent.putExtra("outputX", 800);  
        intent.putExtra("outputY", 600);  
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true); 
        intent.putExtra("return-data", false);  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/LIM/img/",imageName)));
        
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString()); 
        intent.putExtra("noFaceDetection", true);  
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
	
	/**
	 * Builds the file name from month, day, hour, minute, second and milliseconds, with no year. A
	 * millisecond value of 5 gives "05" and 123 gives "123", so names depend only on the time of
	 * the click.
	 */
	private String getNowTime(){
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmssSS");
		return format.format(date);
	}

	
	/**
	 * Takes a View so it can serve as a click handler. It closes the screen.
	 */
	public void back(View  v){
		finish();
	}

}
