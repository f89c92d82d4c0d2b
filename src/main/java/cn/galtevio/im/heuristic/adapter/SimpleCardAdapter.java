/*
 * Feeds a list view with card rows built from UserCardBean items, each showing the first card
 * image as a 100x100 thumbnail, the title and the short text. getView fills a new row and sends
 * image loading through showTopicImage. showTopicImage tags the ImageView with its URL, so a late
 * download only lands on a view still showing that URL. Tapping a row opens ShowCardTextActivity
 * only when the adapter was built with isShowContent set.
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

import cn.galtevio.im.heuristic.bean.UserCardBean;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SimpleCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<UserCardBean> list;

	/**
	 * Set once in the constructor; decides whether a row tap opens the card text screen or is
	 * ignored.
	 */
	private boolean isShowContent;

	public SimpleCardAdapter(Context context, List<UserCardBean> list,
			boolean isShowContent) {
		this.isShowContent = isShowContent;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		imageLoader = new ImageLoader(inflater.getContext());
	}

	private ImageLoader imageLoader;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int method = msg.what;
			switch (method) {
			default:
				break;
			}
		}
	};

	@Override
	public int getCount() {
		// A null list counts as empty, giving zero rows.
		return null == list ? 0 : list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public UserCardBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row owns its
		// own views and click listener; the holder only groups them locally and is never stored as
		// a tag.
		final ViewHolder viewHolder = new ViewHolder();
		final UserCardBean uc = getItem(position);
		convertView = inflater.inflate(R.layout.item_card, null, false);
		viewHolder.card_iv_card_img = (ImageView) convertView
				.findViewById(R.id.card_iv_card_img);
		if (StringUtils.isNotEmpty(uc.getCardImg())) {
			viewHolder.card_iv_card_img.setVisibility(View.VISIBLE);
			// cardImg may hold several URLs joined by ';' and only the first is shown, e.g.
			// "a.jpg;b.jpg" gives "a.jpg".
			showTopicImage(viewHolder.card_iv_card_img, uc.getCardImg().split(
					";")[0], 100, 100);
		} else {
			viewHolder.card_iv_card_img.setVisibility(View.GONE);
		}
		viewHolder.card_tv_card_title = (TextView) convertView
				.findViewById(R.id.card_tv_card_title);
		// Title and short text are set only when non-empty, so an empty value leaves the freshly
		// inflated layout's default text.
		if (StringUtils.isNotEmpty(uc.getCardTitle())) {
			viewHolder.card_tv_card_title.setText(uc.getCardTitle());
		}
		viewHolder.card_tv_card_content = (TextView) convertView
				.findViewById(R.id.card_tv_card_content);
		if (StringUtils.isNotEmpty(uc.getSmallText())) {
			viewHolder.card_tv_card_content.setText(uc.getSmallText());
		}
		viewHolder.card_rl_card_panel = (RelativeLayout) convertView
				.findViewById(R.id.card_rl_card_panel);
		viewHolder.card_rl_card_panel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				if (isShowContent) {
					intent = new Intent(inflater.getContext(),
							ShowCardTextActivity.class);
				} else {
					return;
				}
				intent.putExtra("cardId", "" + uc.getCardId());
				intent.putExtra("cardTitle", uc.getCardTitle());
				inflater.getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Builds a tappable image that opens ShowBigImageActivity with method "0" and this URL; with
	 * isMutiImg the requested size is 400x400.
	 */
	private ImageView getImageView(final LinearLayout datacontainerlayout,
			final String url, boolean isMutiImg) {
		final ImageView iv = new ImageView(inflater.getContext());

		int width = 0;
		int height = 0;
		if (isMutiImg) {
			width = 400;
			height = 400;
		}
		showTopicImage(iv, url, width, height);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(inflater.getContext(),
						ShowBigImageActivity.class);
				intent.putExtra("method", "0");
				intent.putExtra("imgUrl", url);
				inflater.getContext().startActivity(intent);

			}
		});
		return iv;
	}

	private void showTopicImage(ImageView imageview, final String url_avatar,
			final int width, final int height) {
		// The tag is set before the empty check, so an empty URL still replaces the old tag and a
		// pending download for the previous URL fails the check in the callback.
		imageview.setTag(url_avatar);
		if (null == url_avatar || url_avatar.equals("")) {
			return;
		}
		Bitmap b = imageLoader.loadImage(imageview, url_avatar, 2,
				new ImageLoader.ImageDownloadedCallBack() {

					@Override
					public void onImageDownloaded(ImageView imageView,
							Bitmap bitmap) {
						// Reference comparison: only a view still tagged with this very String
						// takes the bitmap, which is center-cropped to width x height while
						// OPTIONS_RECYCLE_INPUT recycles the full-size original.
						if (imageView.getTag() == url_avatar) {
							bitmap = ThumbnailUtils.extractThumbnail(bitmap,
									width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		// A bitmap returned at once is shown as is, without the thumbnail crop the callback
		// applies.
		if (b != null) {
			imageview.setImageBitmap(b);
		}
	}

	private static class ViewHolder {
		ImageView card_iv_card_img;
		TextView card_tv_card_title;
		TextView card_tv_card_content;
		RelativeLayout card_rl_card_panel;

	}

}
