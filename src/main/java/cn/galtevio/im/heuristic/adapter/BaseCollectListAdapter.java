/*
 * Base list adapter that holds UserTopicBean rows and builds an image loader and an avatar loader
 * from the inflater's context for subclasses to use; getView returns null at this level, so rows
 * come from overriding it.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BaseCollectListAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater inflater;
    protected List<UserTopicBean> mDatas = new ArrayList<>();
    protected ImageLoader imageLoader;
    protected AvatarLoader avatarLoader;

    public BaseCollectListAdapter(Context context, List<UserTopicBean> datas) {
        super();
        mContext = context;
        inflater = LayoutInflater.from(context);
        // A null list keeps the empty ArrayList, so getCount returns 0 rather than failing.
        if (datas != null) {
            // The caller's list is kept as given, not copied, so changes to it show after
            // notifyDataSetChanged.
            mDatas = datas;
        }
        imageLoader = new ImageLoader(inflater.getContext());
        avatarLoader = new AvatarLoader(inflater.getContext());
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public UserTopicBean getItem(int position) {
        return mDatas.get(position);
    }

    public List<UserTopicBean> getDatas() {
        return mDatas;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

}
