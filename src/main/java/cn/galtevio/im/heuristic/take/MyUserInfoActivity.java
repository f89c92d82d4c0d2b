/*
 * Shows and edits the current user's profile. Each time the screen resumes, a worker thread
 * fetches the user's record, normalises each field into the activity's string fields and posts
 * message 1 to the main-thread handler, which copies them into the text views and loads the
 * avatar. Tapping a row opens an editing screen seeded with that field's current text; tapping the
 * avatar row offers camera, gallery or a default image instead. Camera and gallery pictures pass
 * through a square crop into one file named after the user, and that file or a saved default image
 * is uploaded on a worker thread. The returned image URL is then written to the server profile
 * before the handler redraws the screen.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.page.UserPage;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.utils.FileUtil;
import cn.galtevio.im.heuristic.utils.ParamTools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MyUserInfoActivity extends Activity {

    /**
     * 使用照相机拍照获取图片
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    /**
     * 使用相册中的图片
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /**
     * 剪裁图片
     */
    private static final int PHOTO_REQUEST_CUT = 3;
    /**
     * 更新账号
     */
    private static final int UPDATE_ACCOUNT = 4;
    /**
     * 更新昵称
     */
    private static final int UPDATE_NICK = 5;
    /**
     * 更新性别
     */
    private static final int UPDATE_SEX = 6;
    /**
     * 更新地区
     */
    private static final int UPDATE_REGION = 7;
    /**
     * 更新签名
     */
    private static final int UPDATE_AUTOGRAPH = 8;

    /**
     * 选择默认图片
     */
    private static final int PHOTO_DEFAULT_IMAGE = 44;

    private ImageView iv_avatar;

    /**
     * Caches avatar bitmaps by URL; entries are evicted by URL whenever the avatar changes, so a
     * redraw does not reuse a stale image.
     */
    private AvatarLoader avatarLoader;

    /**
     * Set each time the photo dialog opens to the username plus ".jpg", e.g. "u1.jpg". The camera
     * output, crop output, saved default image and uploaded file all use this name, so each path
     * overwrites the same file under the avatar directory.
     */
    private String imageName;

    /**
     * 用户信息
     */
    private String nickName;
    /**
     * URL of the current avatar, or "" when the profile has none, in which case showUserAvatar
     * loads nothing. The upload methods read it as the old URL to evict before replacing it.
     */
    private String avatar;
    private String sex;
    private String account;
    private String region;
    private String autograph;

    /**
     * Created in onCreate; the code here only dismisses it, when an upload reports a result other
     * than 1.
     */
    private ProgressDialog dialog;

    /**
     * 头像布局
     */
    private RelativeLayout re_avatar;
    /**
     * 昵称布局
     */
    private RelativeLayout re_name;
    /**
     * 账号布局
     */
    private RelativeLayout re_account;
    /**
     * 性别布局
     */
    private RelativeLayout re_sex;
    /**
     * 地区布局
     */
    private RelativeLayout re_region;
    /**
     * 签名布局
     */
    private RelativeLayout re_autograph;

    /**
     * 用户昵称
     */
    private TextView tv_name;
    /**
     * 用户账号
     */
    private TextView tv_account;
    /**
     * 用户性别
     */
    private TextView tv_sex;
    /**
     * 用户地区
     */
    private TextView tv_region;
    /**
     * 用户签名
     */
    private TextView tv_autograph;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initView, because every findViewById there would return
        // null without the inflated layout. Profile data is not loaded here; onResume does that.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        avatarLoader = new AvatarLoader(MyUserInfoActivity.this);
        dialog = new ProgressDialog(MyUserInfoActivity.this);
        initView();
    }


    /**
     * Each row gets its own MyListener, but all share one onClick that dispatches on the clicked
     * view's id.
     */
    private void initView() {
        re_avatar = findViewById(R.id.re_myinfo_avatar);
        re_name = findViewById(R.id.re_myinfo_name);
        re_account = findViewById(R.id.re_myinfo_account);
        re_sex = findViewById(R.id.re_myinfo_sex);
        re_region = findViewById(R.id.re_myinfo_region);
        re_autograph = findViewById(R.id.re_myinfo_autograph);
        re_avatar.setOnClickListener(new MyListener());
        re_name.setOnClickListener(new MyListener());
        re_account.setOnClickListener(new MyListener());
        re_sex.setOnClickListener(new MyListener());
        re_region.setOnClickListener(new MyListener());
        re_autograph.setOnClickListener(new MyListener());

        tv_name = findViewById(R.id.tv_myinfo_name);
        tv_sex = findViewById(R.id.tv_myinfo_sex);
        tv_account = findViewById(R.id.tv_myinfo_account);
        tv_region = findViewById(R.id.tv_myinfo_region);
        tv_autograph = findViewById(R.id.tv_myinfo_autograph);

        iv_avatar = findViewById(R.id.iv_myinfo_avatar);
    }

    /**
     * Each editor receives the text currently shown as an extra so it starts from that value. The
     * request code passed here is the one matched later in onActivityResult.
     */
    class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.re_myinfo_avatar) {
                showPhotoDialog();
            } else if (id == R.id.re_myinfo_name) {
                intent = new Intent(MyUserInfoActivity.this, UpdateNickActivity.class);
                intent.putExtra("nickName", tv_name.getText().toString());
                startActivityForResult(intent, UPDATE_NICK);
            } else if (id == R.id.re_myinfo_account) {
                intent = new Intent(MyUserInfoActivity.this, UpdateAccountActivity.class);
                intent.putExtra("account", tv_account.getText().toString());
                startActivityForResult(intent, UPDATE_ACCOUNT);
            } else if (id == R.id.re_myinfo_sex) {
                intent = new Intent(MyUserInfoActivity.this, UpdateSexActivity.class);
                intent.putExtra("sex", tv_sex.getText().toString());
                startActivityForResult(intent, UPDATE_SEX);
            } else if (id == R.id.re_myinfo_region) {
                intent = new Intent(MyUserInfoActivity.this, UpdateRegionActivity.class);
                intent.putExtra("region", tv_region.getText().toString());
                startActivityForResult(intent, UPDATE_REGION);
            } else if (id == R.id.re_myinfo_autograph) {
                intent = new Intent(MyUserInfoActivity.this, UpdateAutographActivity.class);
                intent.putExtra("autograph", tv_autograph.getText().toString());
                startActivityForResult(intent, UPDATE_AUTOGRAPH);
            }
        }
    }

    /**
     * Built during construction on the main thread, so its messages run on the main looper where
     * views may be touched. Message 1 copies the loaded fields into the views, -1 shows a
     * network-unavailable toast, and 2 sets the name view from a String in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                tv_name.setText(nickName);
                tv_account.setText(account);
                tv_sex.setText(sex);
                tv_region.setText(region);
                tv_autograph.setText(autograph);
                showUserAvatar(iv_avatar, avatar);
            }
            if (msg.what == -1) {
                Toast.makeText(getApplicationContext(), "网络不可用", Toast.LENGTH_LONG).show();
            }
            if (msg.what == 2) {
                String response = (String)msg.obj;
                tv_name.setText(response);
            }

        }
    };

    /**
     * Runs the lookup on a new thread so the network call stays off the main thread. If the lookup
     * returns null, nothing is posted and the views keep their previous text. Text fields become
     * "" when empty, so the handler never passes null to setText.
     */
    private void loadData() {
        Log.i("MyUserInfoActivity", "获取用户基本信息");
        new Thread() {
            public void run() {
                String userName = SystemInit.getCurrentUsername();
                Log.i("MyUserInfoActivity", "查询用户信息：" + userName);
                UserInfoBean bean = UserPage.getUserInfoByUsername(userName);
                if(bean == null){
                    return;
                }
                if(StringUtils.isNotEmpty(bean.getNickname())){
                    nickName = bean.getNickname();
                }else{
                    nickName = "";
                }
                if(StringUtils.isNotEmpty(bean.getHttpico())){
                    avatar = bean.getHttpico();
                }else{
                    avatar = "";
                }
                if(StringUtils.isEmpty(bean.getAccount())){
                    account = "";
                }else{
                    account = bean.getAccount();
                }
                // A sex value of 1 maps to 男 and 2 to 女. Any other non-null value leaves sex as it
                // was from the previous load, which is null on the first load.
                if(bean.getSex() != null){
                    if(1 == bean.getSex()){
                        sex = "男";
                    }
                    if(2 == bean.getSex()){
                        sex = "女";
                    }
                }else{
                    sex = "";
                }
                // Parts are appended with spaces. Province "P", city "C" and an empty area give "P
                // C"; an empty province with city "C" gives " C", with a leading space.
                region = "";
                if(StringUtils.isNotEmpty(bean.getProvince())){
                    region = bean.getProvince();
                }
                if(StringUtils.isNotEmpty(bean.getCity())){
                    region = region + " " + bean.getCity();
                }
                if(StringUtils.isNotEmpty(bean.getArea())){
                    region = region + " " + bean.getArea();
                }
                if(StringUtils.isNotEmpty(bean.getAutograph())){
                    autograph = bean.getAutograph();
                }else{
                    autograph = "";
                }
                // Posted only after every field is assigned, so the handler always sees a complete
                // set.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }.start();

    }

    /**
     * 上传剪裁后的头像并更新服务器中用户头像
     */
    private void updateAvatarInServer(final String fileName) throws FileNotFoundException {
        // Called from a worker thread because it makes blocking network calls. If the file does
        // not exist, nothing happens and the progress dialog is left as it is. The digest is
        // computed from the username followed by "$1".
        File file = new File("/sdcard/LIM/avatar/" + fileName);
        if (file.exists()) {
            String userName = SystemInit.getCurrentUsername();
            //添加数字签名
            String digest = ParamTools.getdigest(userName + "$1");
            Map<String, Object> paramMaps = new HashMap<>();
            paramMaps.put("username", userName);
            paramMaps.put("ishead", "1");
            paramMaps.put("digest", digest);
            JSONObject imgResult = RetrofitTools.fileUpload(paramMaps, file);
            Log.i("MyUserInfoActivity" , "updateAvatarInServer Result:" + imgResult);
            // On result 1, the new URL is read as httpico from the first element of list. The old
            // URL is evicted from the cache before updateUserImgInServer records the new one; any
            // other result only dismisses the dialog.
            if (imgResult.getInteger("result") == 1) {
                String oldAvatarUrl = avatar;
                JSONArray list = imgResult.getJSONArray("list");
                JSONObject httpObj = (JSONObject) list.get(0);
                String httpico = httpObj.getString("httpico");
                avatarLoader.removeImgCache(oldAvatarUrl);
                //更新用户头像
                updateUserImgInServer(httpico);
            }else {
                dialog.dismiss();
            }
        }
    }

    /**
     * 上传选择的默认头像并更新服务器中用户头像
     */
    private void updateAvatarInServerRemain(final String fileName) throws FileNotFoundException {
        // Follows exactly the same upload sequence as updateAvatarInServer and is used for a
        // chosen default image, which onActivityResult has already saved into the same file.
        File file = new File("/sdcard/LIM/avatar/" + fileName);
        if (file.exists()) {
            String userName = SystemInit.getCurrentUsername();
            //添加数字签名
            String digest = ParamTools.getdigest(userName + "$1");
            Map<String, Object> paramMaps = new HashMap<>();
            paramMaps.put("username", userName);
            paramMaps.put("ishead", "1");
            paramMaps.put("digest", digest);
            JSONObject imgResult = RetrofitTools.fileUpload(paramMaps, file);
            Log.i("MyUserInfoActivity" , "updateAvatarInServer Result:" + imgResult);
            if (imgResult.getInteger("result") == 1) {
                String oldAvatarUrl = avatar;
                JSONArray list = imgResult.getJSONArray("list");
                JSONObject httpObj = (JSONObject) list.get(0);
                String httpico = httpObj.getString("httpico");
                avatarLoader.removeImgCache(oldAvatarUrl);
                //更新用户头像
                updateUserImgInServer(httpico);
            }else {
                dialog.dismiss();
            }
        }
    }

    /**
     * 更新服务器信息中用户头像
     */
    private void updateUserImgInServer(final String uri) {
        // Sends a transcode 2006 request carrying the new image URL. Only when the result field
        // equals the string "1" does it store the URL in avatar and post message 1; any other
        // result is only logged. Evicting the new URL forces avatarLoader to fetch the image
        // instead of using any bitmap already cached under that URL.
        String userName = SystemInit.getCurrentUsername();
        JSONObject paramObj = new JSONObject();
        paramObj.put("transcode", 2006);
        paramObj.put("imgUrl", uri);
        paramObj.put("userName", userName);
        JSONObject result = RetrofitTools.dataTrans(paramObj.toJSONString());
        if(result.get("result") != null && "1".equals(result.getString("result"))){
            avatar = uri;
            avatarLoader.removeImgCache(avatar);
            //更新用户头像
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessage(msg);
        }
        Log.i("MyUserInfoActivity" , "updateUserImgInServer Result:" + result);
    }

    /**
     * 弹出拍照对话框
     */
    private void showPhotoDialog() {
        // The dialog is shown first, and its window content is then replaced with the custom
        // three-option layout.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        //设置图片名（用于拍照）
        imageName = SystemInit.getCurrentUsername()+".jpg";
        window.setContentView(R.layout.alertdialog);
        //拍照
        TextView tv_photograph = window.findViewById(R.id.tv_content1);
        tv_photograph.setText("拍照");
        tv_photograph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //打开摄像头
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image straight into this file, so onActivityResult
                // rebuilds the same Uri instead of reading returned data.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/LIM/avatar/", imageName)));
                startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
                dlg.cancel();
            }
        });
        //相册
        TextView tv_album = window.findViewById(R.id.tv_content2);
        tv_album.setText("相册");
        tv_album.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //打开相册
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                //setDataAndType:先设置Data，然后设置Type
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                dlg.cancel();
            }
        });
        //默认图片资源
        LinearLayout llshow = window.findViewById(R.id.ll_content3);
        TextView tv_default_res = window.findViewById(R.id.tv_content3);
        // Makes the third option row visible in this layout.
        llshow.setVisibility(View.VISIBLE);
        tv_default_res.setText("选择默认");
        tv_default_res.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //打开默认头像选择页
                Intent intent = new Intent(getBaseContext(),ChooseDefaultAvatarActivity.class);
                startActivityForResult(intent, PHOTO_DEFAULT_IMAGE);
                dlg.cancel();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result requires RESULT_OK, while the gallery result checks only that data is
        // non-null. A finished crop starts the upload on a new thread because it performs network
        // calls. Nickname, account, region and signature results need no work here, since Android
        // calls onResume after this method and onResume reloads the profile. A sex result also
        // calls loadData directly.
        switch (requestCode) {
            case PHOTO_REQUEST_TAKEPHOTO:
                // 从相机返回的数据
                if (resultCode != RESULT_OK) {
                    break;
                }
                startPhotoZoom(Uri.fromFile(new File("/sdcard/LIM/avatar/", imageName)), 600);
                break;
            case PHOTO_REQUEST_GALLERY:
                // 从相册返回的数据
                if (data != null) {
                    // 得到图片的全路径
                    Uri uri = data.getData();
                    startPhotoZoom(uri, 600);
                }
                break;
            case PHOTO_REQUEST_CUT:
                // 从剪切图片返回的数据
                if (resultCode != RESULT_OK) {
                    break;
                }
                new Thread(){
                    public void run() {
                        try {
                            updateAvatarInServer(imageName);
                        } catch (FileNotFoundException e) {
                            Log.e("MyUserInfoActivity" , e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case UPDATE_NICK:

                break;
            case UPDATE_ACCOUNT:

                break;
            case UPDATE_REGION:

                break;
            case UPDATE_AUTOGRAPH:

                break;
            case UPDATE_SEX:
                loadData();
                break;
            case PHOTO_DEFAULT_IMAGE:
                if (data != null) {
                    // 得到选择的默认头像
                    Bitmap bitmap = data.getParcelableExtra("bitmap");
                    FileUtil fileUtil = new FileUtil(getBaseContext(), "/sdcard/LIM/avatar/");
                    fileUtil.saveBitmap(imageName, bitmap);
                    new Thread(){
                        public void run() {
                            try {
                                updateAvatarInServerRemain(imageName);
                            } catch (FileNotFoundException e) {
                                Log.e("MyUserInfoActivity" , e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 调用剪切图片
     *
     * @param uri
     * @param outputX
     */
    private void startPhotoZoom(Uri uri, int outputX) {
        // Requests a 1:1 crop whose width and height both equal outputX, so 600 gives 600×600.
        // With return-data false and EXTRA_OUTPUT set, the cropped image is written to the
        // imageName file rather than returned in the intent, which is the file
        // updateAvatarInServer uploads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        File file = new File("/sdcard/LIM/avatar/", imageName);
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputX);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * 以 MMddHHmmssSS 格式返回当前时间
     */
    private String getNowTime() {
        Date now = new Date(System.currentTimeMillis());// 获取当前时间
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmssSS");

        return sdf.format(now);
    }


    /**
     * Closes the screen; it takes a View so it can act as a click handler.
     */
    public void back(View view) {
        finish();
    }

    /**
     * 显示用户头像
     * @param iv
     * @param urlAvatar
     */
    private void showUserAvatar(ImageView iv, final String urlAvatar) {
        // The tag is set to the URL before loading so the asynchronous callback can tell whether
        // the view still wants this image. The callback draws only while the tag is this same URL
        // object, so a later call for another URL takes over the view. A non-null return means the
        // bitmap was already available and is drawn at once; a null or empty URL leaves the
        // current image unchanged.
        iv.setTag(urlAvatar);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if(urlAvatar != null && !urlAvatar.equals("")){
            final Bitmap bitmap = avatarLoader.loadImage(iv, urlAvatar,
                    new AvatarLoader.ImageDownloadedCallBack() {
                        public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                            if (imageView.getTag() == urlAvatar) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloads the profile every time the screen comes to the front, including on return from
        // each editing screen.
        loadData();
        super.onResume();
    }

}
