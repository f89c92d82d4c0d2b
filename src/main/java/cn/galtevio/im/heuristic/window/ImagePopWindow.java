/*
 * A one-item menu that saves the shown picture to local storage. setImage must supply the file
 * name and bitmap before the item is tapped. saveImage refuses while the bitmap is null, writes
 * the bitmap through FileUtil, and reports success only if the file can be found afterwards.
 */
package cn.galtevio.im.heuristic.window;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.galtevio.im.heuristic.constant.CommonConstant;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.utils.FileUtil;

/**
 * 看大图页的菜单：保存图片到 /sdcard/LIM/img/。
 */
public class ImagePopWindow extends PopupWindow {

	private final Activity context;
	private String fileName;
	private Bitmap bitmap;

	public ImagePopWindow(Activity context) {
		this.context = context;
		View conentView = LayoutInflater.from(context).inflate(R.layout.image_popup_window, null);
		setContentView(conentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.style.AnimationPreview);

		// The menu closes after the save whatever the outcome, because saveImage shows its own
		// toast.
		conentView.findViewById(R.id.re_pop_save_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImage();
				dismiss();
			}
		});
	}

	/**
	 * @param fileName 保存用的文件名
	 * @param bitmap   显示中的图片，还没下载完时为 null
	 */
	public void setImage(String fileName, Bitmap bitmap) {
		this.fileName = fileName;
		this.bitmap = bitmap;
	}

	private void saveImage() {
		if (bitmap == null) {
			Toast.makeText(context, "图片还没有加载完成", Toast.LENGTH_SHORT).show();
			return;
		}
		FileUtil fileUtil = new FileUtil(context, CommonConstant.LOCAL_IMG_URL);
		// getAbsolutePath 会建好目录
		String dir = fileUtil.getAbsolutePath();
		fileUtil.saveBitmap(fileName, bitmap);
		// Success is judged by looking for the file afterwards, not by a result from saveBitmap.
		if (fileUtil.isBitmapExists(fileName)) {
			Toast.makeText(context, "图片已保存到" + dir + fileName, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 在 parent 下方弹出；已显示时关闭。
	 */
	public void showPopupWindow(View parent) {
		// The same toggle as the other menus: a second call while it shows closes it.
		if (!isShowing()) {
			showAsDropDown(parent, 0, 0);
		} else {
			dismiss();
		}
	}
}
