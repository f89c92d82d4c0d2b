/*
 * Builds the list rows for group search results. Each Room's avatar field is split on semicolons,
 * and the number of URLs picks one of five row layouts, whose one to five avatar images are filled
 * through an AvatarLoader. Tapping a row checks whether the current username appears in the room's
 * semicolon-separated member list. It then opens either the room page or the join-request screen,
 * passing the room's name as the "roomName" extra. Every getView call inflates a new row instead
 * of reusing convertView.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.Room;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.ApplyJoinRoomActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.RoomPageActivity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchGroupAdapter extends BaseAdapter{
	Context context;
	private List<Room> roomList;
	private LayoutInflater inflater;

	private AvatarLoader avatarLoader;
	/**
	 * Name of the current user, matched against a room's member list when its row is tapped.
	 */
	private String username;
	
	public SearchGroupAdapter(Context context, List<Room> roomList,
			String username) {
		super();
		this.context = context;
		this.roomList = roomList;
		this.inflater = LayoutInflater.from(context);
		this.avatarLoader = new AvatarLoader(context);
		this.username = username;
	}

	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public Room getItem(int position) {
		return roomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is made on every call and is never stored on the view as a tag, so it only
		// groups the lookups for this one row.
		ViewHolder holder = new ViewHolder();
		Room room = roomList.get(position);
		// The room's name, not its display name, is what gets passed on as the "roomName" extra.
		final String roomId = room.getName();
		String roomname = room.getRoomname();
		// Yields one URL per avatar slot; Commons Lang split drops empty tokens, so "a;;b;" gives
		// two entries.
		String[] ss = StringUtils.split(room.getAvatar(), ";");
		
		// The URL count picks the layout; with more than five URLs the five-avatar layout is used
		// and only the first five are shown.
		convertView = creatConvertView(ss.length);
		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.tv_name.setText(roomname);
		if (ss.length == 1) {
			holder.iv_avatar1 = (ImageView) convertView.findViewById(R.id.iv_avatar1);
			showUserAvatar(holder.iv_avatar1, ss[0]);
		}else if (ss.length == 2) {
			holder.iv_avatar1 = (ImageView) convertView.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2 = (ImageView) convertView.findViewById(R.id.iv_avatar2);
			showUserAvatar(holder.iv_avatar1, ss[0]);
			showUserAvatar(holder.iv_avatar2, ss[1]);
		}else if (ss.length == 3) {
			holder.iv_avatar1 = (ImageView) convertView.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2 = (ImageView) convertView.findViewById(R.id.iv_avatar2);
			holder.iv_avatar3 = (ImageView) convertView.findViewById(R.id.iv_avatar3);
			// In the three- and four-avatar layouts the first URL goes to the highest-numbered
			// view: with four URLs, ss[0] goes to iv_avatar4, ss[1] to iv_avatar3, ss[2] to
			// iv_avatar1 and ss[3] to iv_avatar2.
			showUserAvatar(holder.iv_avatar3, ss[0]);
			showUserAvatar(holder.iv_avatar1, ss[1]);
			showUserAvatar(holder.iv_avatar2, ss[2]);
		}else if (ss.length == 4) {
			holder.iv_avatar1 = (ImageView) convertView.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2 = (ImageView) convertView.findViewById(R.id.iv_avatar2);
			holder.iv_avatar3 = (ImageView) convertView.findViewById(R.id.iv_avatar3);
			holder.iv_avatar4 = (ImageView) convertView.findViewById(R.id.iv_avatar4);
			showUserAvatar(holder.iv_avatar4, ss[0]);
			showUserAvatar(holder.iv_avatar3, ss[1]);
			showUserAvatar(holder.iv_avatar1, ss[2]);
			showUserAvatar(holder.iv_avatar2, ss[3]);
		}else if (ss.length > 4) {
			holder.iv_avatar1 = (ImageView) convertView.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2 = (ImageView) convertView.findViewById(R.id.iv_avatar2);
			holder.iv_avatar3 = (ImageView) convertView.findViewById(R.id.iv_avatar3);
			holder.iv_avatar4 = (ImageView) convertView.findViewById(R.id.iv_avatar4);
			holder.iv_avatar5 = (ImageView) convertView.findViewById(R.id.iv_avatar5);
			showUserAvatar(holder.iv_avatar1, ss[0]);
			showUserAvatar(holder.iv_avatar2, ss[1]);
			showUserAvatar(holder.iv_avatar3, ss[2]);
			showUserAvatar(holder.iv_avatar4, ss[3]);
			showUserAvatar(holder.iv_avatar5, ss[4]);
		}
		
		RelativeLayout re_item = (RelativeLayout) convertView.findViewById(R.id.re_item);
		re_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isin = false;
				String usernames = room.getUsernames();
				// Prefixing ";" lets the first member match like the later ones, and the name must
				// be followed by ";": with usernames "amy;bob;" and username "bob", ";amy;bob;"
				// contains ";bob;".
				if (usernames != null && (";" + usernames).contains(";" + username + ";")) {
					isin = true ;
				}
				Intent intent ;
				if (isin) {
					intent = new Intent(context,RoomPageActivity.class);
				}else{
					intent = new Intent(context,ApplyJoinRoomActivity.class);
				}
				intent.putExtra("roomName", roomId);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_name;
		ImageView iv_avatar1,iv_avatar2,iv_avatar3,iv_avatar4,iv_avatar5;
	}
	private void showUserAvatar(ImageView iamgeView, String url_avatar) {
		Log.i("avatar", url_avatar);
		// The URL is stored as the tag so the download callback can check whether this view still
		// wants this image.
		iamgeView.setTag(url_avatar);
		// A null or empty URL leaves whatever image the inflated layout already shows.
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
				
				@Override
				public void onImageDownloaded(ImageView imageView,
						Bitmap bitmap) {
					// Compares references, so the bitmap is applied only if the tag is still the
					// same String object passed in here.
					if(imageView.getTag() == url_avatar){
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// When loadImage returns a bitmap, it is shown straight away.
			if (bitmap != null) {
				iamgeView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Maps the URL count to a row layout: counts 1 to 4 each have their own layout, and any other
	 * value, including 0 and anything above 5, ends in the five-avatar layout.
	 */
	private View creatConvertView(int size) {
		View convertView = null;
		switch (size) {
		case 1:
			convertView = inflater.inflate(R.layout.item_chatroom_1, null, false);
			break;
		case 2:
			convertView = inflater.inflate(R.layout.item_chatroom_2, null, false);
			break;
		case 3:
			convertView = inflater.inflate(R.layout.item_chatroom_3, null, false);
			break;
		case 4:
			convertView = inflater.inflate(R.layout.item_chatroom_4, null, false);
			break;
		case 5:
			inflater.inflate(R.layout.item_chatroom_5, null, false);
		default:
			convertView = inflater.inflate(R.layout.item_chatroom_5, null, false);
			break;
		}
		return convertView;
	}
}
