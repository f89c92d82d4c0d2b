/*
 * Draws 28 index labels in rows of equal height. While touched, it maps the finger's y position to
 * a label and scrolls the attached ListView to that label's section. setListView must be called
 * first; until then, touches only change the background. The lookup first unwraps a header/footer
 * wrapper, then searches the adapter's SectionIndexer sections.
 */
package cn.galtevio.im.heuristic.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 联系人列表右侧的字母索引条。按住或滑过一个字母，列表跳到该字母分组的第一行；
 * 分组由列表 adapter 的 SectionIndexer 给出（分组名为首字母）。"↑" 回到列表顶部。
 */
public class Sidebar extends View {

	private static final String[] LETTERS = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF8C8C8C);
		paint.setTextAlign(Paint.Align.CENTER);
		// The 12sp text size is converted to pixels for this screen's density.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal share of the view's height. With a height of 560 px, each row
		// is 20 px.
		float itemHeight = getHeight() / (float) LETTERS.length;
		float x = getWidth() / 2f;
		// 文字基线放在每格的垂直中间
		float baseline = itemHeight / 2 - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], x, itemHeight * i + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The background tint shows while the finger is down and is cleared on up or cancel.
		// Returning true from down keeps the move events coming.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(0x33000000);
			jumpTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			jumpTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(0x00000000);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void jumpTo(float y) {
		if (listView == null || getHeight() == 0) {
			return;
		}
		// Example with a height of 560: y = 45 gives 45 / 560 * 28 = 2.25, so index 2, which is
		// "B". A finger dragged above or below the view is clamped to the first or last label.
		int index = (int) (y / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		// Index 0 is the top arrow, which needs no adapter.
		if (index == 0) {
			listView.setSelection(0);
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		// 有 header/footer 时 ListView 把 adapter 包了一层
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		for (int i = 0; i < sections.length; i++) {
			// A section must equal the label string. When no section matches, such as a letter
			// with no contacts, the list does not move.
			if (LETTERS[index].equals(sections[i])) {
				// Header rows come before adapter positions, so their count is added to the
				// section's first position.
				listView.setSelection(listView.getHeaderViewsCount() + indexer.getPositionForSection(i));
				return;
			}
		}
	}
}
