package lim.stub;

import static lim.stub.AccountHandlers.str;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's HTTP backend: system notices (5000, 5010) and the messages a user missed while offline
 * (20001, filled by the XMPP stand-in through Store.offline).
 */
final class MessageHandlers {

	private MessageHandlers() {
	}

	static void register(HttpBackend b) {
		Store s = b.store;

		// 5000: notices for toName (and those addressed to everyone, toName ""), newest first
		b.on(5000, req -> {
			String me = str(req, "toName");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject n : s.notices) {
				String to = n.getString("toName");
				if (to == null || to.isEmpty() || to.equals(me)) mine.add(n);
			}
			mine.sort((x, y) -> Long.compare(y.getLongValue("createTime"), x.getLongValue("createTime")));
			JSONArray list = new JSONArray();
			for (JSONObject n : mine) {
				String from = n.getString("fromName");
				JSONObject sender = "QISHI".equals(from) ? null : b.profile(from);
				JSONObject o = new JSONObject();
				o.put("id", n.getString("id"));
				o.put("fromName", from);
				o.put("nickName", sender == null ? ("QISHI".equals(from) ? "智联信" : from) : sender.getString("nickname"));
				o.put("httpico", sender == null ? "" : sender.getString("httpico"));
				o.put("message", n.getString("message"));
				o.put("createTime", HttpBackend.date(n.getLongValue("createTime")));
				o.put("alreadyRead", n.getString("alreadyRead"));
				list.add(o);
			}
			JSONObject r = HttpBackend.ok();
			r.put("messageList", list);
			return r;
		});

		// 5010: toName confirms a notice
		b.on(5010, req -> {
			String id = str(req, "id");
			String me = str(req, "toName");
			if (me.isEmpty()) return HttpBackend.fail("缺少用户名");
			for (JSONObject n : s.notices) {
				if (!id.equals(n.getString("id"))) continue;
				String to = n.getString("toName");
				if (to != null && !to.isEmpty() && !to.equals(me)) return HttpBackend.fail("该通知不是发给您的");
				String read = n.getString("alreadyRead");
				if (read == null) read = "";
				if (!(";" + read).contains(";" + me + ";")) n.put("alreadyRead", read + me + ";");
				return HttpBackend.ok();
			}
			return HttpBackend.fail("通知不存在");
		});

		// 20001: messages not delivered live; they stay queued until the client's "!>RECEIPT<id" (XMPP stand-in)
		b.on(20001, req -> {
			JSONArray list = new JSONArray();
			for (Store.Offline m : new ArrayList<>(s.offline.getOrDefault(str(req, "username"), new ArrayList<>()))) {
				JSONObject o = new JSONObject();
				o.put("id", m.id);
				o.put("from", m.from);
				o.put("room", m.room == null ? "" : m.room);
				o.put("body", m.body);
				o.put("time", m.time);
				list.add(o);
			}
			JSONObject r = HttpBackend.ok();
			r.put("messages", list);
			return r;
		});
	}
}
