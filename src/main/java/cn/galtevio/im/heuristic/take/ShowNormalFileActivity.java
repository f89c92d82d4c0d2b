/*
 * Downloads the file named by the intent's fileurl when the method extra is "1", streaming the
 * response body into a fixed folder on external storage. The handler passed to RetrofitFileTools
 * turns what-1 messages carrying total and progress into a percentage for the bar and text, and
 * hides both once the percentage reaches 100. A failed copy deletes the partial file and shows a
 * failure text.
 */
package cn.galtevio.im.heuristic.take;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galtevio.im.heuristic.retrofit.ApiService;
import cn.galtevio.im.heuristic.retrofit.RetrofitFileTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ShowNormalFileActivity extends Activity{
	
	private TextView down_text;
	private ProgressBar mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_normal_file);
		mProgress = (ProgressBar)findViewById(R.id.down_progress);
		down_text = (TextView) findViewById(R.id.down_text);
		// A missing method extra throws here; any other value starts no download.
		if (getIntent().getExtras().getString("method").equals("1")) {
			final String url = getIntent().getStringExtra("fileurl");
			Log.i("message", url);
			RetrofitFileTools retrofitFileTools = new RetrofitFileTools(handler);
			retrofitFileTools.getIRetrofit().create(ApiService.class).download(url)
					.enqueue(new retrofit2.Callback<ResponseBody>() {
						@Override
						public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
							File file = null;
							FileOutputStream fos = null;
							InputStream is = null;
							try {
								// A response with no body, such as one with an error status, shows
								// the failure text instead of writing a file.
								if (response.body() == null) {
									down_text.setVisibility(View.VISIBLE);
									down_text.setText("下载失败");
									return;
								}
								is = response.body().byteStream();
								String filename =null;
								//获取文件名
								if (url!=null){
									// The file name is everything after the last slash, so a URL
									// ending in /docs/a.pdf is saved as a.pdf.
									filename =url.substring(url.lastIndexOf("/")+1);
								}
								//创建文件夹
								File dir=new File("/sdcard/LIM/file/");
								if (!dir.exists()){
									dir.mkdirs();
								}
								file = new File("/sdcard/LIM/file/", filename);
								fos = new FileOutputStream(file);
								BufferedInputStream bis = new BufferedInputStream(is);
								// Copies in 1024-byte chunks until read returns -1 at the end of
								// the stream.
								byte[] buffer = new byte[1024];
								int len;
								while ((len = bis.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
									fos.flush();
								}
								fos.close();
								bis.close();
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
								// fos is non-null only after the file has been created, so only
								// then is the partial file deleted.
								if (fos != null) {
									file.delete();
								}
								down_text.setVisibility(View.VISIBLE);
								down_text.setText("下载失败");
							} finally {
								// Closing again after the explicit closes above does no harm; this
								// block also covers the early return and the exception path.
								try {
									if (fos != null) {
										fos.close();
									}
								} catch (IOException ignored) {
								}
								try {
									if (is != null) {
										is.close();
									}
								} catch (IOException ignored) {
								}
							}
							Log.i("Environment.getExternalStorageDirectory()", Environment.getExternalStorageDirectory().getAbsolutePath());
						}
						@Override
						public void onFailure(Call<ResponseBody> call, Throwable t) {
						}
					});
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (msg.what == 1) {
				long total = data.getLong("total");
				long progress = data.getLong("progress");
				// Float division keeps the fraction: progress 512 of total 2048 gives 25.
				int percent = (int) ((float) progress / total * 100);
				if (percent < 100) {
					down_text.setText(percent + "%");
					mProgress.setProgress(percent);
				} else {
					down_text.setVisibility(View.INVISIBLE);
					mProgress.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
}
