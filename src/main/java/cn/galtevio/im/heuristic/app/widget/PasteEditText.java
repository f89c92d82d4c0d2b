/*
 * Replaces the default paste. The clipboard text goes through SmileUtils.getSmiledText before it
 * is inserted, so expression codes appear as images. Every other context-menu action is passed on
 * to EditText.
 */
package cn.galtevio.im.heuristic.app.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.galtevio.im.heuristic.utils.SmileUtils;

/**
 * 聊天输入框。粘贴时把文字里的表情代码（如复制来的 "[...]"）显示成表情图片。
 */
public class PasteEditText extends EditText {

	public PasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			// Only the first clip item is used. coerceToText turns non-text items, such as URIs,
			// into text.
			if (clip != null && clip.getItemCount() > 0) {
				CharSequence text = clip.getItemAt(0).coerceToText(getContext());
				// 选区可能是反向拖出来的
				int start = Math.min(getSelectionStart(), getSelectionEnd());
				int end = Math.max(getSelectionStart(), getSelectionEnd());
				// With no selection, start equals end, so the text is inserted at the cursor.
				getEditableText().replace(start, end, SmileUtils.getSmiledText(getContext(), text));
			}
			// Returning true even when the clipboard is empty keeps the default paste from
			// running.
			return true;
		}
		return super.onTextContextMenuItem(id);
	}
}
