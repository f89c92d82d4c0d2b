/*
 * Shows organisation accounts as rows with avatar, nickname and fan count, and opens
 * DepartmentInfoActivity with the tapped row's username. getView inflates a new row on each call
 * without reusing convertView. showUserAvatar loads the avatar through AvatarLoader and applies a
 * downloaded bitmap only if the view's tag is still the same URL object. handler toasts the reason
 * for a -1 message.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtevio.im.heuristic.bean.UserInfoBean;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.DepartmentInfoActivity;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

public class MyOrgListAdapter extends BaseAdapter {
	
	private LayoutInflater  mInflater = null;
	private Context         context;
	private List<UserInfoBean> data;
	private AvatarLoader       avatarLoader;


	public MyOrgListAdapter(Context context, List<UserInfoBean> data) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position, not the bean; callers read data for the UserInfoBean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * 重写适配器的getView方法
	 * 这个方法中对数据进行自定义，对需要处理的逻辑进行相应操作
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  
        ViewHolder holder = new ViewHolder();  
        final UserInfoBean item = data.get(position);  
        final UserInfoBean user = item;
        convertView = mInflater.inflate(R.layout.item_follow_org_list, null);
           
        holder.img = (ImageView) convertView.findViewById(R.id.iv_headImg);  
        // A null URL is passed on as null, so showUserAvatar skips it.
        showUserAvatar(holder.img,item.getHttpico());  
        
        holder.info = (TextView) convertView.findViewById(R.id.tv_name);
        // A null nickname is shown as empty text.
        holder.info.setText(item.getNickname());
        
        holder.tv_fansnum = (TextView) convertView.findViewById(R.id.tv_fansnum);
        // Concatenation turns a null fan count into the text null after the label.
        holder.tv_fansnum.setText("粉丝    "+item.getFansnum());
        
        holder.rl_my_org = (RelativeLayout) convertView.findViewById(R.id.rl_my_org);
        // The whole row panel is the click target, and the username is the only extra passed to
        // DepartmentInfoActivity.
        holder.rl_my_org.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,DepartmentInfoActivity.class);
                intent.putExtra("username", user.getUsername());
                context.startActivity(intent);
			}
		});
        
        return convertView;  
    } 
	
	
	 /**
     * 显示图片
     * 
     * @param view
     * @param url_avatar
     */
    private void showUserAvatar(final ImageView view, final String url_avatar) {
        if (url_avatar == null || url_avatar.equals("")){
            return;
        }
        
        // The tag is set before loading so the callback can tell whether this view still wants
        // this URL; the comparison is by reference.
        view.setTag(url_avatar);
        
        if (url_avatar != null && !url_avatar.equals("")){
            Bitmap bitmap = avatarLoader.loadImage(view, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {

                @Override
                public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
                    if(imageView.getTag() == url_avatar){
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            // A bitmap returned at once is shown immediately; otherwise only the callback sets the
            // image.
            if(bitmap!=null){
                view.setImageBitmap(bitmap);
            }
        }
    }
	
	static class ViewHolder {
		public TextView info;
		public RelativeLayout rl_my_org;
		public TextView tv_fansnum;
		public ImageView img;
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// msg.obj is cast before the switch, so every message sent here must carry a
			// ViewHolder or null, or the cast throws.
			ViewHolder holder = (ViewHolder) msg.obj;
			switch (msg.what) {
			case -1:
				String reason = bundle.getString("reason");
				Toast.makeText(context, reason, 2000).show();
				break;
			case 4:
				bundle.getString("follow");	
				break;
			}
		};
	};
}
