/*
 * Loads a local image file in the background and shows it in a PhotoView, with a ProgressBar shown
 * while it decodes. onPreExecute sets which view is visible, doInBackground decodes the file
 * through ImageUtils at the stored width and height, and onPostExecute shows the view, caches the
 * bitmap under its path and displays it.
 */
package cn.galtevio.im.heuristic.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import cn.galtevio.im.heuristic.app.widget.PhotoView;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.cache.BitmapCache;
import cn.galtevio.im.heuristic.utils.ImageUtils;

import java.io.File;

/**
 * 加载本地大图片
 * 
 * 
 */
public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {
	private PhotoView photoView;
	private ProgressBar pb;
	private String path;
	private Context context;
	private int width;
	private int height;

	public LoadLocalBigImgTask(Context context, String path,
			PhotoView photoView, ProgressBar pb, int width, int height) {
		this.context = context;
		this.path = path;
		this.photoView = photoView;
		this.pb = pb;
		this.width = width;
		this.height = height;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The spinner is shown only when there is a file to decode. For a missing path the view is
		// shown at once, because the result will be the fallback drawable.
		if (new File(path).exists()) {
			pb.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.INVISIBLE);
		} else {
			pb.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Void... arg0) {
		return new ImageUtils()
				.getImageThumbnail(path, width, height);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		pb.setVisibility(View.INVISIBLE);
		photoView.setVisibility(View.VISIBLE);

		// A decoded bitmap is stored in the shared BitmapCache, keyed by the file path. The
		// fallback drawable is not cached, so a later load of the same path tries to decode it
		// again.
		if (result != null) {
			BitmapCache.getInstance().putBitmap(path, result);
		} else {
			result = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.signin_local_gallry);
		}
		photoView.setImageBitmap(result);
	}
}
