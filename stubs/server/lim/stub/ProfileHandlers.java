package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's HTTP backend: the "Me" and institution pages (transcode 3006, thumbnails of a user's topic
 * images).
 */
final class ProfileHandlers {

	private ProfileHandlers() {
	}

	static void register(HttpBackend b) {
		Store s = b.store;

		// 3006: images of userName's own topics, newest first, one page of pageSize images, as "url1;url2;".
		// Reads topic records as UserTopicBean names them: userName (owner), imgUrls ("u1;u2;"), shareTime (ms or {time}).
		b.on(3006, req -> {
			String owner = str(req, "userName");
			int pageNo = Math.max(1, req.getIntValue("pageNo"));
			int pageSize = req.getIntValue("pageSize") > 0 ? req.getIntValue("pageSize") : 8;
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject t : s.topics.values()) {
				if (owner.equals(t.getString("userName"))) mine.add(t);
			}
			mine.sort((x, y) -> Long.compare(time(y), time(x)));
			List<String> imgs = new ArrayList<>();
			for (JSONObject t : mine) {
				for (String u : str(t, "imgUrls").split(";")) {
					if (!u.trim().isEmpty()) imgs.add(u.trim());
				}
			}
			StringBuilder page = new StringBuilder();
			for (int i = (pageNo - 1) * pageSize; i < Math.min(imgs.size(), pageNo * pageSize); i++) {
				page.append(imgs.get(i)).append(';');
			}
			JSONObject r = HttpBackend.ok();
			r.put("imgs", page.toString());
			return r;
		});
	}

	private static long time(JSONObject topic) {
		Object t = topic.get("shareTime");
		if (t instanceof JSONObject) return ((JSONObject) t).getLongValue("time");
		return t instanceof Number ? ((Number) t).longValue() : 0L;
	}
}
