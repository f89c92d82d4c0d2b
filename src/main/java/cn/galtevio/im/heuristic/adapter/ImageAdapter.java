/*
 * Shows a list of image URLs as rows holding one ImageView each, inflating item_image for each
 * position. getView hands each non-empty URL to showTopicImage. That method sets a bitmap the
 * ImageLoader returns at once, or applies one passed to the callback while the view's tag still
 * names that URL.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ImageAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<String> list;

    private ImageLoader imageLoader;

    public ImageAdapter(Context context, List<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        imageLoader = new ImageLoader(inflater.getContext());
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never reached for it.
        return list == null ? 0 : list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewItem = null;
        ViewHolder holder = new ViewHolder();
        String image = getItem(position);

        // A null or empty URL gets a bare row with nothing loaded into it.
        if (StringUtils.isEmpty(image)) {
            return inflater.inflate(R.layout.item_image, null, false);
        }

        viewItem = inflater.inflate(R.layout.item_image, null, false);
        holder.image = (ImageView) viewItem.findViewById(R.id.image);
        showTopicImage(holder.image, image);

        return viewItem;
    }

    private void showTopicImage(ImageView iv_image, final String url_avatar) {
        // The tag lets the callback check that the view still belongs to this URL; the check
        // compares references against this same String object.
        iv_image.setTag(url_avatar);
        if ((url_avatar != null) && !url_avatar.equals("")) {
            Bitmap loadedBitmap = imageLoader.loadImage(iv_image, url_avatar, 2, new ImageLoader.ImageDownloadedCallBack() {
                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap image) {
                    // only apply if the view still belongs to this url
                    if (imageView.getTag() == url_avatar) {
                        // CENTER_CROP is set only for images that arrive through the callback; a
                        // bitmap returned at once keeps the layout's scale type.
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(image);
                    }
                }
            });
            if (loadedBitmap != null) {
                iv_image.setImageBitmap(loadedBitmap);
            }
        }
    }

    private static class ViewHolder {
        ImageView image;

    }

}
