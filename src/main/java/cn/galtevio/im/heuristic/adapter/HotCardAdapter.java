/*
 * Turns a list of PublisherCardBean cards into list rows, choosing a one-image or multi-image
 * layout from the card's semicolon-separated head image string. The constructor sizes the
 * thumbnails from the screen width. getView inflates the row, fills in the images, title and
 * source label, and sets a click that opens ShowCardTextActivity for that card. Images go through
 * showTopicImage, which sets a bitmap the ImageLoader returns at once, or applies one passed to
 * the callback only while the view's tag still matches. setUtList swaps the backing list and
 * triggers a redraw.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.PublisherCardBean;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HotCardAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<PublisherCardBean> list;

    private ImageLoader imageLoader;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unused")
            int what = msg.what;
        }
    };

    /**
     * Thumbnail size is static, so every adapter instance shares it, and each constructor call
     * overwrites it for all of them.
     */
    private static int imgWidth = 0;
    private static int imgHeight = 0;

    public HotCardAdapter(Context context, List<PublisherCardBean> list) {
        // The context must be an Activity because the cast is needed to read the display metrics;
        // any other Context throws ClassCastException here.
        Activity activity = (Activity) context;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Three thumbnails per screen width, less 20 pixels each, at a 3:2 width to height ratio;
        // on a 1080 pixel wide display that gives 1080 / 3 - 20 = 340 wide and 340 * 2 / 3 = 226
        // high, since integer division drops the fraction.
        imgWidth = (dm.widthPixels / 3) - 20;
        imgHeight = (imgWidth * 2) / 3;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        imageLoader = new ImageLoader(inflater.getContext());
    }

    /**
     * Replaces the list reference itself without copying it, and notifies so the attached list
     * view asks for its rows again.
     */
    public void setUtList(List<PublisherCardBean> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never calls getItem on it.
        return list == null ? 0 : list.size();
    }

    @Override
    public PublisherCardBean getItem(int position) {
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
        final PublisherCardBean card = getItem(position);

        // Only strings that split into two or more pieces use the multi-image layout. split drops
        // trailing empty pieces, so "a;" gives one piece and goes to the single-image layout,
        // which passes the whole unsplit string.
        if (StringUtils.isNotEmpty(card.getHeadImg()) && card.getHeadImg().split(";").length > 1) {
            viewItem = inflater.inflate(R.layout.item_hot_card2, null, false);
            String[] imgs = card.getHeadImg().split(";");
            // cases fall through so every image up to the count is shown
            switch (Math.min(imgs.length, 3)) {
                case 3:
                    holder.iv_hot_card_img3 = (ImageView) viewItem.findViewById(R.id.iv_hot_card_img3);
                    holder.iv_hot_card_img3.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
                    if (StringUtils.isNotEmpty(imgs[2])) {
                        showTopicImage(holder.iv_hot_card_img3, imgs[2]);
                    }
                case 2:
                    holder.iv_hot_card_img2 = (ImageView) viewItem.findViewById(R.id.iv_hot_card_img2);
                    holder.iv_hot_card_img2.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
                    if (StringUtils.isNotEmpty(imgs[1])) {
                        showTopicImage(holder.iv_hot_card_img2, imgs[1]);
                    }
                case 1:
                    holder.iv_hot_card_img1 = (ImageView) viewItem.findViewById(R.id.iv_hot_card_img1);
                    holder.iv_hot_card_img1.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
                    if (StringUtils.isNotEmpty(imgs[0])) {
                        showTopicImage(holder.iv_hot_card_img1, imgs[0]);
                    }
            }
        } else {
            // A single or absent head image uses the one-image layout; with no head image, nothing
            // is loaded into the view.
            viewItem = inflater.inflate(R.layout.item_hot_card, null, false);
            holder.iv_hot_card_img = (ImageView) viewItem.findViewById(R.id.iv_hot_card_img);
            holder.iv_hot_card_img.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
            if (StringUtils.isNotEmpty(card.getHeadImg())) {
                showTopicImage(holder.iv_hot_card_img, card.getHeadImg());
            }
        }
        holder.tv_hot_card_title = (TextView) viewItem.findViewById(R.id.tv_hot_card_title);
        // An empty title leaves the layout's own text in place.
        if (StringUtils.isNotEmpty(card.getTitle())) {
            holder.tv_hot_card_title.setText(card.getTitle());
        }
        holder.tv_hot_card_content = (TextView) viewItem.findViewById(R.id.tv_hot_card_content);
        // The source label is set only for cards that have small text and a source name. Otherwise
        // the layout's default text stays.
        if (StringUtils.isNotEmpty(card.getSmallText()) && StringUtils.isNotEmpty(card.getFromName())) {
            holder.tv_hot_card_content.setText("来自 " + card.getFromName());
        }
        holder.rl_hot_card_panel = (LinearLayout) viewItem.findViewById(R.id.rl_hot_card_panel);
        holder.rl_hot_card_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is started from the context the adapter was built with, and cardId is
                // sent as text by concatenating it with an empty string.
                Intent intent = new Intent();
                intent = new Intent(inflater.getContext(), ShowCardTextActivity.class);
                intent.putExtra("cardId", card.getCardId() + "");
                intent.putExtra("cardTitle", card.getTitle());
                inflater.getContext().startActivity(intent);
            }
        });
        return viewItem;
    }

    /**
     * Tagging the view with the URL before loading lets the callback tell whether the view has
     * since been given another URL.
     */
    private void showTopicImage(ImageView iv_image, final String url_avatar) {
        iv_image.setTag(url_avatar);
        if ((url_avatar != null) && !url_avatar.equals("")) {
            // A non-null bitmap returned here is set at once; the callback handles an image
            // delivered afterwards.
            Bitmap loadedBitmap = imageLoader.loadImage(iv_image, url_avatar, 2, new ImageLoader.ImageDownloadedCallBack() {
                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap image) {
                    // only apply if the view still belongs to this url
                    if (imageView.getTag() == url_avatar) {
                        // The tag test compares references. It matches because setTag stored this
                        // very String object; a later call with an equal but separate string would
                        // not match.
                        imageView.setImageBitmap(image);
                    }
                }
            });
            if (loadedBitmap != null) {
                iv_image.setImageBitmap(loadedBitmap);
            }
        }
    }

    /**
     * Holds the views looked up for one row; a new one is made on every getView call, and it is
     * not stored on the view.
     */
    private static class ViewHolder {
        TextView tv_hot_card_title;
        TextView tv_hot_card_content;

        LinearLayout rl_hot_card_panel;

        ImageView iv_hot_card_img;
        ImageView iv_hot_card_img1;
        ImageView iv_hot_card_img2;
        ImageView iv_hot_card_img3;

    }

}
