package lim.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend: the one in-memory store shared by the replacement XMPP server
 * and the replacement HTTP backend (requestData.do, upload.do). Callers lock on the store.
 */
public class Store {

	/** XMPP accounts: username (JID local part) -> password. */
	public final Map<String, String> passwords = new LinkedHashMap<>();

	/**
	 * Profiles by username, written over HTTP (HttpBackend.newProfile): username, nickname, httpico (avatar URL), ico,
	 * account ("智联信号" id), sex (0, 1 male, 2 female), country, province, city, area, autograph, isDepartment,
	 * isIA, isKol (0/1), departmentId, departmentName, departmentAvatar (an adviser's institution),
	 * isneedagreeFriend, isneedagreeTeamchat, isneedagreeTempchat (0/1), createTime (epoch ms).
	 */
	public final Map<String, com.alibaba.fastjson.JSONObject> users = new LinkedHashMap<>();

	/** Rooms made over MUC, by room node (local part of room@conference.domain). */
	public final Map<String, Room> rooms = new LinkedHashMap<>();

	/** Messages not delivered live, per recipient username, handed out by transcode 20001. */
	public final Map<String, List<Offline>> offline = new LinkedHashMap<>();

	/** XMPP rosters (jabber:iq:roster): owner username -> contact bare JID -> item. Kept by XmppServer. */
	public final Map<String, Map<String, RosterItem>> rosters = new LinkedHashMap<>();

	public static class RosterItem {
		public String name;
		/** none, to, from or both */
		public String subscription = "none";
		/** an outgoing subscribe request is pending */
		public boolean ask;
		public final List<String> groups = new ArrayList<>();
	}

	// ---- HTTP backend data (HttpBackend and its *Handlers groups) ----

	/**
	 * Cards (articles) by numeric cardId, shared by the home handlers (10000/10001) and the card handlers (3003, 3010,
	 * 3016, 3020...). Record fields: cardId (long), owner (username; "" for none), title, homeImg, headImg ("a;b"),
	 * smallText, cardText (HTML, or "&lt;urlCard&gt;URL&lt;/urlCard&gt;"), createTime (epoch ms, long),
	 * readers and collectors (JSONArray of usernames).
	 */
	public final Map<Long, com.alibaba.fastjson.JSONObject> cards = new LinkedHashMap<>();

	/** Topics ("themes") by numeric id; record fields are defined by the topic handlers (3001...). */
	public final Map<Long, com.alibaba.fastjson.JSONObject> topics = new LinkedHashMap<>();

	/** Follows: follower -> (followee -> follow id, reported as fid). */
	public final Map<String, Map<String, Long>> follows = new LinkedHashMap<>();

	/** Friends, symmetric: each side lists the other. */
	public final Map<String, Set<String>> friends = new LinkedHashMap<>();

	/**
	 * Friend requests, room invitations and join requests (4001): records {id (String), fromId, toId, message,
	 * status (0 pending, 1 agreed, 2 rejected), createTime (epoch ms)}; fromId may be "a#BEINVITEDJOINROOM#room" or
	 * "a#REQUESTJOINROOM#room".
	 */
	public final List<com.alibaba.fastjson.JSONObject> friendRequests = new ArrayList<>();

	/** Friend groups by id (String): {id, owner, groupName, members (JSONArray of usernames)}. */
	public final Map<String, com.alibaba.fastjson.JSONObject> friendGroups = new LinkedHashMap<>();

	/** Receive switches (2010/2011) by myName + "|" + username: {isReceiveTopic, isReceiveServer, isReceiveIm} "0"/"1". */
	public final Map<String, com.alibaba.fastjson.JSONObject> receiveSettings = new LinkedHashMap<>();

	/** Organisation (department account) -> usernames linked to manage it (1006 roleType 1). */
	public final Map<String, Set<String>> orgManagers = new LinkedHashMap<>();

	/** Organisation -> usernames invited to become its advisers, not yet answered (1800; 1006 roleType 2 / 2201). */
	public final Map<String, Set<String>> adviserInvites = new LinkedHashMap<>();

	/** Organisation descriptions (11001/11002). */
	public final Map<String, String> orgDescs = new LinkedHashMap<>();

	/** KOL applications (1300) by username: {username, accountName, idCardNo, idcardIco, status 0, createTime}. */
	public final Map<String, com.alibaba.fastjson.JSONObject> kolApplications = new LinkedHashMap<>();

	/**
	 * System notices (5000/5010): {id (String), fromName ("QISHI" = the system, else a username), toName, message,
	 * createTime (epoch ms), alreadyRead ("u1;u2;")}.
	 */
	public final List<com.alibaba.fastjson.JSONObject> notices = new ArrayList<>();

	/** Text-message codes (14000) by phone: {verCode, time (validity s), sentAt (epoch ms)}; no SMS is sent. */
	public final Map<String, com.alibaba.fastjson.JSONObject> smsCodes = new LinkedHashMap<>();

	/** Uploaded files (upload.do) by stored name (last URL segment): {name, owner, ishead, path, size, time[, idcardNo]}. */
	public final Map<String, com.alibaba.fastjson.JSONObject> files = new LinkedHashMap<>();

	/** What the version URL (URL_VERSION_UPDATE) reports: {versionCode, versionName, url}. */
	public final com.alibaba.fastjson.JSONObject release = new com.alibaba.fastjson.JSONObject();

	/** Collects (TopicHandlers 3009/3099): {userName, utId or cardId (String), collectTime (epoch ms)}, oldest first. */
	public final List<com.alibaba.fastjson.JSONObject> collections = new ArrayList<>();

	/**
	 * Per-user settings for one room or one-to-one peer (1209/1210, all of them by 1212), by username + "|" + roomname
	 * (room node or peer username): {stickStatus, disturbedStatus, tempchatStatus (0/1), nickname (room nickname)}.
	 * Absent means the defaults of ChatHandlers.toggle.
	 */
	public final Map<String, com.alibaba.fastjson.JSONObject> roomToggles = new LinkedHashMap<>();

	/**
	 * Room settings (read by 1211, changed by 1213) by room node: {joinChecked, nomemberSeeShared, noTalk,
	 * ghgaShareCard, nogaAddMember} (0/1). Absent means all 0.
	 */
	public final Map<String, com.alibaba.fastjson.JSONObject> roomSettings = new LinkedHashMap<>();

	/** Silenced members (read by 1122 and 1123, changed by 1111) by room node. */
	public final Map<String, Set<String>> roomSilences = new LinkedHashMap<>();

	/** lmeeting (MeetingHandlers): class-room meetings by roomId, Zoom SDK resources (key/secret/domain) by type, users' Zoom tokens by username. */
	public final Map<String, com.alibaba.fastjson.JSONObject> meetings = new LinkedHashMap<>();
	public final Map<Integer, com.alibaba.fastjson.JSONObject> zoomSources = new LinkedHashMap<>();
	public final Map<String, String> zoomTokens = new LinkedHashMap<>();

	public long nextId = 1;

	public synchronized long newId() {
		return nextId++;
	}

	public static class Room {
		public String name;
		public String naturalName;
		public String subject = "";
		public String description = "";
		public long createTime = System.currentTimeMillis();
		/** muc#roomconfig_* fields as last submitted by the owner form. */
		public final Map<String, List<String>> config = new LinkedHashMap<>();
		/** affiliations by bare username (local part). */
		public final Set<String> owners = new LinkedHashSet<>();
		public final Set<String> admins = new LinkedHashSet<>();
		public final Set<String> members = new LinkedHashSet<>();
		public final Set<String> outcasts = new LinkedHashSet<>();

		public Set<String> affiliated() {
			Set<String> all = new LinkedHashSet<>(owners);
			all.addAll(admins);
			all.addAll(members);
			return all;
		}
	}

	public static class Offline {
		public String id;
		public String from;
		/** room node, or "" for a one-to-one message */
		public String room = "";
		public String body;
		public long time;
	}

	public synchronized List<Offline> takeOffline(String username) {
		List<Offline> list = offline.remove(username);
		return list == null ? new ArrayList<Offline>() : list;
	}
}
