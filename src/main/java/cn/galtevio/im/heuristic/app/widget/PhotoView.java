/*
 * ImageView subclass with only the inflation constructor; its display settings come from the
 * layout attributes passed in.
 */
package cn.galtevio.im.heuristic.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 看大图用的 ImageView：图片居中完整显示（布局里的 fitCenter）。
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
