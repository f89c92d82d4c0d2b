/*
 * Fills one page of the expression grid. Each item is a drawable name, which getView turns into a
 * resource id at runtime and shows in a reused or newly inflated row.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cn.galtevio.im.heuristic.take.R;

import java.util.List;

/**
 * 表情面板一页的格子。每项是 drawable 的名字（ee_1 ... ee_35，最后一格 delete_expression）。
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated only when the grid has no recycled view to reuse. Either way, the
		// image is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_expression, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
		// getIdentifier returns 0 when this package has no drawable with that name.
		int resId = getContext().getResources().getIdentifier(getItem(position), "drawable",
				getContext().getPackageName());
		imageView.setImageResource(resId);
		return convertView;
	}
}
