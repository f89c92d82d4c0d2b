/*
 * Backs the combined search result list, drawing each SearchInfoBean as one of three kinds of row
 * chosen by its flags: user, role or card. User and role rows share the contact-row layout, with a
 * default avatar that AvatarLoader replaces and with KOL/IA badges. Card rows use the topic-card
 * layout, with a thumbnail loaded through ImageLoader. A bean flagged as the head of its group
 * shows a section header text, while other rows show the view_temp spacer. Taps open the user
 * profile, the department page (for departments only) or the card text screen, and
 * updateSearchAdapter swaps in a new list and redraws.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.SearchInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;
import cn.galtevio.im.heuristic.take.UserInfoActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchInfoAdapter extends BaseAdapter {
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
		}
	};
	
	private List<SearchInfoBean> list;
	private LayoutInflater inflater;
	private ImageLoader imageLoader ;
	private AvatarLoader avatarLoader ;
	/**
	 * Both loaders are built from the inflater's context, which is the context given here.
	 */
	public SearchInfoAdapter(Context context, List<SearchInfoBean> list){
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		
		imageLoader = new ImageLoader(this.inflater.getContext());
		avatarLoader = new AvatarLoader(this.inflater.getContext());
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows rather than failing.
		return list == null ? 0:list.size();
	}

	@Override
	public SearchInfoBean getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int posotion,View converView,ViewGroup viewgroup) {
		final SearchInfoBean info = getItem(posotion);
		
		ViewHolder holder = null;
		// Flags are checked in the order user, role, card: a bean with several flags is drawn as
		// the first that matches, and a bean with none makes getView return null.
		if(info.getIsUser()){
			converView = inflater.inflate(R.layout.item_contact_list,null);
			holder = new ViewHolder();

			holder.iv_avatar = (ImageView) converView.findViewById(R.id.iv_avatar);
			holder.iv_kol = (ImageView) converView.findViewById(R.id.iv_k);
			holder.iv_ia = (ImageView) converView.findViewById(R.id.iv_ia);

			holder.nameTextview = (TextView) converView.findViewById(R.id.tv_name);
			
			
			
			if (info == null) {
				Log.d("ContactAdapter", "" + posotion);
			}
			String htxt = info.getNickname();
			String httpico = info.getHttpico();
			
			// Departments never show a badge. For other beans IA wins over KOL: when both
			// getIsKol() and getIsIA() are 1, the KOL badge is hidden again and only the IA badge
			// shows.
			if (1 == info.getIsDepartment()) {
				holder.iv_kol.setVisibility(View.GONE);
				holder.iv_ia.setVisibility(View.GONE);
			}else{
				// 判断是否是kol
				holder.iv_kol.setVisibility(View.GONE);
				if (1 == info.getIsKol()) {
					holder.iv_kol.setVisibility(View.VISIBLE);
				}
				// 判断是否是ia
				holder.iv_ia.setVisibility(View.GONE);
				if (1 == info.getIsIA()) {
					holder.iv_kol.setVisibility(View.GONE);
					holder.iv_ia.setVisibility(View.VISIBLE);
				}
			}
			
			holder.nameTextview.setText("" + htxt);
			// The default avatar is set first, so the row has a picture when the URL is empty or
			// the download has not arrived yet.
			holder.iv_avatar.setImageResource(R.drawable.default_useravatar);
			showUserAvatar(holder.iv_avatar, httpico);
			
			//搜索标头的展示
			TextView header = (TextView) converView.findViewById(R.id.header);
			View viewTemp = converView.findViewById(R.id.view_temp);
			viewTemp.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			// Only a bean carrying the user-head flag shows the "联系人" header; every other user row
			// shows view_temp in its place.
			if(info.getIsUserHead()){
				header.setVisibility(View.VISIBLE);
				header.setText("联系人");
				viewTemp.setVisibility(View.GONE);
			}else{
				header.setVisibility(View.GONE);
				viewTemp.setVisibility(View.VISIBLE);
			}
			
			holder.rl_user_info = (RelativeLayout) converView.findViewById(R.id.rl_user_info);
			holder.rl_user_info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(info != null){
						Intent intent = new Intent(inflater.getContext(),UserInfoActivity.class);
						intent.putExtra("username", info.getUsername());
						inflater.getContext().startActivity(intent);
					}
				}
			});
			
			
			return converView;
		}else if(info.getIsRole()){
			converView = inflater.inflate(R.layout.item_contact_list,null);
			holder = new ViewHolder();

			holder.iv_avatar = (ImageView) converView.findViewById(R.id.iv_avatar);
			holder.iv_kol = (ImageView) converView.findViewById(R.id.iv_k);
			holder.iv_ia = (ImageView) converView.findViewById(R.id.iv_ia);

			holder.nameTextview = (TextView) converView.findViewById(R.id.tv_name);
			
			
			
			if (info == null) {
				Log.d("ContactAdapter", "" + posotion);
			}
			String htxt = info.getNickname();
			String httpico = info.getHttpico();
			
			if (1 == info.getIsDepartment()) {
				holder.iv_kol.setVisibility(View.GONE);
				holder.iv_ia.setVisibility(View.GONE);
			}else{
				// 判断是否是kol
				holder.iv_kol.setVisibility(View.GONE);
				if (1 == info.getIsKol()) {
					holder.iv_kol.setVisibility(View.VISIBLE);
				}
				// 判断是否是ia
				holder.iv_ia.setVisibility(View.GONE);
				if (1 == info.getIsIA()) {
					holder.iv_kol.setVisibility(View.GONE);
					holder.iv_ia.setVisibility(View.VISIBLE);
				}
			}
			
			holder.nameTextview.setText("" + htxt);
			holder.iv_avatar.setImageResource(R.drawable.default_useravatar);
			showUserAvatar(holder.iv_avatar, httpico);
			
			//搜索标头的展示
			TextView header = (TextView) converView.findViewById(R.id.header);
			View viewTemp = converView.findViewById(R.id.view_temp);
			if(info.getIsRoleHead()){
				header.setVisibility(View.VISIBLE);
				header.setText("机构");
				viewTemp.setVisibility(View.GONE);
			}else{
				header.setVisibility(View.GONE);
				viewTemp.setVisibility(View.VISIBLE);
			}
			
			holder.rl_user_info = (RelativeLayout) converView.findViewById(R.id.rl_user_info);
			holder.rl_user_info.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(info != null){
						// A tap on a role row that is not a department does nothing.
						if (1 == info.getIsDepartment()) {
							Intent intent = new Intent(inflater.getContext(),DepartmentInfoActivity.class);
							intent.putExtra("username", info.getUsername());
							inflater.getContext().startActivity(intent);
							
						}
					}
				}
				
			
				
			});
			return converView;
		}else if(info.getIsCard()){
			// 卡片
			converView = inflater.inflate(R.layout.item_topic_card, null, false);
			holder = new ViewHolder();
			
			// When the card image arrives it is cropped to a 100 by 100 thumbnail; with no URL the
			// layout's own image stays.
			holder.card_iv_card_img = (ImageView) converView.findViewById(R.id.card_iv_card_img);
			if(StringUtils.isNotEmpty(info.getHttpico())){
				showTopicImage(holder.card_iv_card_img,info.getHttpico(),100,100);
			}
			
			
			holder.card_tv_card_title = (TextView) converView.findViewById(R.id.card_tv_card_title);
			if(StringUtils.isNotEmpty(info.getNickname())){
				holder.card_tv_card_title.setText(info.getNickname());
			}
			
			
			//卡片标头的展示
			TextView header = (TextView) converView.findViewById(R.id.header);
			View viewTemp = converView.findViewById(R.id.view_temp);
			if(info.getIsCardHead()){
				header.setVisibility(View.VISIBLE);
				header.setText("卡片");
				viewTemp.setVisibility(View.GONE);
			}else{
				header.setVisibility(View.GONE);
				viewTemp.setVisibility(View.VISIBLE);
			}
			
			holder.card_tv_card_time = (TextView) converView.findViewById(R.id.card_tv_card_time);
			if(info.getUploadtime() != null){
				// The time is formatted as year-month-day hour:minute:second in the device's
				// default time zone.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				holder.card_tv_card_time.setText(sf.format(info.getUploadtime()));
			}
			
			holder.card_tv_card_content = (TextView) converView.findViewById(R.id.card_tv_card_content);
			// The department name serves as the card's content line.
			if(StringUtils.isNotEmpty(info.getDepartmentName())){
				holder.card_tv_card_content.setText(info.getDepartmentName());
			}
			
			holder.card_rl_card_panel = (RelativeLayout) converView.findViewById(R.id.card_rl_card_panel);
			holder.card_rl_card_panel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View viewTemp) {
					
					Intent intent = new Intent();
					intent = new Intent(inflater.getContext(),ShowCardTextActivity.class);
					// The bean's username is used as the card id; the "" prefix turns a null
					// username into the text "null" instead of a null extra.
					intent.putExtra("cardId", ""+info.getUsername());
					intent.putExtra("cardTitle", info.getNickname());
					inflater.getContext().startActivity(intent);
					
				}
			});
			
		
			return converView;
		
		
		}
		return null;
	}
	
	private static class ViewHolder {
		ImageView iv_avatar;
		ImageView iv_kol,iv_ia;

		TextView nameTextview;
		RelativeLayout rl_user_info;
		
		ImageView card_iv_card_img;
		TextView card_tv_card_title;
		TextView card_tv_card_content;
		TextView card_tv_card_time;
		RelativeLayout card_rl_card_panel;
	}

	private ImageView getImageView(final LinearLayout ll, final String url,final
			boolean isLocal) {
		ImageView imageView = new ImageView(inflater.getContext());

		int width = 0;
		int height = 0;
		
		if(isLocal){
			width = 400;
			height = 400;
		}
		showTopicImage(imageView,url,width, height);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent  ;
				intent = new Intent(inflater.getContext(),ShowBigImageActivity.class);
				intent.putExtra("method", "0");
				intent.putExtra("imgUrl",url);
				inflater.getContext().startActivity(intent);
			}
		});
		return imageView;
	}
	
	/**
	 * Tags the view with the URL and asks ImageLoader for the image. When a download arrives while
	 * the tag is still the same String object, it is cut to width by height and center-cropped.
	 */
	private void showTopicImage(final ImageView iamgeView,final String url_avatar,final int width,final int height) {
		iamgeView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = imageLoader.loadImage(iamgeView, url_avatar, 2,new ImageLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView,
						Bitmap bitmap) {
					if(imageView.getTag() == url_avatar){
						// OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the downloaded bitmap
						// after making the thumbnail, so only b may be used from here on.
						Bitmap b = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setImageBitmap(b);
					}
				}
				

			});
			if (bitmap != null) {
				iamgeView.setImageBitmap(bitmap);
			}
		}
	}
	/**
	 * With a null or empty URL nothing is changed, and the default avatar set in getView stays in
	 * place.
	 */
	private void showUserAvatar(final ImageView iamgeView,final String url_avatar) {
		if (url_avatar != null && !url_avatar.equals("")) {
			iamgeView.setTag(url_avatar);
			if (url_avatar != null && !url_avatar.equals("")) {
				Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

					@Override
					public void onImageDownloaded(ImageView imageView,
							Bitmap bitmap) {
						if(imageView.getTag() == url_avatar){
							imageView.setImageBitmap(bitmap);
						}
					}
				});
				if (bitmap != null) {
					iamgeView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	/**
	 * Replaces the list reference and redraws; getCount treats a null list as empty.
	 */
	public void updateSearchAdapter(List<SearchInfoBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
}
