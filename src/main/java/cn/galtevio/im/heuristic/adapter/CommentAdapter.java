/*
 * Renders each topic comment as a single line of text with the speaker's nickname colored gold
 * (rgb 215, 184, 126). Items come from the base adapter's mDatas list and are inflated with its
 * mInflater. A comment with a non-empty target user is shown in reply form, "From 回复 To：content",
 * with both names colored; otherwise it is shown as "From：content" with only the speaker colored.
 */
package cn.galtevio.im.heuristic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galtevio.im.heuristic.bean.UserTopicComment;
import cn.galtevio.im.heuristic.take.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CommentAdapter extends BaseObjectListAdapter {

	private List<UserTopicComment> list;

	public CommentAdapter(Context context, List<UserTopicComment> list) {
		super(context, list);

	}

	private static class ViewHolder {
		TextView tv_comment;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		UserTopicComment item = (UserTopicComment) mDatas.get(position);
		convertView = mInflater.inflate(R.layout.comment_convertview, parent, false);
		convertView.setTag(holder);
		holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
		// Reply example: for from "Ann" and to "Bo", the text is "Ann 回复 Bo：hi". Here " 回复 " is
		// four characters, so the first span covers 0 to 3 and the second covers 7 to 9.
		if (StringUtils.isNotEmpty(item.getToUser())) {
			String commentRepeat = item.getFromNickname() + " 回复 " + item.getToNickname() + "：" + item.getContent();
			SpannableStringBuilder builder = new SpannableStringBuilder(commentRepeat);
			ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.rgb(215, 184, 126));
			ForegroundColorSpan replySpan = new ForegroundColorSpan(Color.rgb(215, 184, 126));
			builder.setSpan(nameSpan, 0, item.getFromNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(replySpan, item.getFromNickname().length() + 4, item.getFromNickname().length() + 4 + item.getToNickname().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_comment.setText(builder);
		} else {
			String commentRepeat = item.getFromNickname() + "：" + item.getContent();
			SpannableStringBuilder builder = new SpannableStringBuilder(commentRepeat);
			ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.rgb(215, 184, 126));
			// Only the speaker's nickname is colored; the full-width colon and the content keep
			// the default color.
			builder.setSpan(nameSpan, 0, item.getFromNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_comment.setText(builder);
		}

		return convertView;
	}
}
