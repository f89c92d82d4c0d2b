/*
 * Renders topic posts as a timeline. Each row shows engagement counts, the share time split into
 * clock time, a two-digit day and a month label, an image grid, the text and an optional card
 * panel. getView inflates a fresh row on each call. showImgs splits the semicolon-separated image
 * URLs into rows of at most three fixed-size ImageViews, and showTopicImage loads each one through
 * ImageLoader with a tag check. Tapping an image opens ShowBigImageActivity, and tapping the card
 * opens ShowCardTextActivity with the card id and title. setUtList replaces the list and refreshes
 * the view.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MyTopicAdapter extends BaseAdapter {
	private LayoutInflater   inflater;
	private List<UserTopicBean>    list;
	private ImageLoader imageLoader;

	public MyTopicAdapter(Context context, List<UserTopicBean> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.imageLoader = new ImageLoader(inflater.getContext());
	}
	@Override
	public int getCount() {
		// A null list gives zero rows. getItem is therefore only reached for a position below a
		// non-zero size.
		return list==null?0:list.size();
	}
	@Override
	public UserTopicBean getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		final UserTopicBean ut = getItem(position);
		convertView = inflater.inflate(R.layout.item_my_topic, null, false);
			
			holder.topic_tv_time = (TextView) convertView.findViewById(R.id.topic_iv_my_time);			//时间
			holder.topic_tv_day= (TextView) convertView.findViewById(R.id.tv_time_day);
			holder.topic_tv_month = (TextView) convertView.findViewById(R.id.tv_time_month);
			holder.v_my_topic_timeline = convertView.findViewById(R.id.v_my_topic_timeline);
			holder.rl_topic_panel = (RelativeLayout) convertView.findViewById(R.id.rl_topic_panel);
			//话题广场点赞收藏相关按钮
			holder.mytopic_heart_count=(TextView) convertView.findViewById(R.id.mytopic_heart_count);
			holder.mytopic_collect_count=(TextView) convertView.findViewById(R.id.mytopic_collect_count);
			holder.mytopic_relay_count=(TextView) convertView.findViewById(R.id.mytopic_relay_count);
			holder.mytopic_comment_count=(TextView) convertView.findViewById(R.id.mytopic_comment_count);
			// Appending "" makes each count a String. setText with an int would instead treat the
			// number as a resource id.
			holder.mytopic_heart_count.setText(ut.getAgreeCount()+"");
			holder.mytopic_collect_count.setText(ut.getCollectCount()+"");
			holder.mytopic_relay_count.setText(ut.getRelayCount()+"");
			holder.mytopic_comment_count.setText(ut.getCommentCount()+"");
			
			// Without a share time, the time, day and month views keep the layout's default text.
			if(ut.getShareTime()!=null){
				Date createTime = ut.getShareTime();
				SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				cal.setTime(createTime);
				String time = format.format(createTime);
	            holder.topic_tv_time.setText(time);
	            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
	            // Pads to two digits: day 7 shows 07, day 23 shows 23.
	            if(dayOfMonth>=10){
	            	holder.topic_tv_day.setText(dayOfMonth + "");
	            }else{
	            	holder.topic_tv_day.setText("0" + dayOfMonth);
	            }
	            
	            // Calendar.MONTH is zero-based, so January arrives as 0, which is what
	            // getChinaMonth expects.
	            String month = getChinaMonth(cal.get(Calendar.MONTH));
				holder.topic_tv_month.setText(month);
			}
			
			holder.topic_ll_img = (LinearLayout) convertView.findViewById(R.id.topic_ll_img);	//图片组
			// isNotEmpty treats both null and "" as empty, so the grid stays empty for either.
			if(StringUtils.isNotEmpty(ut.getImgUrls())){
				showImgs(holder.topic_ll_img,ut.getImgUrls());
			}
			holder.topic_iv_text = (TextView) convertView.findViewById(R.id.topic_iv_text);		//文字
			if(StringUtils.isNotEmpty(ut.getText())){
				holder.topic_iv_text.setText(ut.getText());
			}else{
				holder.topic_iv_text.setVisibility(View.GONE);
			}
			
			holder.topic_rl_card_panel = (RelativeLayout) convertView.findViewById(R.id.mytopic_rl_card_panel);
			if(StringUtils.isEmpty(ut.getCardTitle())){
				holder.topic_rl_card_panel.setVisibility(View.GONE);
			}else{
				ImageView cardImg = (ImageView) holder.topic_rl_card_panel.findViewById(R.id.topic_card_img);
				if(StringUtils.isNotEmpty(ut.getCardImg())){
					cardImg.setVisibility(View.VISIBLE);
					// Only the first URL of a semicolon-separated card image list is used. The tag
					// is set before loading so that the callback's equals check matches.
					cardImg.setTag(ut.getCardImg().split(";")[0]);
					showTopicImage(cardImg, ut.getCardImg().split(";")[0],100,100);
				}else{
					cardImg.setVisibility(View.GONE);
				}
				
				TextView cardTitle = (TextView) holder.topic_rl_card_panel.findViewById(R.id.topic_tv_card_title);
				if(StringUtils.isNotEmpty(ut.getCardTitle())){
					cardTitle.setText(ut.getCardTitle());
				}
				
				TextView cardText = (TextView) holder.topic_rl_card_panel.findViewById(R.id.mytopic_tv_card_content);
				if(StringUtils.isNotEmpty(ut.getCardText())){
					cardText.setText(ut.getCardText());
				}
				
				// The click reads ut from the final local, so each panel opens the card of its own
				// row.
				holder.topic_rl_card_panel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(inflater.getContext(), ShowCardTextActivity.class);
						intent.putExtra("cardId",ut.getCardId()+"");
						intent.putExtra("cardTitle", ut.getCardTitle());
						inflater.getContext().startActivity(intent);
					}
				});
			}

		return convertView;
	}

	

	private void showImgs(LinearLayout content,String imgs) {
		LinearLayout v = null;
		String[] imgArray = imgs.split(";");
		boolean hasMore = imgArray.length>1 ? true:false;
		// Example: five URLs fill the first row with three images, the fourth URL starts a new
		// row, and the fifth joins it, giving rows of 3 and 2.
		for(final String url:imgArray) {
			// A freshly inflated row has no children, so the first URL creates the first
			// horizontal row. Later URLs reuse the last row.
			if(content.getChildCount()==0){
				v = new LinearLayout(inflater.getContext()); //横向的线性布局信息
				
				content.addView(v);
			}else{
				v = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
			}
			
			// 每行最多三张图片
			if (v.getChildCount() >= 3 ) {
				v = new LinearLayout(inflater.getContext());
				v.setOrientation(LinearLayout.HORIZONTAL);
				content.addView(v);
			}
			
			v.addView(getImageView(content, url,hasMore));	
		}
	}
	private ImageView getImageView(LinearLayout layout, String url,boolean hasMore){
		
		ImageView img = null;
		img = new ImageView(inflater.getContext());
		// Each image is fixed at 200 by 200 pixels with 10-pixel right, top and bottom margins and
		// is centre-cropped.
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, 0);
		vlp.rightMargin = 10;
		vlp.leftMargin = 0;
		vlp.topMargin = 10;
		vlp.bottomMargin = 10;
		vlp.width = 200;
		vlp.height = 200;
		img.setLayoutParams(vlp);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setTag(url);
		showTopicImage(img, url, vlp.width, vlp.height);
		
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(inflater.getContext(), ShowBigImageActivity.class);
				intent.putExtra("method", "0");
				intent.putExtra("imgUrl", url);
				inflater.getContext().startActivity(intent);
			}
		});	
		
		return img;
	}
	
	

	
	private void showTopicImage(final ImageView view,
			final String avatar, int width, int height) {
		if (avatar == null || avatar.equals("")) {
			return;
		}

		Bitmap bitmap = imageLoader.loadImage(view, avatar, 2,
				new ImageLoader.ImageDownloadedCallBack() {

					@Override
					public void onImageDownloaded(ImageView imageView,
							Bitmap bitmap) {
						// The tag is compared with equals, unlike the reference check in the other
						// adapters. A downloaded bitmap is shrunk to a 200x200 thumbnail, while
						// one returned at once is shown as it is.
						if (avatar.equals(imageView.getTag())) {
							imageView.setImageBitmap(ThumbnailUtils
									.extractThumbnail(bitmap, 200, 200));
						}
					}
				});
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * A null list is accepted because getCount maps it to zero rows.
	 */
	public void setUtList(List<UserTopicBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	
	
	 /**
	  * A what 1 message opens ShowCardTextActivity with the cardTitle and cardText values from its
	  * bundle.
	  */
	 private Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					Intent intent = new Intent(inflater.getContext(),ShowCardTextActivity.class); 
					intent.putExtra("cardTitle", msg.getData().getString("cardTitle"));
	                intent.putExtra("cardText", msg.getData().getString("cardText"));
					inflater.getContext().startActivity(intent);
				}
			}
		};	
	/**
	 * Maps Calendar's zero-based month index to a label. Any index outside 0 to 11 returns an
	 * empty string.
	 */
	private String getChinaMonth(int num){
		String month ="";
		switch (num) {
		case 0:
			month = "一月";
			break;
		case 1:
			month = "二月";
			break;
		case 2:
			month = "三月";
			break;
		case 3:
			month = "四月";
			break;
		case 4:
			month = "五月";
			break;
		case 5:
			month = "六月";
			break;
		case 6:
			month = "七月";
			break;
		case 7:
			month = "八月";
			break;
		case 8:
			month = "九月";
			break;
		case 9:
			month = "十月";
			break;
		case 10:
			month = "十一";
			break;
		case 11:
			month = "十二";
			break;

		default:
			break;
		}
		return month;
	}

	
	
	/**
	 * A new holder is built for each row and is never stored as a view tag. It only groups that
	 * row's views while getView fills them.
	 */
	private static class ViewHolder {
		//图片组
		LinearLayout topic_ll_img;
		TextView topic_tv_time,topic_tv_day,topic_tv_month;
		View v_my_topic_timeline;
		TextView topic_iv_text;
		RelativeLayout topic_rl_card_panel,rl_topic_panel;
		TextView mytopic_heart_count,mytopic_collect_count,mytopic_relay_count,mytopic_comment_count;
	}
}
