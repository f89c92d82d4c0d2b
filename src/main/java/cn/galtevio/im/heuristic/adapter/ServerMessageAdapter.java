/*
 * Lists server-to-client notices, each with the sender's avatar, name, message and creation time,
 * and a confirm button while the current user has not acknowledged it. Tapping confirm sends
 * transcode 5010 with the notice id and the username through RetrofitTools on a background thread.
 * On a result of 1, the thread posts to the adapter's Handler, which records the id in
 * confirmedIds, hides the button and shows a toast. getView checks both confirmedIds and the
 * bean's alreadyRead list, so a confirmed row stays without its button even though dataList itself
 * is not changed.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.ServerToClientBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.jaxmpp.SystemInit;
import cn.galtevio.im.heuristic.retrofit.RetrofitTools;
import cn.galtevio.im.heuristic.take.R;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ServerMessageAdapter extends BaseAdapter{

	private LayoutInflater mInflater = null;  
	/**
	 * Made with no Looper argument, so it runs on the thread that built the adapter. A message
	 * with what 1 carries the row's holder in obj and the notice id in its data bundle.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			Bundle data = msg.getData();
			int type = msg.what;
			ViewHolder holder = null;
			switch(type){
				case -1:
					break;
				case 1:
					holder = (ViewHolder) msg.obj;
					confirmedIds.add(data.getString("id"));
					holder.btn_confirm_message.setVisibility(View.GONE);
					Toast.makeText(context, "确认成功", 2000).show();
					break;
			}
		}
	};
	private List<ServerToClientBean> dataList;
	// Ids of notices confirmed through this adapter, touched only on the main thread.
	private final Set<String> confirmedIds = new HashSet<String>();
	private Context context;
	
	private AvatarLoader avatarLoader;
	public ServerMessageAdapter(Context context,List<ServerToClientBean> dataList){
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.dataList = dataList;
		this.avatarLoader = new AvatarLoader(context);
	}
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		//获取数据
		final ServerToClientBean bean = dataList.get(position);
		if(bean == null){
			return null;
		}
		
		// A fresh view is inflated for each row, so a holder and its click listener belong to this
		// one view, whose button the handler later hides.
		convertView = mInflater.inflate(R.layout.item_server_message, null);
		holder.iv_conversation_avatar = (ImageView) convertView.findViewById(R.id.iv_conversation_avatar);
		holder.tv_from_name = (TextView) convertView.findViewById(R.id.tv_from_name);
		holder.tv_message_time = (TextView) convertView.findViewById(R.id.tv_message_time);
		holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
		holder.btn_confirm_message = (TextView) convertView.findViewById(R.id.btn_confirm_message);
		
		showUserAvatar(holder.iv_conversation_avatar, bean.getHttpico());
		
		// getFromName() must not be null here; the sender "QISHI" is shown with the fixed name
		// "智联信", and any other sender with the bean's nickname.
		if(bean.getFromName().equals("QISHI")){
			holder.tv_from_name.setText("智联信");
		}else{
			holder.tv_from_name.setText(bean.getNickName());
		}
		holder.tv_message.setText(bean.getMessage());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		holder.tv_message_time.setText(sf.format(bean.getCreateTime()));
		
		String alreadyRead = bean.getAlreadyRead();
		
		final String myname = SystemInit.getCurrentUsername();
		final String id = bean.getId();
		
		// The button is hidden if this adapter already confirmed the id, or if alreadyRead lists
		// the user: with alreadyRead "amy;bob;" and user "bob", ";amy;bob;" contains ";bob;".
		// StringUtils.contains is false for a null alreadyRead, so the button shows.
		if(confirmedIds.contains(id) || StringUtils.contains(alreadyRead == null ? null : ";" + alreadyRead, ";" + myname + ";")){
			holder.btn_confirm_message.setVisibility(View.GONE);
		}else{
			holder.btn_confirm_message.setVisibility(View.VISIBLE);
			holder.btn_confirm_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateAlreadyMessage(id,myname,holder);
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * The request runs on a new thread because RetrofitTools.dataTrans hands back its JSONObject
	 * directly; the change to the view is passed back through the handler.
	 */
	private void updateAlreadyMessage(final String id, final String myname, final ViewHolder holder) {
		new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				json.put("transcode", 5010);
				json.put("id", id);
				json.put("toName", myname);
				
				JSONObject responseObject = RetrofitTools.dataTrans(json.toJSONString());
				// Only a result of 1 counts as success; any other response, including one with no
				// result, sends nothing and leaves the button visible for another tap.
				if(responseObject.get("result") != null && responseObject.getInteger("result") == 1){
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("id", id);
					
					msg.what = 1;
					msg.obj = holder;
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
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
	
	private static class ViewHolder {
		public ImageView iv_conversation_avatar;
		public TextView tv_message;
		public TextView tv_from_name;
		public TextView tv_message_time;
		public TextView btn_confirm_message;
	}


}
