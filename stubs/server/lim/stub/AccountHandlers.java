package lim.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for the app's HTTP backend: accounts, registration, profile edits, roles, regions, KOL applications and
 * text-message codes (transcodes 1000-1006, 1100, 1101, 1300, 2001-2007, 14000).
 */
final class AccountHandlers {

	private AccountHandlers() {
	}

	/** Sent as myname by UserPage.getUserInfoFromServer: no viewer. */
	static final String NO_VIEWER = "!@#$%^&U*()_";

	static void register(HttpBackend b) {
		Store s = b.store;

		// 1000: may this username be registered?
		b.on(1000, req -> {
			String u = str(req, "username");
			if (u.isEmpty()) return HttpBackend.fail("用户名不能为空");
			if (b.userExists(u)) return HttpBackend.fail("该用户已注册");
			return HttpBackend.ok();
		});

		// 1001: create the profile (the XMPP account is created by the client afterwards)
		b.on(1001, req -> {
			String u = str(req, "username");
			if (u.isEmpty()) return HttpBackend.fail("用户名不能为空");
			if (s.users.containsKey(u)) return HttpBackend.fail("该用户已存在");
			String nick = str(req, "nickname");
			JSONObject p = HttpBackend.newProfile(u, nick.isEmpty() ? u : nick);
			p.put("httpico", str(req, "httpico"));
			p.put("ico", str(req, "ico"));
			String account = str(req, "account");
			if (!account.isEmpty() && accountOwner(s, account) == null) p.put("account", account);
			s.users.put(u, p);
			return HttpBackend.ok();
		});

		// 1002: one user, as seen by myname
		b.on(1002, req -> {
			String viewer = str(req, "myname");
			JSONObject u = b.userInfo(str(req, "username"), viewer.isEmpty() || NO_VIEWER.equals(viewer) ? null : viewer);
			if (u == null) return HttpBackend.fail("用户不存在");
			JSONObject r = HttpBackend.ok();
			r.put("resvalue", u);
			return r;
		});

		// 1003: users by a list of names (unknown names are left out)
		b.on(1003, req -> {
			JSONArray names = req.getJSONArray("usernameList");
			JSONArray list = new JSONArray();
			if (names != null) {
				for (Object n : names) {
					JSONObject u = b.userInfo(String.valueOf(n), null);
					if (u != null) list.add(u);
				}
			}
			JSONObject r = HttpBackend.ok();
			r.put("userList", list);
			return r;
		});

		// 1004: forgotten password -> set the XMPP password
		b.on(1004, req -> {
			String u = str(req, "username");
			String pw = str(req, "password");
			if (!s.passwords.containsKey(u)) return HttpBackend.fail("该用户未注册");
			if (pw.isEmpty()) return HttpBackend.fail("密码不能为空");
			s.passwords.put(u, pw);
			return HttpBackend.ok();
		});

		// 1006: link the user to an organisation role (1) or accept an adviser invitation (2)
		b.on(1006, req -> {
			String u = str(req, "username");
			String dep = str(req, "departmentId");
			int type = req.getIntValue("roleType");
			JSONObject me = b.profile(u);
			if (me == null) return HttpBackend.fail("用户不存在");
			if (dep.isEmpty()) return HttpBackend.fail("缺少机构");
			String account;
			if (type == 1) {
				account = dep;
				if (account.equals(u)) return HttpBackend.fail("不能关联自己");
				JSONObject org = s.users.get(account);
				if (org != null && org.getIntValue("isDepartment") != 1) return HttpBackend.fail("该账号不是机构角色");
				if (org == null) {
					org = HttpBackend.newProfile(account, account);
					org.put("isDepartment", 1);
					org.put("departmentId", account);
					org.put("departmentName", account);
					s.users.put(account, org);
				}
				s.orgManagers.computeIfAbsent(account, k -> new LinkedHashSet<>()).add(u);
			} else if (type == 2) {
				JSONObject org = b.profile(dep);
				if (org == null || org.getIntValue("isDepartment") != 1) return HttpBackend.fail("机构不存在");
				if (!s.adviserInvites.getOrDefault(dep, new LinkedHashSet<>()).contains(u)) {
					return HttpBackend.fail("没有该机构的客户经理邀请");
				}
				account = u + "-" + dep;
				JSONObject ia = b.profile(account);
				if (ia == null) {
					ia = HttpBackend.newProfile(account, "客户经理-" + me.getString("nickname"));
					s.users.put(account, ia);
				}
				ia.put("httpico", me.getString("httpico"));
				ia.put("sex", me.getIntValue("sex"));
				ia.put("isIA", 1);
				ia.put("departmentId", dep);
				ia.put("departmentName", org.getString("nickname"));
				ia.put("departmentAvatar", org.getString("httpico"));
				s.adviserInvites.get(dep).remove(u);
				b.notice(u, dep, me.getString("nickname") + " 已接受邀请，成为您的客户经理");
			} else {
				return HttpBackend.fail("未知的角色类型");
			}
			// no chat account yet (isExist "0"): the app registers it in-band with rolePassword
			String pw = s.passwords.get(account);
			JSONObject r = HttpBackend.ok();
			r.put("isExist", pw == null ? "0" : "1");
			r.put("roleUsername", account);
			r.put("rolePassword", pw == null ? randomPassword() : pw);
			return r;
		});

		// 1100: region lists
		b.on(1100, req -> {
			int type = req.getIntValue("citytype");
			String parent = str(req, "parentRegionName");
			JSONArray list = new JSONArray();
			if (type == 1) {
				for (Regions.Region p : Regions.ALL) {
					list.add(item("province", p));
				}
			} else if (type == 2) {
				Regions.Region p = Regions.find(Regions.ALL, parent);
				if (p == null) return HttpBackend.fail("没有该省份");
				for (Regions.Region c : p.children) list.add(item("city", c));
			} else if (type == 3) {
				String province = str(req, "provinceName");
				Regions.Region c = null;
				for (Regions.Region p : Regions.ALL) {
					if (!province.isEmpty() && !p.name.equals(province)) continue;
					c = Regions.find(p.children, parent);
					if (c != null) break;
				}
				if (c == null) return HttpBackend.fail("没有该城市");
				for (Regions.Region a : c.children) list.add(item("area", a));
			} else {
				return HttpBackend.fail("未知的区域类型");
			}
			JSONObject r = HttpBackend.ok();
			r.put("list", list);
			return r;
		});

		// 1101: one region by code and level
		b.on(1101, req -> {
			Regions.Region x = Regions.byCode(str(req, "citycode"), req.getIntValue("citytype"));
			if (x == null) return HttpBackend.fail("没有该区域");
			JSONObject d = new JSONObject();
			d.put("code", x.code);
			d.put("name", x.name);
			d.put("type", x.level);
			d.put("parentCode", x.parent == null ? "" : x.parent.code);
			d.put("parentName", x.parent == null ? "" : x.parent.name);
			JSONObject r = HttpBackend.ok();
			r.put("data", d);
			return r;
		});

		// 1300: KOL application (kept for review; the applicant gets a system notice)
		b.on(1300, req -> {
			String u = str(req, "username");
			if (b.profile(u) == null) return HttpBackend.fail("用户不存在");
			String name = str(req, "accountName");
			String no = str(req, "idCardNo");
			String ico = str(req, "idcardIco");
			if (name.isEmpty() || no.isEmpty() || ico.isEmpty()) return HttpBackend.fail("申请信息不完整");
			if (b.profile(u).getIntValue("isKol") == 1) return HttpBackend.fail("您已经是KOL");
			JSONObject a = new JSONObject();
			a.put("username", u);
			a.put("accountName", name);
			a.put("idCardNo", no);
			a.put("idcardIco", ico);
			a.put("status", 0);
			a.put("createTime", System.currentTimeMillis());
			s.kolApplications.put(u, a);
			b.notice("QISHI", u, "您的KOL申请已提交，请等待审核");
			JSONObject r = HttpBackend.ok();
			r.put("reason", "KOL申请已提交，请等待审核");
			return r;
		});

		// 2001-2007: profile edits of userName
		b.on(2001, req -> {
			JSONObject p = b.profile(str(req, "userName"));
			String nick = str(req, "newNickName").trim();
			if (p == null) return HttpBackend.fail("用户不存在");
			if (nick.isEmpty()) return HttpBackend.fail("昵称不能为空");
			p.put("nickname", nick);
			JSONObject d = new JSONObject();
			d.put("nickname", nick);
			JSONObject r = HttpBackend.ok();
			r.put("data", d);
			return r;
		});
		b.on(2002, req -> {
			String u = str(req, "userName");
			JSONObject p = b.profile(u);
			String acc = str(req, "newAccount").trim();
			if (p == null) return HttpBackend.fail("用户不存在");
			if (acc.isEmpty()) return HttpBackend.fail("智联信号不能为空");
			String owner = accountOwner(s, acc);
			if (owner != null && !owner.equals(u)) return HttpBackend.fail("该智联信号已被使用");
			p.put("account", acc);
			return HttpBackend.ok();
		});
		b.on(2003, req -> {
			JSONObject p = b.profile(str(req, "userName"));
			String sex = str(req, "newSex");
			if (p == null) return HttpBackend.fail("用户不存在");
			if ("男".equals(sex)) p.put("sex", 1);
			else if ("女".equals(sex)) p.put("sex", 2);
			else return HttpBackend.fail("性别只能是男或女");
			return HttpBackend.ok();
		});
		b.on(2004, req -> {
			JSONObject p = b.profile(str(req, "userName"));
			if (p == null) return HttpBackend.fail("用户不存在");
			String[] parts = str(req, "newRegion").trim().split("\\s+");
			p.put("province", parts.length > 0 ? parts[0] : "");
			p.put("city", parts.length > 1 ? parts[1] : "");
			p.put("area", parts.length > 2 ? parts[2] : "");
			if (Regions.find(Regions.ALL, p.getString("province")) != null) p.put("country", "中国");
			return HttpBackend.ok();
		});
		b.on(2005, req -> {
			JSONObject p = b.profile(str(req, "userName"));
			if (p == null) return HttpBackend.fail("用户不存在");
			p.put("autograph", str(req, "newAutograph"));
			return HttpBackend.ok();
		});
		b.on(2006, req -> {
			JSONObject p = b.profile(str(req, "userName"));
			String url = str(req, "imgUrl");
			if (p == null) return HttpBackend.fail("用户不存在");
			if (url.isEmpty()) return HttpBackend.fail("头像地址为空");
			p.put("httpico", url);
			return HttpBackend.ok();
		});
		b.on(2007, req -> {
			JSONObject p = b.profile(str(req, "userName"));
			if (p == null) return HttpBackend.fail("用户不存在");
			JSONObject d = new JSONObject();
			for (String k : new String[] {"isneedagreeFriend", "isneedagreeTeamchat", "isneedagreeTempchat"}) {
				if (req.containsKey(k)) p.put(k, req.getIntValue(k) == 0 ? 0 : 1);
				d.put(k, p.getIntValue(k));
			}
			JSONObject r = HttpBackend.ok();
			r.put("data", d);
			return r;
		});

		// 14000: text a code to a phone. The client makes and checks the code; here it is only recorded.
		b.on(14000, req -> {
			String phone = str(req, "username");
			String code = str(req, "verCode");
			if (phone.isEmpty()) return HttpBackend.fail("手机号为空");
			if (code.isEmpty()) return HttpBackend.fail("验证码为空");
			JSONObject c = new JSONObject();
			c.put("verCode", code);
			c.put("time", req.getIntValue("time"));
			c.put("sentAt", System.currentTimeMillis());
			s.smsCodes.put(phone, c);
			// The code is only printed to standard output; no text message reaches the phone, so
			// testers read it from the server console.
			System.out.println("[sms] to " + phone + ": 验证码 " + code);
			return HttpBackend.ok();
		});
	}

	static String str(JSONObject req, String k) {
		String v = req.getString(k);
		return v == null ? "" : v;
	}

	private static String accountOwner(Store s, String account) {
		for (JSONObject p : s.users.values()) {
			if (account.equals(p.getString("account"))) return p.getString("username");
		}
		return null;
	}

	private static JSONObject item(String key, Regions.Region r) {
		JSONObject o = new JSONObject();
		o.put(key, r.name);
		o.put("code", r.code);
		return o;
	}

	private static String randomPassword() {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
		return sb.toString();
	}

	/** The server's region table (a small part of the administrative divisions of China, with their codes). */
	static final class Regions {
		static final class Region {
			final String code;
			final String name;
			final int level;
			final Region parent;
			final List<Region> children = new ArrayList<>();

			Region(String code, String name, int level, Region parent) {
				this.code = code;
				this.name = name;
				this.level = level;
				this.parent = parent;
			}
		}

		static final String TABLE = """
				110000 北京市
				 110100 北京市
				  110101 东城区
				  110102 西城区
				  110105 朝阳区
				  110106 丰台区
				  110107 石景山区
				  110108 海淀区
				310000 上海市
				 310100 上海市
				  310101 黄浦区
				  310104 徐汇区
				  310105 长宁区
				  310106 静安区
				  310115 浦东新区
				320000 江苏省
				 320100 南京市
				  320102 玄武区
				  320104 秦淮区
				  320105 建邺区
				  320106 鼓楼区
				 320500 苏州市
				  320505 虎丘区
				  320506 吴中区
				  320507 相城区
				  320508 姑苏区
				330000 浙江省
				 330100 杭州市
				  330102 上城区
				  330105 拱墅区
				  330106 西湖区
				  330108 滨江区
				  330109 萧山区
				 330200 宁波市
				  330203 海曙区
				  330205 江北区
				  330212 鄞州区
				440000 广东省
				 440100 广州市
				  440103 荔湾区
				  440104 越秀区
				  440105 海珠区
				  440106 天河区
				  440111 白云区
				 440300 深圳市
				  440303 罗湖区
				  440304 福田区
				  440305 南山区
				  440306 宝安区
				  440307 龙岗区
				""";

		static final List<Region> ALL = parse();

		private static List<Region> parse() {
			List<Region> top = new ArrayList<>();
			Region province = null;
			Region city = null;
			for (String line : TABLE.split("\n")) {
				if (line.isBlank()) continue;
				int depth = line.length() - line.stripLeading().length();
				String[] f = line.trim().split(" ", 2);
				if (depth == 0) {
					province = new Region(f[0], f[1], 1, null);
					top.add(province);
				} else if (depth == 1) {
					city = new Region(f[0], f[1], 2, province);
					province.children.add(city);
				} else {
					city.children.add(new Region(f[0], f[1], 3, city));
				}
			}
			return top;
		}

		static Region find(List<Region> list, String name) {
			for (Region r : list) {
				if (r.name.equals(name)) return r;
			}
			return null;
		}

		static Region byCode(String code, int level) {
			for (Region p : ALL) {
				if (p.code.equals(code) && (level == 0 || level == 1)) return p;
				for (Region c : p.children) {
					if (c.code.equals(code) && (level == 0 || level == 2)) return c;
					for (Region a : c.children) {
						if (a.code.equals(code) && (level == 0 || level == 3)) return a;
					}
				}
			}
			return null;
		}
	}
}
