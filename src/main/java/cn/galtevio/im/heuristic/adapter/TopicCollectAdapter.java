/*
 * Shows the current user's collected items in one of two row forms per item: a plain card row when
 * ownerName is empty, otherwise a topic row with owner avatar and name, collect time, an image
 * grid, text and an embedded card panel. Long-pressing either form asks for confirmation and then
 * sends a removal request on a new thread through RetrofitTools.dataTrans. Results come back to
 * handler: success toasts the server's reason and calls reload, which fetches the first page and
 * passes it as message 2 to setUtList.
 */
package cn.galtevio.im.heuristic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserTopicBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.data.ImageLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.ShowBigImageActivity;
import cn.galtevio.im.heuristic.take.ShowCardTextActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TopicCollectAdapter extends BaseCollectListAdapter {

	public TopicCollectAdapter(Context mContext, List<UserTopicBean> mDatas) {
		super(mContext, mDatas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row form depends on ownerName alone; both branches inflate a fresh view every time,
		// so convertView is never reused.
		final UserTopicBean ut = getItem(position);
		if (StringUtils.isEmpty(ut.getOwnerName())) {
			convertView = inflater.inflate(R.layout.item_topic_card, null, false);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.card_iv_card_img = (ImageView) convertView
					.findViewById(R.id.card_iv_card_img);
			if (StringUtils.isNotEmpty(ut.getCardImg())) {
				// Only the first of the ';'-separated card image URLs is shown, as a 100x100
				// request.
				showTopicImage(viewHolder.card_iv_card_img, ut.getCardImg().split(
						";")[0], 100, 100);
				viewHolder.card_iv_card_img.setVisibility(View.VISIBLE);
			} else {
				viewHolder.card_iv_card_img.setVisibility(View.GONE);
			}
			viewHolder.card_tv_card_title = (TextView) convertView
					.findViewById(R.id.card_tv_card_title);
			if (StringUtils.isNotEmpty(ut.getCardTitle())) {
				viewHolder.card_tv_card_title.setText(ut.getCardTitle());
			}
			viewHolder.card_tv_card_time = (TextView) convertView
					.findViewById(R.id.card_tv_card_time);
			if (ut.getCollectTime() != null) {

				// A formatter is built per row; the collect time shows as year-month-day with
				// 24-hour time to the second.
				SimpleDateFormat formatmm = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				viewHolder.card_tv_card_time.setText(formatmm.format(ut.getCollectTime()));
			}
			viewHolder.card_tv_card_content = (TextView) convertView
					.findViewById(R.id.card_tv_card_content);
			if (StringUtils.isNotEmpty(ut.getCardText())) {
				viewHolder.card_tv_card_content.setText(ut.getCardText());
			}
			viewHolder.card_rl_card_panel = (RelativeLayout) convertView
					.findViewById(R.id.card_rl_card_panel);
			// Tapping the card opens ShowCardTextActivity with the card id as a string extra plus
			// the title.
			viewHolder.card_rl_card_panel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent = new Intent(inflater.getContext(),
							ShowCardTextActivity.class);
					intent.putExtra("cardId", "" + ut.getCardId());
					intent.putExtra("cardTitle", ut.getCardTitle());
					inflater.getContext().startActivity(intent);
				}
			});
			viewHolder.card_rl_card_panel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					// AlertDialog needs a context that can show windows, such as an Activity, so
					// mContext must be one.
					new AlertDialog.Builder(mContext)
							.setTitle("取消收藏").setMessage("确定取消收藏该卡片吗？")
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The request runs on a new thread and reports back through
									// handler, because toasts and list changes must happen on the
									// handler's thread.
									new Thread() {
										@Override
										public void run() {
											JSONObject _json = new JSONObject();
											// Card rows are removed with transcode 3099, the
											// current user name and cardId.
											_json.put("transcode", 3099);
											_json.put("userName", SystemInit.getCurrentUsername());
											_json.put("cardId", ut.getCardId());
											JSONObject ret = RetrofitTools.dataTrans(_json.toJSONString());
											// Any result other than 1 is reported as a failure
											// (what -1) carrying the server's reason.
											if (ret.getInteger("result") == 1) {
												Message msg = handler.obtainMessage();
												msg.what = 1;
												Bundle bundle = new Bundle();
												bundle.putString("reason", ret.getString("reason"));
												msg.setData(bundle);
												handler.sendMessage(msg);
											} else {
												Message msg = new Message();
												msg.what = -1;
												Bundle bundle = new Bundle();
												bundle.putString("reason", ret.getString("reason"));
												msg.setData(bundle);
												handler.sendMessage(msg);
											}
										}
									}.start();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							}).create().show();
					// Returning true consumes the long press, so lifting the finger does not also
					// fire the panel's click and open the card.
					return true;
				}
			});
			return convertView;
		} else {
			// Inflated against parent without attaching, so the row's layout params resolve; the
			// holder is stored as the tag.
			convertView = inflater.inflate(R.layout.item_topic_collect, parent, false);
			final ViewHolder viewHolder = new ViewHolder();
			initHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
			if (StringUtils.isNotEmpty(ut.getOwnerName())) {
				viewHolder.topic_tv_name.setText(ut.getOwnerName());
			}
			// An empty owner avatar leaves the layout's default image.
			if (StringUtils.isNotEmpty(ut.getOwnerAvatar())) {
				showAvatarImage(viewHolder.topic_iv_avatar, ut.getOwnerAvatar());
			}
			if (ut.getCollectTime() != null) {
				SimpleDateFormat formatmm = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				viewHolder.topic_tv_time.setText(formatmm.format(ut.getCollectTime()));
			}
			// The image grid is shown only when imgUrls is non-empty and is hidden otherwise.
			if (StringUtils.isNotEmpty(ut.getImgUrls())) {
				showImgs(viewHolder.topic_ll_img, ut.getImgUrls());
				viewHolder.topic_ll_img.setVisibility(View.VISIBLE);
			} else {
				viewHolder.topic_ll_img.setVisibility(View.GONE);
			}
			if (StringUtils.isNotEmpty(ut.getText())) {
				viewHolder.topic_iv_text.setText(ut.getText());
			} else {
				viewHolder.topic_iv_text.setVisibility(View.GONE);
			}
			// An empty card title hides the whole embedded card panel, so its image, title and
			// text are filled only for items that carry a card.
			if (StringUtils.isEmpty(ut.getCardTitle())) {
				viewHolder.topic_rl_card_panel.setVisibility(View.GONE);
			} else {
				viewHolder.topic_rl_card_panel.setVisibility(View.VISIBLE);
				ImageView cardImage = (ImageView) viewHolder.topic_rl_card_panel
						.findViewById(R.id.topic_card_img);
				if (StringUtils.isNotEmpty(ut.getCardImg())) {
					cardImage.setVisibility(View.VISIBLE);
					showTopicImage(cardImage, ut.getCardImg().split(";")[0], 100, 100);
				} else {
					cardImage.setVisibility(View.GONE);
				}
				TextView cardTitle = (TextView) viewHolder.topic_rl_card_panel
						.findViewById(R.id.topic_tv_card_title);
				if (StringUtils.isNotEmpty(ut.getCardTitle())) {
					cardTitle.setText(ut.getCardTitle());
				}
				TextView cardContent = (TextView) viewHolder.topic_rl_card_panel
						.findViewById(R.id.topic_tv_card_content);
				if (StringUtils.isNotEmpty(ut.getCardText())) {
					cardContent.setText(ut.getCardText());
				}

				viewHolder.topic_rl_card_panel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent;
						intent = new Intent(inflater.getContext(), ShowCardTextActivity.class);
						intent.putExtra("cardId", "" + ut.getCardId());
						intent.putExtra("cardTitle", ut.getCardTitle());
						inflater.getContext().startActivity(intent);
					}
				});
			}

			// The outer panel is looked up here rather than in initHolder; its long press starts
			// topic removal.
			viewHolder.topic_rl_panel = (RelativeLayout) convertView.findViewById(R.id.topic_rl_panel);
			viewHolder.topic_rl_panel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					new AlertDialog.Builder(mContext)
							.setTitle("取消收藏").setMessage("确定取消收藏该卡片吗？")
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									new Thread() {
										@Override
										public void run() {
											JSONObject _json = new JSONObject();
											// Topic rows are removed with transcode 3019 keyed by
											// utId. The reason bundle is built before the result
											// is checked, so both outcomes carry it; the failure
											// path attaches it to a new Message.
											_json.put("transcode", 3019);
											_json.put("userName", SystemInit.getCurrentUsername());
											_json.put("utId", ut.getUtId());
											JSONObject ret = RetrofitTools.dataTrans(_json.toJSONString());
											Message msg = handler.obtainMessage();
											Bundle bundle = new Bundle();
											bundle.putString("reason", ret.getString("reason"));
											msg.setData(bundle);
											if (ret.getInteger("result") == 1) {
												msg.what = 1;
												handler.sendMessage(msg);
											} else {
												msg = new Message();
												msg.what = -1;
												msg.setData(bundle);
												handler.sendMessage(msg);
											}
										}
									}.start();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create().show();
					// Returning false leaves the long press unconsumed, so the view still performs
					// a click when the finger lifts.
					return false;
				}
			});
			return convertView;
		}
	}

	private static class ViewHolder {
		TextView topic_tv_name;
		ImageView topic_iv_avatar;
		LinearLayout topic_ll_img;
		TextView topic_tv_time;
		RelativeLayout topic_rl_panel;
		RelativeLayout topic_rl_card_panel;
		TextView topic_iv_text;
		ImageView card_iv_card_img;
		TextView card_tv_card_title;
		TextView card_tv_card_content;
		TextView card_tv_card_time;
		RelativeLayout card_rl_card_panel;
	}

	/**
	 * Fills only the topic-layout views; topic_rl_panel is looked up in getView, and the card_*
	 * fields belong to the other row form.
	 */
	private void initHolder(ViewHolder viewHolder, View convertView) {
		viewHolder.topic_tv_name = (TextView) convertView.findViewById(R.id.topic_tv_name);
		viewHolder.topic_iv_avatar = (ImageView) convertView.findViewById(R.id.topic_iv_avatar);
		viewHolder.topic_tv_time = (TextView) convertView.findViewById(R.id.topic_tv_time);
		viewHolder.topic_ll_img = (LinearLayout) convertView.findViewById(R.id.topic_ll_img);
		viewHolder.topic_iv_text = (TextView) convertView.findViewById(R.id.topic_iv_text);
		viewHolder.topic_rl_card_panel = (RelativeLayout) convertView.findViewById(R.id.topic_rl_card_panel);
	}

	/**
	 * Lays images out in rows of at most three: the container is cleared, each URL goes into the
	 * last row, and a new row starts once that row holds three, so five URLs give rows of 3 and 2.
	 * flag is true only for more than one URL.
	 */
	private void showImgs(LinearLayout datacontainerlayout, String imgstr) {
		String[] imgs = imgstr.split(";");
		datacontainerlayout.removeAllViews();
		boolean flag = false;
		if (imgs.length > 1) {
			flag = true;
		}
		for (int i = 0; i < imgs.length; i++) {
			LinearLayout linearlayout;
			// The first row keeps LinearLayout's default orientation, which is horizontal like the
			// rows added below.
			if (datacontainerlayout.getChildCount() == 0) {
				linearlayout = new LinearLayout(inflater.getContext());
				datacontainerlayout.addView(linearlayout);
			} else {
				linearlayout = (LinearLayout) datacontainerlayout
						.getChildAt(datacontainerlayout.getChildCount() - 1);
			}

			// at most three images per row
			if (linearlayout.getChildCount() >= 3) {
				linearlayout = new LinearLayout(inflater.getContext());
				linearlayout.setOrientation(LinearLayout.HORIZONTAL);
				datacontainerlayout.addView(linearlayout);
			}
			linearlayout.addView(getImageView(datacontainerlayout, imgs[i],
					flag));
		}

	}

	private ImageView getImageView(final LinearLayout datacontainerlayout,
								   final String url, boolean isMutiImg) {
		final ImageView iv = new ImageView(inflater.getContext());

		// Each cell is a fixed 200x200 pixels with a 10 px gap on the right, top and bottom, and
		// the same size goes to showTopicImage.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
		lp.rightMargin = 10;
		lp.leftMargin = 0;
		lp.topMargin = 10;
		lp.bottomMargin = 10;
		lp.width = 200;
		lp.height = 200;
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		showTopicImage(iv, url, lp.width, lp.height);
		// Tapping an image opens ShowBigImageActivity with method "0" and that image's URL.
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

	/**
	 * Built when the adapter is constructed, so it binds to that thread's Looper; the adapter must
	 * be created on the UI thread for these toasts and list updates to run there. what 1 is
	 * success (toast, then reload), 2 carries the reloaded list, -1 is failure (toast only).
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int method = msg.what;
			switch (method) {
				case 1:
					Bundle bundle = msg.getData();
					Toast.makeText(mContext, bundle.getString("reason"), Toast.LENGTH_LONG).show();
					reload();
					break;
				case 2:
					setUtList((List<UserTopicBean>) msg.obj);
					break;
				case -1:
					bundle = msg.getData();
					Toast.makeText(mContext, bundle.getString("reason"), Toast.LENGTH_LONG).show();
				default:
					break;
			}
		}
	};

	/**
	 * Refetches the first page of ten collected items with transcode 3012 on a new thread; a
	 * result other than 1 sends nothing, so the current list stays on screen.
	 */
	private void reload() {
		new Thread() {
			public void run() {
				com.alibaba.fastjson.JSONObject _json = new com.alibaba.fastjson.JSONObject();
				_json.put("transcode", 3012);
				_json.put("userName", SystemInit.getCurrentUsername());
				_json.put("pageNo", 1);
				_json.put("pageSize", 10);
				com.alibaba.fastjson.JSONObject ret = RetrofitTools.dataTrans(_json.toJSONString());
				Log.i("TopicCollectAdapter", "reload Result:" + ret);
				if (ret.getInteger("result") == 1) {
					Message msg = new Message();
					List<UserTopicBean> datas = new ArrayList<>();
					com.alibaba.fastjson.JSONObject t;
					Long time;
					JSONArray array = ret.getJSONArray("dataList");
					for (int i = 0; i < array.size(); ++i) {
						t = array.getJSONObject(i);
						// collectTime arrives as a nested object whose "time" holds epoch
						// milliseconds; it is removed before bean conversion and set afterwards as
						// a Date.
						time = t.getJSONObject("collectTime").getLong("time");
						t.remove("collectTime");
						UserTopicBean ut = JSON.toJavaObject(t, UserTopicBean.class);
						ut.setCollectTime(new Date(time));
						datas.add(ut);
					}
					// The new list is handed over in message 2; mDatas is replaced and the view
					// refreshed when that message is handled on the handler's thread.
					msg.obj = datas;
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void showTopicImage(ImageView imageview, final String url_avatar,
								final int width, final int height) {
		// The tag is set even for an empty URL, and the callback compares by reference, so only a
		// view still tagged with this String takes the bitmap; no thumbnail cropping happens here.
		imageview.setTag(url_avatar);
		if (null == url_avatar || url_avatar.equals("")) {
			return;
		}
		Bitmap b = imageLoader.loadImage(imageview, url_avatar, 2,
				new ImageLoader.ImageDownloadedCallBack() {

					@Override
					public void onImageDownloaded(ImageView imageView,
												  Bitmap bitmap) {
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		if (b != null) {
			imageview.setImageBitmap(b);
		}
	}

	private void showAvatarImage(ImageView imageview, final String url_avatar) {
		imageview.setTag(url_avatar);
		if (null == url_avatar || url_avatar.equals("")) {
			return;
		}
		// Owner avatars go through the avatar loader with the same tag check as topic images.
		Bitmap b = avatarLoader.loadImage(imageview, url_avatar,
				new AvatarLoader.ImageDownloadedCallBack() {

					@Override
					public void onImageDownloaded(ImageView imageView,
												  Bitmap bitmap) {
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		if (b != null) {
			imageview.setImageBitmap(b);
		}
	}

	/**
	 * Replaces the backing list reference and redraws; handler calls it for message 2, so it runs
	 * on the handler's thread.
	 */
	public void setUtList(List<UserTopicBean> utList) {
		this.mDatas = utList;
		notifyDataSetChanged();
	}
}
