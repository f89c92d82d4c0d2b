/*
 * Shows friends in a list, one row per friend with nickname, avatar, a Kol or IA badge, and a
 * letter header drawn only above the first row of each run of equal headers. getSections scans the
 * rows once and fills the two maps that the SectionIndexer lookups read, so it must run before
 * either lookup. Searching goes through a Filter over a snapshot taken in the constructor, and its
 * results replace the contents of the live list before a redraw.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Friend> implements SectionIndexer {
	private int res;
	private LayoutInflater layoutInflater;
	private AvatarLoader avatarLoader;
	/**
	 * Section index to first row, and row to section index; both stay null until getSections runs
	 * and are rebuilt on each call.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;
	List<String> list;
	
	public MyFilter myFilter;
	/**
	 * userList is the list handed to the superclass and the one the filter rewrites; copyUserList
	 * is a separate snapshot the filter searches, so narrowing the visible rows does not shrink
	 * what a later search can find.
	 */
	List<Friend> userList,copyUserList;

	public ContactAdapter(Context context, int resource, List<Friend> objects) {
		super(context, resource, objects);
		res = resource;
		this.userList = objects;
		// The snapshot is taken once here, so friends added to objects afterwards are not
		// searchable.
		copyUserList = new ArrayList<Friend>();
		copyUserList.addAll(objects);
		layoutInflater = LayoutInflater.from(context);
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String username;
		final String header;
		String avatar;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, null);
		}
		ImageView avatarView = (ImageView)convertView.findViewById(R.id.iv_avatar);
		ImageView iv_k= (ImageView)convertView.findViewById(R.id.iv_k);
		ImageView iv_ia= (ImageView)convertView.findViewById(R.id.iv_ia);
		TextView nameTextview = (TextView)convertView.findViewById(R.id.tv_name);
		TextView headerTextView   = (TextView)convertView.findViewById(R.id.header);
		View tempview = convertView.findViewById(R.id.view_temp);
		Log.e("cdh", "view_temp="+tempview);
		Friend user = getItem(position);

		
		if(user.getUsernick().equals("测试昵称")) {
			Log.i("K IA================",user.getIsKol()+"------"+user.getIsIA());
		}
		if (user==null) {
			Log.i("userinfo:",user.getUsername());
		}


		// Neither flag is 1: hide both badges. If both are 1, the IA branch runs last, so only the
		// IA badge shows.
		if ((1 != user.getIsKol() && 1 != user.getIsIA())){
			iv_k.setVisibility(View.GONE);
			iv_ia.setVisibility(View.GONE);
		}
		else{
			if(1 == user.getIsKol()){
				iv_k.setVisibility(View.VISIBLE);
				iv_ia.setVisibility(View.GONE);
			}
			if(1 == user.getIsIA()){
				iv_k.setVisibility(View.GONE);
				iv_ia.setVisibility(View.VISIBLE);
			}

		}

		header = user.getHeader();
		username = user.getNick();
		user.getUsername();
		avatar = user.getAvatar();
		
		// A header shows on the first row or when this row's header differs from the previous
		// row's; headers A, A, B give rows showing A, nothing, B. An empty header counts as no
		// header, and tempview takes the header's place whenever the header is hidden.
		if (position == 0 || header != null && !header.equals(getItem(position - 1).getHeader())) {
            if ("".equals(header)) {
            	headerTextView.setVisibility(View.GONE);
            	tempview.setVisibility(View.VISIBLE);
            } else {
            	headerTextView.setVisibility(View.VISIBLE);
            	headerTextView.setText(header);
            	tempview.setVisibility(View.GONE);
            }
        } else {
        	headerTextView.setVisibility(View.GONE);
        	tempview.setVisibility(View.VISIBLE);
        }
		nameTextview.setText(username);
		// Reset to the placeholder first, because a reused row still holds the previous friend's
		// picture until the new one loads.
		avatarView.setImageResource(R.drawable.default_useravatar);

		showUserAvatar(avatarView, avatar);
			
		return convertView;
	}

	@Override
	public Friend getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	private void showUserAvatar(ImageView iamgeView, String url_avatar) {
		// The tag is set even for a missing url, so a download still pending for this reused
		// view's previous url no longer matches and cannot overwrite it.
		iamgeView.setTag(url_avatar);
		if (url_avatar != null && !url_avatar.equals("")) {
			if (url_avatar != null && !url_avatar.equals("")) {
				// A bitmap the loader returns at once is set below; otherwise the callback sets it
				// later, only while the view's tag is still this same url object.
				final Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar, new AvatarLoader.ImageDownloadedCallBack() {
					
					@Override
					public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
						if (imageView.getTag() == url_avatar) {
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

	@Override
	public int getPositionForSection(int section) {
		// Requires getSections to have run; a missing key yields 0, so an unknown section maps to
		// the first row and an unknown position to the search section.
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * Section 0 is the search header at position 0; the scan starts at position 0, since the
	 * rows hold only friends (list headers are not adapter rows). Example: headers A, A, B at
	 * positions 0-2 give sections [search, A, B], positionOfSection {0:0, 1:0, 2:2},
	 * sectionOfPosition {0:1, 1:1, 2:2}.
	 */
	@Override
	public Object[] getSections() {
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		list = new ArrayList<String>();
		list.add(getContext().getString(R.string.search_header));
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);
		// Each row joins the newest section, and a new section opens when its header differs from
		// the newest title; row 0 compares against the search header, so it normally opens section
		// 1.
		for (int i = 0; i < count; i++) {
			String letter = getItem(i).getHeader();
			System.err.println("contactadapter getsection getHeader:" + letter + " name:" + getItem(i).getUsername());
			int section = list.size() - 1;
			if (list.get(section) != null && !list.get(section).equals(letter)) {
				list.add(letter);
				section++;
				positionOfSection.put(section, i);
			}
			sectionOfPosition.put(i, section);
		}
		return list.toArray(new String[list.size()]);
	}
	
	
	
	
	/**
	 * Created once, over the snapshot rather than the live userList.
	 */
	public Filter getFilter(){
		if (myFilter == null) { 
			myFilter = new MyFilter(copyUserList); 
			} 
	
		return myFilter;
	}
	
	/***
	 * 
	 * 用于搜索对应的联系人
	 *
	 */
	private class MyFilter extends Filter{ 
		
		List<Friend> mList = null;
		public MyFilter(List<Friend> list) { 
			mList = list; 
			} 
		
		@Override 
		protected synchronized FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			
			if(null == mList)
			{
				// With no snapshot, a non-empty query matches nothing.
				mList = new ArrayList<Friend>();
						}
			
			if (constraint == null || constraint.length() == 0) {
				// An empty query restores the whole snapshot.
				results.values = copyUserList;
				results.count = copyUserList.size();
				} 
			else {
				String prefixString = constraint.toString();
				final int count = mList.size();
				final ArrayList<Friend> newValues = new ArrayList<Friend>();
				for (int i = 0; i < count; i++) {
					final Friend value = mList.get(i);
					final String valueText = value.getUsername();
					// First match against the whole, non-splitted value
					if (valueText.startsWith(prefixString)) {
						newValues.add(value);
						} else {
							// Example: username "li wei" fails the prefix "wei" as a whole but
							// matches on its second word; the break keeps one friend from being
							// added twice.
							final String[] words = valueText.split(" ");
							final int wordCount = words.length;
							
							// Start at index 0, in case valueText starts with space(s)
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
									}
								}
							}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}
		
		@Override 
		protected synchronized void publishResults(CharSequence constraint,FilterResults results) {
				// Runs on the UI thread: the live list is emptied and refilled with the results,
				// then an empty result invalidates the list while a non-empty one just redraws it.
				userList.clear();
			     userList.addAll((List<Friend>) results.values);
				if (results.count > 0) {
					notifyDataSetChanged(); 
					} 
					else {
							notifyDataSetInvalidated(); 
					}
			}
		
		}



}
