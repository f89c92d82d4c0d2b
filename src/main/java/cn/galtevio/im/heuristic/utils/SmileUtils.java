/*
 * Turns emoticon codes inside message text into inline images. The public ee_ fields hold the code
 * strings, and the static block maps each one to the drawable with the same number, so ee_7 pairs
 * with R.drawable.ee_7. getSmiledText looks for every code in that map and lays an ImageSpan over
 * each place it occurs. containsKey lets callers test whether a single string is one of the codes.
 * The map is filled once when the class loads and is only read after that.
 */
package cn.galtevio.im.heuristic.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import cn.galtevio.im.heuristic.take.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 表情：文本中的表情代码（以[开头、]结尾）显示为表情图片。
 * 字段 ee_1..ee_35 与表情图片同名，ChatActivity 通过反射按名字读取，混淆时不要混淆本类。
 */
public class SmileUtils {
	public static String ee_1 = "[):]";
	public static String ee_2 = "[:D]";
	public static String ee_3 = "[;)]";
	public static String ee_4 = "[:-o]";
	public static String ee_5 = "[:p]";
	public static String ee_6 = "[(H)]";
	public static String ee_7 = "[:@]";
	public static String ee_8 = "[:s]";
	public static String ee_9 = "[:$]";
	public static String ee_10 = "[:(]";
	public static String ee_11 = "[:'(]";
	public static String ee_12 = "[:|]";
	public static String ee_13 = "[(a)]";
	public static String ee_14 = "[8o|]";
	public static String ee_15 = "[8-|]";
	public static String ee_16 = "[+o(]";
	public static String ee_17 = "[<o)]";
	public static String ee_18 = "[|-)]";
	public static String ee_19 = "[*-)]";
	public static String ee_20 = "[:-#]";
	public static String ee_21 = "[:-*]";
	public static String ee_22 = "[^o)]";
	public static String ee_23 = "[8-)]";
	public static String ee_24 = "[(|)]";
	public static String ee_25 = "[(u)]";
	public static String ee_26 = "[(S)]";
	public static String ee_27 = "[(*)]";
	public static String ee_28 = "[(#)]";
	public static String ee_29 = "[(R)]";
	public static String ee_30 = "[({)]";
	public static String ee_31 = "[(})]";
	public static String ee_32 = "[(k)]";
	public static String ee_33 = "[(F)]";
	public static String ee_34 = "[(W)]";
	public static String ee_35 = "[(D)]";

	/**
	 * One shared factory; newSpannable builds a mutable copy of the given text that can carry the
	 * spans.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	// 表情代码 -> 图片
	private static final Map<String, Integer> emoticons = new HashMap<String, Integer>();

	static {
		// The key is the code text and the value the drawable id; all 35 codes differ, so every
		// entry stays in the map.
		emoticons.put(ee_1, R.drawable.ee_1);
		emoticons.put(ee_2, R.drawable.ee_2);
		emoticons.put(ee_3, R.drawable.ee_3);
		emoticons.put(ee_4, R.drawable.ee_4);
		emoticons.put(ee_5, R.drawable.ee_5);
		emoticons.put(ee_6, R.drawable.ee_6);
		emoticons.put(ee_7, R.drawable.ee_7);
		emoticons.put(ee_8, R.drawable.ee_8);
		emoticons.put(ee_9, R.drawable.ee_9);
		emoticons.put(ee_10, R.drawable.ee_10);
		emoticons.put(ee_11, R.drawable.ee_11);
		emoticons.put(ee_12, R.drawable.ee_12);
		emoticons.put(ee_13, R.drawable.ee_13);
		emoticons.put(ee_14, R.drawable.ee_14);
		emoticons.put(ee_15, R.drawable.ee_15);
		emoticons.put(ee_16, R.drawable.ee_16);
		emoticons.put(ee_17, R.drawable.ee_17);
		emoticons.put(ee_18, R.drawable.ee_18);
		emoticons.put(ee_19, R.drawable.ee_19);
		emoticons.put(ee_20, R.drawable.ee_20);
		emoticons.put(ee_21, R.drawable.ee_21);
		emoticons.put(ee_22, R.drawable.ee_22);
		emoticons.put(ee_23, R.drawable.ee_23);
		emoticons.put(ee_24, R.drawable.ee_24);
		emoticons.put(ee_25, R.drawable.ee_25);
		emoticons.put(ee_26, R.drawable.ee_26);
		emoticons.put(ee_27, R.drawable.ee_27);
		emoticons.put(ee_28, R.drawable.ee_28);
		emoticons.put(ee_29, R.drawable.ee_29);
		emoticons.put(ee_30, R.drawable.ee_30);
		emoticons.put(ee_31, R.drawable.ee_31);
		emoticons.put(ee_32, R.drawable.ee_32);
		emoticons.put(ee_33, R.drawable.ee_33);
		emoticons.put(ee_34, R.drawable.ee_34);
		emoticons.put(ee_35, R.drawable.ee_35);
	}

	/**
	 * 把文本中的表情代码替换为表情图片
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// The search runs on a plain String copy while the spans go on the Spannable. Spans do not
		// change the characters, so offsets found in str match positions in spannable.
		Spannable spannable = spannableFactory.newSpannable(text);
		String str = spannable.toString();
		for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
			String smile = entry.getKey();
			// Every occurrence of each code gets its own span. For "[:D] hi [:D]" the loop sets
			// spans at 0..4 and 8..12. indexOf from 12 then returns -1, and the loop moves on to
			// the next code.
			int start = str.indexOf(smile);
			while (start != -1) {
				// A new ImageSpan is made for each match. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
				// typed at either edge from joining the image.
				spannable.setSpan(new ImageSpan(context, entry.getValue()), start,
						start + smile.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = str.indexOf(smile, start + smile.length());
			}
		}
		return spannable;
	}

	/**
	 * 是否为表情代码
	 */
	public static boolean containsKey(String key) {
		// Matches the whole code only, brackets included, so ":D" alone returns false.
		return emoticons.containsKey(key);
	}
}
