/*
 * Shows one row per map in the list. Each map's keys are dates separated by "-", and its values
 * mix UserCardBean cards with image URL strings. getView labels the row with a two-digit year and
 * a Chinese month name. It puts the row's cards into a nested SimpleCardAdapter list and its
 * distinct image URLs into an ImageAdapter grid. Tapping a grid image opens ShowBigImageActivity
 * with that URL. showImgs and getImageView build rows of at most three 200x200 image views from a
 * ';'-separated string, each opening the same large-image screen. The handler opens
 * ShowCardTextActivity from a title and text carried in a what=1 message's Bundle.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;
import cn.galtevio.im.heuristic.app.widget.ExpandGridView;
import cn.galtevio.im.heuristic.app.widget.ExpandListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatFileAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * One map per row: date key to a list of cards and image URLs.
     */
    private List<Map<String, List<Object>>> chatFileMapList;
    private ImageLoader imageLoader;
    private Context context;

    public ChatFileAdapter(Context context, List<Map<String,List<Object>>> chatFileMapList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.chatFileMapList = chatFileMapList;
        imageLoader = new ImageLoader(inflater.getContext());
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return chatFileMapList == null ? 0 : chatFileMapList.size();
    }

    @Override
    public Map<String,List<Object>> getItem(int position) {
        return chatFileMapList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so the nested adapters are rebuilt for every bound
        // position.
        final ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.item_chat_file, null, false);
        holder.tv_time_year = (TextView) convertView
                .findViewById(R.id.tv_time_year);
        holder.tv_time_month = (TextView) convertView
                .findViewById(R.id.tv_time_month);
        holder.lv_cf_card_list = (ExpandListView) convertView
                .findViewById(R.id.lv_cf_card_list);

        holder.gv_cf_img_list = (ExpandGridView) convertView
                .findViewById(R.id.gv_cf_img_list);

        Map<String, List<Object>> item = getItem(position);
        // The card and image lists are local to this row, and the grid click listener below reads
        // the image list.
        List<UserCardBean> ucs=new ArrayList<>();
        final List<String> imgList = new ArrayList<>();
        //键为以"-"分隔的日期，值为卡片或图片地址的列表
        for (String date : item.keySet()) {
            String[] f=date.split("-");
            // The key's first part needs at least four characters, and digits 3 and 4 become the
            // year label. The second part must parse as an integer, e.g. "03" gives 3 and the
            // third month's label; otherwise parseInt throws NumberFormatException.
            holder.tv_time_year.setText(f[0].substring(2,4));
            holder.tv_time_month.setText(getChinaMonth(Integer.parseInt(f[1])));
            //遍历list，object
            for (Object o:item.get(date)){
                // Every value that is not a UserCardBean is cast to String, so any other type
                // would throw ClassCastException.
                if(o instanceof UserCardBean){
                    UserCardBean uc=(UserCardBean) o;
                    ucs.add(uc);
                }else {
                    String img = (String) o;
                    // Repeated URLs are added once, so the grid positions match the list without
                    // duplicates.
                    if(!imgList.contains(img))
                    imgList.add(img);
                }

            }
        }
        holder.lv_cf_card_list.setAdapter(new SimpleCardAdapter(context, ucs, true));
        holder.gv_cf_img_list.setAdapter(new ImageAdapter(context, imgList));

        holder.gv_cf_img_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only positions that index into imgList open the viewer.
                if (position <= imgList.size() - 1) {
                    String imgUrl = imgList.get(position);
                    Intent intent = new Intent(inflater.getContext(),
                            ShowBigImageActivity.class);
                    intent.putExtra("method", "0");
                    intent.putExtra("imgUrl", imgUrl);
                    inflater.getContext().startActivity(intent);
                }
            }
        });

        return convertView;
    }

    /**
     * Splits the string on ';' and lays the images out in horizontal lines of at most three. The
     * first image creates the first line, and each image that finds the last line full starts a
     * new one, e.g. 5 images give lines of 3 and 2.
     */
    private void showImgs(LinearLayout topicImage, String imgStrs) {
        final String[] imgs = imgStrs.split(";");
        final boolean multiple = imgs.length > 1;
        for (final String image : imgs) {
            //获取子控件中的Linearlayout
            LinearLayout imgsLL;//动态添加子空间
            if (topicImage.getChildCount() == 0) {
                //第一张图片，如果没有子控件，第一个图片都是显示再Linearlayout中
                LinearLayout line = new LinearLayout(inflater.getContext());
                topicImage.addView(line);
                imgsLL = line;
            } else {

                imgsLL = (LinearLayout) topicImage.getChildAt(topicImage
                        .getChildCount() - 1);
            }

            // A line already holding three views is full, so a new one is appended and becomes the
            // target.
            if (imgsLL.getChildCount() >= 3) {
                LinearLayout line = new LinearLayout(inflater.getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                topicImage.addView(line);
                imgsLL = line;
            }
            imgsLL.addView(getImageView(topicImage, image, multiple));
        }
    }

    private ImageView getImageView(LinearLayout topicImage, final String image,
                                   boolean multiple) {
        LinearLayout.LayoutParams lp;
        ImageView addImg = new ImageView(inflater.getContext());
        // Fixed 200x200 px with 10 px right, top and bottom margins and no left margin. FIT_XY
        // stretches the bitmap to fill it.
        lp = new LinearLayout.LayoutParams(0, 0);
        lp.rightMargin = 10;
        lp.leftMargin = 0;
        lp.topMargin = 10;
        lp.bottomMargin = 10;
        int w = 200;
        int h = 200;
        lp.width = w;
        lp.height = h;
        addImg.setLayoutParams(lp);
        addImg.setScaleType(ImageView.ScaleType.FIT_XY);
        // The same URL is captured by the click listener, so a tap opens the full image.
        showTopicImage(addImg, image, lp.width, lp.height);
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(inflater.getContext(),
                        ShowBigImageActivity.class);
                intent.putExtra("method", "0");
                intent.putExtra("imgUrl", image);
                inflater.getContext().startActivity(intent);
            }
        });
        return addImg;
    }

    /**
     * Same tag-guarded loading as in CardAdapter. A downloaded bitmap is center-cropped and scaled
     * to 200x200, and OPTIONS_RECYCLE_INPUT recycles the original, while a cached bitmap is shown
     * as returned.
     */
    private void showTopicImage(ImageView imgView, final String imgUrl,
                                int picWidth, int picHeight) {
        imgView.setTag(imgUrl);
        if (imgUrl != null && !imgUrl.equals("")) {
            Bitmap cacheimg = imageLoader.loadImage(imgView, imgUrl,
                    2,
                    new ImageLoader.ImageDownloadedCallBack() {
                        @Override
                        public void onImageDownloaded(ImageView imageView,
                                                      Bitmap imageBitmap) {
                            if (imageView.getTag() == imgUrl) {
                                imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(
                                        imageBitmap, 200, 200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT
                                ));
                            }
                        }
                    });
            if (cacheimg != null) {
                imgView.setImageBitmap(cacheimg);
            }
        }
    }

    public void setUtList(List<UserTopicBean> list) {
        this.notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView tv_time_year;
        TextView tv_time_month;
        ExpandListView lv_cf_card_list;
        ExpandGridView gv_cf_img_list;
    }

    /**
     * Maps 1 through 12 to a Chinese month label; any other number gives an empty string, which
     * leaves the month label blank.
     */
    private String getChinaMonth(int month){

        String month_ch="";
        switch (month) {
            case 1:month_ch = "一月";break;
            case 2:month_ch = "二月";break;
            case 3:month_ch = "三月";break;
            case 4:month_ch = "四月";break;
            case 5:month_ch = "五月";break;
            case 6:month_ch = "六月";break;
            case 7:month_ch = "七月";break;
            case 8:month_ch = "八月";break;
            case 9:month_ch = "九月";break;
            case 10:month_ch = "十月";break;
            case 11:month_ch = "十一";break;
            case 12:month_ch = "十二";break;
        }
        return month_ch;
    }

    /**
     * A what=1 message must carry "cardTitle" and "cardText" in its Bundle; other codes are
     * ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                Intent intent=new Intent(inflater.getContext(), ShowCardTextActivity.class);
                intent.putExtra("cardTitle",msg.getData().getString("cardTitle"));
                intent.putExtra("cardText",msg.getData().getString("cardText"));
                inflater.getContext().startActivity(intent);
            }

        }
    };
}
