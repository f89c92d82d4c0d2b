/*
 * Shows friends in a sectioned, filterable list where each row has an avatar, a nickname, an
 * optional letter header and a selection checkbox. Checked usernames collect in one
 * semicolon-terminated buffer that getUsernames returns. getSections walks the current items to
 * build the two tables that getPositionForSection and getSectionForPosition read, so it must run
 * before them. The filter searches a copy taken at construction and replaces the contents of the
 * list the adapter was built on.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.Friend;
import cn.galtevio.im.heuristic.data.AvatarLoader;
import cn.galtevio.im.heuristic.take.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MoreseeAdapter extends ArrayAdapter<Friend> implements
		SectionIndexer {
	private final int res;
	private LayoutInflater layoutInflater;
	List<Friend> userList;
	/**
	 * Snapshot of the constructor list taken before any filtering; the filter searches it and
	 * restores from it, while userList is cleared and refilled.
	 */
	List<Friend> copyUserList;
	private AvatarLoader avatarLoader;

	public MoreseeAdapter(Context context, int resource, List<Friend> objects) {
		super(context, resource, objects);
		this.res = resource;
		this.userList = objects;
		copyUserList = new ArrayList<Friend>();
		copyUserList.addAll(objects);
		layoutInflater = LayoutInflater.from(context);
		avatarLoader = new AvatarLoader(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, null);
		}
		final Friend friend = getItem(position);
		Log.i("次数:", "11");
		ImageView profile_image = (ImageView) convertView
				.findViewById(R.id.iv_avatar);
		TextView name = (TextView) convertView.findViewById(R.id.tv_name);
		TextView headerTextView = (TextView) convertView
				.findViewById(R.id.header);
		View view_temp = convertView.findViewById(R.id.view_temp);
		CheckBox rb_select_friend = (CheckBox) convertView
				.findViewById(R.id.rb_select_friend);
		// The listener is removed before setChecked so that restoring a recycled row's state does
		// not fire the previous row's listener and add or remove that row's username.
		rb_select_friend.setOnCheckedChangeListener(null);
		// The leading ';' makes the test match whole names only: buffer "alice;bob;" becomes
		// ";alice;bob;", which contains ";bob;" but not ";al;".
		rb_select_friend.setChecked(friend != null
				&& (";" + checkedUsernames).contains(";" + friend.getUsername() + ";"));
		rb_select_friend
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							if(StringUtils.isNotEmpty(friend.getUsername())){
								// Empty usernames are not appended, so the buffer never gains a
								// bare ';'.
								checkedUsernames.append(friend.getUsername()+";");
							}
						}else{
							// Removal example: with "alice;bob;" and bob unchecked, ";alice;bob;"
							// becomes ";alice;" and substring(1) gives "alice;", so each name
							// stays followed by ';'.
							checkedUsernames = new StringBuffer((";" + checkedUsernames).replace(";" + friend.getUsername() + ";", ";").substring(1));
						}
					}
				});
		Log.e("cdh", "view_temp=" + view_temp);

		Friend user = getItem(position);
		if (user == null)
			return convertView;
		String header = user.getHeader();
		String nick = user.getNick();
		String username = user.getUsername();
		String url_avatar = user.getAvatar();

		// Show the section header only where it differs from the previous item
		if ((position != 0)
				&& (header == null || header.equals((getItem(position - 1))
						.getHeader()))) {
			// Example: headers A, A, B show the header text at positions 0 and 2; wherever the
			// header is hidden, view_temp is shown in its place.
			headerTextView.setVisibility(View.GONE);
			view_temp.setVisibility(View.VISIBLE);
		} else if ("".equals(header)) {
			headerTextView.setVisibility(View.GONE);
			view_temp.setVisibility(View.VISIBLE);
		} else {
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setText(header);
			view_temp.setVisibility(View.GONE);
		}
		name.setText(nick);
		// The default picture is set first so a recycled row does not keep the previous user's
		// avatar while the new one loads.
		profile_image.setImageResource(R.drawable.default_useravatar);
		showUserAvatar(profile_image, url_avatar);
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
		// The tag is set before the empty check, so even a row with no URL replaces the old tag,
		// and a pending download for the old URL no longer matches in the callback.
		iamgeView.setTag(url_avatar);
		if (url_avatar == null || url_avatar.equals(""))
			return;
		if (url_avatar == null || url_avatar.equals(""))
			return;
		Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
				new AvatarLoader.ImageDownloadedCallBack() {
					@Override
					public void onImageDownloaded(ImageView imageView,
							Bitmap bitmap) {
						// This compares references, so the bitmap is applied only while this exact
						// URL string is still the view's tag.
						if (imageView.getTag() == url_avatar) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		// A non-null return from loadImage is drawn at once; otherwise only the callback can set
		// the picture.
		if (bitmap != null) {
			iamgeView.setImageBitmap(bitmap);
		}

	}

	@Override
	public int getPositionForSection(int section) {
		// SparseIntArray.get returns 0 for a key it does not hold, so an unknown section maps to
		// position 0.
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	@Override
	public Object[] getSections() {
		// Both tables are rebuilt on every call from the items the adapter currently holds,
		// filtered or not.
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		int count = getCount();
		list = new ArrayList<String>();
		list.add(getContext().getString(R.string.search_header));
		positionOfSection.put(0, 0);
		sectionOfPosition.put(0, 0);
		// Item 0 always belongs to the search section and its header is not read. Example: headers
		// for items 1 to 3 of A, A, B give sections [search, A, B], positionOfSection {0:0, 1:1,
		// 2:3} and sectionOfPosition {0:0, 1:1, 2:1, 3:2}.
		for (int i = 1; i < count; i++) {

			String letter = getItem(i).getHeader();
			System.err.println("contactadapter getsection getHeader:" + letter
					+ " name:" + getItem(i).getUsername());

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

	List<String> list;

	/**
	 * Matches run over mList, the list given at construction. getFilter passes copyUserList, which
	 * publishResults leaves untouched, so a non-empty query searches all items.
	 */
	private class MyFilter extends Filter {

		List<Friend> mList = null;

		public MyFilter(List<Friend> mList) {
			this.mList = mList;

		}

		@Override
		protected synchronized FilterResults performFiltering(
				CharSequence constraint) {
			// 在这里实现过滤的算法
			// 当然最主要的是要根据constraint (查询的关键字)来实现过滤

			FilterResults results = new FilterResults();

			if (mList == null)
				mList = new ArrayList<Friend>();

			if (constraint == null || constraint.length() == 0) {
				// An empty query returns the full copy, so clearing the search restores every
				// item.
				results.values = copyUserList;
				results.count = copyUserList.size();
				return results;
			}

			String prefixString = constraint.toString();
			final int count = mList.size();

			// 如果存在满足条件的记录的话，则把这些记录都装到应该arraylist中去
			final ArrayList<Friend> newValues = new ArrayList<Friend>();

			for (int i = 0; i < count; i++) {

				final Friend value = mList.get(i);
				final String valueText = value.getUsername();
				// 下面是过滤的核心
				if (valueText.startsWith(prefixString)) {
					newValues.add(value);
				} else {
					final String[] words = valueText.split(" ");
					for (String word : words) {
						if (word.startsWith(prefixString)) {
							newValues.add(value);
							break;
						}
					}
				}

			}
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint,
				FilterResults results) {
			// userList is the list the ArrayAdapter was built on, so clearing and refilling it
			// changes what getCount and getItem return.
			userList.clear();
			// 在这里把挑选过后的东西更新到绑定了也页面很中的adapter/list中去
			userList.addAll((List) results.values);
			// A result with no items invalidates the data set instead of only reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

	public MyFilter myFilter;

	@Override
	public Filter getFilter() {
		if (myFilter == null) {
			// One filter is created on first use and reused, always over copyUserList.
			myFilter = new MyFilter(copyUserList);
		}
		return myFilter;
	}
	
	/**
	 * Holds each checked username followed by ';', for example "alice;bob;".
	 */
	private StringBuffer checkedUsernames = new StringBuffer();
	
	public String getUsernames(){
		return checkedUsernames.toString();
	}

}
