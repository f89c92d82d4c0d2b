/*
 * Lists chat rooms as clickable rows, split into managed groups followed by joined groups. Each
 * row's layout is picked by how many entries the room's semicolon-separated avatar string holds,
 * and one to five avatars are loaded into it through AvatarLoader. A cached bitmap is shown at
 * once, and a later download is applied only if the image view is still tagged with the same URL.
 * Tapping a row opens ChatActivity for that room as a group chat (chatType 2).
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
import cn.galtevio.im.heuristic.take.ChatActivity;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

public class ChatRoomAdapter extends BaseAdapter {
	private List<Room> roomList;
	/**
	 * Index of the first joined group: rows 0 to adminNum-1 are groups the user manages, and rows
	 * from adminNum on are groups the user has joined.
	 */
	private int adminNum;
	private LayoutInflater inflater;
	
	Context context;
	private AvatarLoader avatarLoader;

	public ChatRoomAdapter(Context context, List<Room> roomList, int adminNum) {	
		this.context=context;
		this.roomList=roomList;
		this.inflater= LayoutInflater.from(context);
		avatarLoader=new AvatarLoader(context);
		this.adminNum=adminNum;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so the holder only
		// gathers this row's view lookups and is never stored on the view.
		ViewHolder holder=new ViewHolder();
		Room room=roomList.get(position);
		final String roomId=room.getName();
		final String roomName=room.getRoomname();
		// For example "a;b;c" gives three entries and picks item_chatroom_3. A string of only ";"
		// splits to an empty array: count 0 falls to the five-slot layout, and no avatar branch
		// below runs.
		String[] ss=room.getAvatar().split(";");
		View view=creatConvertView(ss.length);
		holder.l_grouphead=(TextView)view.findViewById(R.id.l_grouphead);
		// position adminNum is tested first, so with no managed groups the first row shows the
		// joined-groups header.
		if(position==adminNum){
			holder.l_grouphead.setText("我加入的群");
			holder.l_grouphead.setVisibility(View.VISIBLE);
		}else if(position==0){
			holder.l_grouphead.setText("我管理的群");
			holder.l_grouphead.setVisibility(View.VISIBLE);
		}else{
			holder.l_grouphead.setVisibility(View.GONE);
		}
		holder.tv_name=(TextView)view.findViewById(R.id.tv_name);
		holder.tv_name.setText(roomName);
		if(ss.length==1){
			holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
			showUserAvatar(holder.iv_avatar1,ss[0]);
		}else if(ss.length==2){
			holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
			showUserAvatar(holder.iv_avatar1,ss[0]);
			showUserAvatar(holder.iv_avatar2,ss[1]);
		}else if(ss.length==3){
			holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
			holder.iv_avatar3=(ImageView)view.findViewById(R.id.iv_avatar3);
			showUserAvatar(holder.iv_avatar3,ss[0]);
			showUserAvatar(holder.iv_avatar1,ss[1]);
			showUserAvatar(holder.iv_avatar2,ss[2]);
		}else if(ss.length==4){
			holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
			holder.iv_avatar3=(ImageView)view.findViewById(R.id.iv_avatar3);
			holder.iv_avatar4=(ImageView)view.findViewById(R.id.iv_avatar4);
			showUserAvatar(holder.iv_avatar4,ss[0]);
			showUserAvatar(holder.iv_avatar3,ss[1]);
			showUserAvatar(holder.iv_avatar1,ss[2]);
			showUserAvatar(holder.iv_avatar2,ss[3]);
		}else if(ss.length>4){
			holder.iv_avatar1=(ImageView)view.findViewById(R.id.iv_avatar1);
			holder.iv_avatar2=(ImageView)view.findViewById(R.id.iv_avatar2);
			holder.iv_avatar3=(ImageView)view.findViewById(R.id.iv_avatar3);
			holder.iv_avatar4=(ImageView)view.findViewById(R.id.iv_avatar4);
			holder.iv_avatar5=(ImageView)view.findViewById(R.id.iv_avatar5);
			showUserAvatar(holder.iv_avatar1,ss[0]);
			showUserAvatar(holder.iv_avatar2,ss[1]);
			showUserAvatar(holder.iv_avatar3,ss[2]);
			showUserAvatar(holder.iv_avatar4,ss[3]);
			showUserAvatar(holder.iv_avatar5,ss[4]);
		}
		RelativeLayout re_item=(RelativeLayout)view.findViewById(R.id.re_item);
		// roomId comes from the room's name field and roomName from its roomname field; both are
		// captured as finals for the click handler.
		re_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("chatType", 2);
				intent.putExtra("roomId", roomId);
				intent.putExtra("roomName", roomName);
				context.startActivity(intent);
			}
		});
		return view;
	}
	
	/**
	 * The tag is set before loading so the download callback can tell whether the view still wants
	 * this URL. A null or empty URL leaves the tag set but puts no image on the view.
	 */
	private void showUserAvatar(ImageView iamgeView, String url_avatar) {
		Log.i("avatar", url_avatar);
		iamgeView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
				@Override
				public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
					// This compares references, so the bitmap is applied only while the view's tag
					// is this exact String object; a view re-tagged with another URL keeps its
					// image.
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
	
	/**
	 * Counts 1 to 4 get their own layouts, and every other count, including 0 and anything above
	 * 5, gets item_chatroom_5. Each view is inflated without a parent.
	 */
	private View creatConvertView(int count) {
		View view = null;
		switch (count) {
		case 1:
			view = inflater.inflate(R.layout.item_chatroom_1, null, false);
			break;
		case 2:
			view = inflater.inflate(R.layout.item_chatroom_2, null, false);
			break;
		case 3:
			view = inflater.inflate(R.layout.item_chatroom_3, null, false);
			break;
		case 4:
			view = inflater.inflate(R.layout.item_chatroom_4, null, false);
			break;
		case 5:
			// Case 5 has no break, so it falls through to the default branch, whose inflation is
			// the view that is returned.
			inflater.inflate(R.layout.item_chatroom_5, null, false);
		default:
			view = inflater.inflate(R.layout.item_chatroom_5, null, false);
			break;
		}
		return view;
	}
	
	private static class ViewHolder{
		TextView l_grouphead;
		TextView tv_name;
		ImageView iv_avatar1;
		ImageView iv_avatar2;
		ImageView iv_avatar3;
		ImageView iv_avatar4;
		ImageView iv_avatar5;
	}
	
}
