/*
 * Base for list adapters. It keeps the caller's list object and an inflater made from the context.
 * Count and item lookups read that list directly, and each subclass supplies only getView.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表 adapter 的基类：持有数据列表和 LayoutInflater，子类只写 getView。
 */
public abstract class BaseObjectListAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected List<?> mDatas;

	public BaseObjectListAdapter(Context context, List<?> datas) {
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so a row's id changes when rows are inserted or removed
		// before it.
		return position;
	}
}
