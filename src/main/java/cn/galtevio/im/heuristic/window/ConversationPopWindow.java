/*
 * A drop-down menu whose five rows each start a different activity and then close the menu. The
 * constructor inflates the layout and wires every row through open. showPopupWindow toggles the
 * menu under an anchor view.
 */
package cn.galtevio.im.heuristic.window;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.galtevio.im.heuristic.take.CaptureActivity;
import cn.galtevio.im.heuristic.take.CreatChatRoomActivity;
import cn.galtevio.im.heuristic.take.MessageGroupSendActivity;
import cn.galtevio.im.heuristic.take.R;
import cn.galtevio.im.heuristic.take.SearchActivity;
import cn.galtevio.im.heuristic.take.ServerMessageActivity;

/**
 * 通讯录右上角 "+" 菜单：发起群聊、添加好友、扫一扫、群发消息、系统消息。
 */
public class ConversationPopWindow extends PopupWindow {

	private final Activity context;

	public ConversationPopWindow(Activity context) {
		this.context = context;
		View conentView = LayoutInflater.from(context).inflate(R.layout.conversation_popup_window, null);
		// 设置弹出窗体的View
		setContentView(conentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// 点击窗外关闭
		setFocusable(true);
		setOutsideTouchable(true);
		// A transparent background, together with focusable and outside-touchable, lets a touch
		// outside the window close it.
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.style.AnimationPreview);

		// 发起群聊
		open(conentView.findViewById(R.id.re_pop_create_room), CreatChatRoomActivity.class);
		// 添加好友：搜索用户
		open(conentView.findViewById(R.id.re_pop_add_friend), SearchActivity.class);
		// 扫一扫
		open(conentView.findViewById(R.id.re_pop_scan), CaptureActivity.class);
		// 群发消息
		open(conentView.findViewById(R.id.re_pop_group_send), MessageGroupSendActivity.class);
		// 系统消息
		open(conentView.findViewById(R.id.re_pop_server_message), ServerMessageActivity.class);
	}

	/**
	 * target is final so the anonymous listener can use it. dismiss runs after startActivity, so
	 * the menu is gone when the user comes back.
	 */
	private void open(View item, final Class<? extends Activity> target) {
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, target));
				dismiss();
			}
		});
	}

	/**
	 * 在 parent 下方弹出；已显示时关闭。
	 */
	public void showPopupWindow(View parent) {
		// Calling this while the menu shows closes it, so one anchor button both opens and closes
		// it.
		if (!isShowing()) {
			showAsDropDown(parent, 0, 0);
		} else {
			dismiss();
		}
	}
}
