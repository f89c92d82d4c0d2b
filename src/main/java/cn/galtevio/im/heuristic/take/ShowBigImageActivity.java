/*
 * Downloads an image from the URL passed as the imgUrl extra and shows it full screen in a
 * PhotoView. onCreate checks the URL, starts downloadImage on a worker thread, and wires the menu
 * icon to an ImagePopWindow that receives the file name and the downloaded bitmap. The worker
 * decodes the stream into the shared bitmap field and posts to the handler either code 1 with the
 * bitmap or code -1. The handler then hides the progress bar and shows the image or a failure
 * toast.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.galtevio.im.heuristic.app.widget.PhotoView;
import cn.galtevio.im.heuristic.utils.HTTPService;
import cn.galtevio.im.heuristic.window.ImagePopWindow;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

public class ShowBigImageActivity extends Activity {
	private PhotoView image;//大显示的图片
	private ProgressBar progressBar;
	private Bitmap bitmap;
	private String imgUrl; //网络图片
	//判断是否有下载
	private boolean isDownloaded;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		image = (PhotoView) findViewById(R.id.image);//显示大图
		progressBar = (ProgressBar) findViewById(R.id.pb_load_local); //加载进度条
		ImageView iv_menu=(ImageView)findViewById(R.id.iv_menu);//菜单
		imgUrl = getIntent().getExtras().getString("imgUrl");//获取图片的网络路径
		// An empty or null URL shows the default image and skips both the download and the menu
		// listener.
		if(StringUtils.isEmpty(imgUrl)){
			image.setImageResource(R.drawable.default_image);
			Toast.makeText(this, "图片获取失败", Toast.LENGTH_LONG).show();
            return;
        }
		
		
		Log.i("imgUrl", imgUrl);
         //加载下载的图片，用异步线程，加progressbar
		final String fileName=imgUrl.substring(imgUrl.lastIndexOf("/")+1);
		downloadImage(imgUrl);
		//弹出窗口
		iv_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImagePopWindow imagePopWindow = new ImagePopWindow(ShowBigImageActivity.this);
				// bitmap is null until the download thread finishes, so an early tap passes null
				// to the popup.
				imagePopWindow.setImage(fileName, bitmap);
				imagePopWindow.showPopupWindow(iv_menu);
			}
		});
	} 
	
	//退出
	public void back(View view) {
		finish();
	}

	private void downloadImage(final String imgUrl){
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				Log.i("aaaa",Thread.currentThread().getName()+" is running");
				InputStream is=HTTPService.getInstance().getStream(imgUrl);
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = false;
				// Decodes the full image, since inJustDecodeBounds is false; a failed decode
				// leaves bitmap null and leads to code -1.
				bitmap=BitmapFactory.decodeStream(is,null, option);
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {
						Log.w("ShowBigImageActivity", "close stream failed", e);
					}
				}
				if(bitmap!=null){
					Message message = new Message();
					message.what=1;
					message.obj=bitmap;
					handler.sendMessage(message);
				}else{
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressBar.setVisibility(View.GONE);
				Bitmap bitmap = (Bitmap) msg.obj;
				image.setImageBitmap(bitmap);
			}
			if (msg.what == -1) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(ShowBigImageActivity.this, "图片加载失败", Toast.LENGTH_LONG).show();
			}
		};
	};
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is set only when isDownloaded is true; otherwise finish returns the default
		// result.
		if(isDownloaded) {
			setResult(RESULT_OK);
		}
		finish();
	}
}
