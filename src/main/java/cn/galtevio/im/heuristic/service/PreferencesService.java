/*
 * Reads and writes one private preferences file named "SharedPreferences", holding single typed
 * values and the remembered accounts. Usernames and passwords live as two parallel ';'-joined
 * strings under "usernames" and "passwords". Index 0 is the current account, and the same index
 * pairs a name with its password. Each write commits synchronously before returning.
 */
package cn.galtevio.im.heuristic.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PreferencesService {
	Context context = null;
	String spName = "SharedPreferences";

	public PreferencesService(Context context) {
		this.context = context;
	}

	/**
	 * Only String, Integer, Long and Boolean values are written; any other type, or null, commits
	 * an empty edit and leaves the stored value as it was.
	 */
	public void writeShare(String name, Object obj) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (obj instanceof String) {
			editor.putString(name, (String) obj);
		}
		if (obj instanceof Integer) {
			editor.putInt(name, (Integer) obj);
		}
		if (obj instanceof Long) {
			editor.putLong(name, (Long) obj);
		}
		if (obj instanceof Boolean) {
			editor.putBoolean(name, (Boolean) obj);
		}
		editor.commit();
	}

	/**
	 * Missing keys yield "" here, -1 from getLongValue and getIntegerValue, and false from
	 * getBooleanValue; reading a key stored under another type throws ClassCastException.
	 */
	public String getStringValue(String name) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getString(name, "");
		}
		return "";
	}

	public Long getLongValue(String name) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getLong(name, -1);
		}
		return null;
	}

	public Integer getIntegerValue(String name) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getInt(name, -1);
		}
		return null;
	}

	public Boolean getBooleanValue(String name) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getBoolean(name, false);
		}
		return null;
	}

	/**
	 * 删除sharedPreferences中的变量
	 * 
	 * @param paramName
	 */
	public void deleteSharename(String paramName) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.remove(paramName);
		edit.commit();
	}

	/**
	 * Returns the first ';'-separated entry, so "bob;amy" gives "bob"; a null context or no
	 * entries give "".
	 */
	public String getCurrentUsername() {
		if (context == null) {
			return "";
		}
		SharedPreferences sp = context.getSharedPreferences(spName,
				Context.MODE_PRIVATE);
		if (sp != null) {
			String usernames = sp.getString("usernames", "");
			if (StringUtils.isNotEmpty(usernames))
				return StringUtils.split(usernames, ";")[0];
		}
		return "";
	}
	
	/**
	 * Moves the account to the front of both lists, dropping any existing entry with the same name
	 * together with the password at its index. Example: names [amy, bob] and passwords [p1, p2]
	 * with (bob, p3) drop index 1, then prepend, giving [bob, amy] and [p3, p1]. An empty name
	 * list clears the passwords so the two restart aligned.
	 */
	public void setCurrentUser(String username, String password) {
		List<String> usernameList = getUsernameList();
		List<String> passwordList = getPasswordList();
		if (usernameList.isEmpty()) {
			passwordList.clear();
		} else {
			for (int i = 0; i < usernameList.size(); i++) {
				if(usernameList.get(i).equals(username)) {
					usernameList.remove(i);
					passwordList.remove(i);
				}
			}
		}
		
		usernameList.add(0, username);
		passwordList.add(0, password);
		
		setUsernameList(usernameList);
		setPasswordList(passwordList);
	}
	
	/**
	 * Replaces the password at index 0, or adds it as the first entry when the list is empty; the
	 * username list is left as it is.
	 */
	public void setCurrentPassword(String password) {
		List<String> passwordList = getPasswordList();
		if (!passwordList.isEmpty()) {
			passwordList.remove(0);
		}
		passwordList.add(0, password);
		setPasswordList(passwordList);
	}

	public String getCurrentPassword() {
		SharedPreferences sp = context.getSharedPreferences(spName,
				Context.MODE_PRIVATE);
		if (sp != null) {
			String passwords = sp.getString("passwords", "");
			if (StringUtils.isNotEmpty(passwords))
				return StringUtils.split(passwords, ";")[0];
		}
		return "";
	}
	
	public List<String> getUsernameList() {
		List<String> usernames = new ArrayList<String>();
		SharedPreferences sp = context.getSharedPreferences(spName,
				Context.MODE_PRIVATE);
		if (sp != null) {
			String usernamesStr = sp.getString("usernames", "");
			if (StringUtils.isNotEmpty(usernamesStr)) {
				// StringUtils.split drops empty tokens, so stored names and passwords must not
				// contain ';', or one value comes back as several entries and the two lists lose
				// their pairing.
				usernames.addAll(Arrays.asList(StringUtils.split(usernamesStr, ";")));
			}
		}
		return usernames;
	}
	
	public void setUsernameList(List<String> usernameList) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// An empty list joins to "", which the getters read back as no entries.
		editor.putString("usernames", StringUtils.join(usernameList, ";"));
		editor.commit();
	}
	
	public List<String> getPasswordList() {
		List<String> passwords = new ArrayList<String>();
		SharedPreferences sp = context.getSharedPreferences(spName,
				Context.MODE_PRIVATE);
		if (sp != null) {
			String passwordsStr = sp.getString("passwords", "");
			if (StringUtils.isNotEmpty(passwordsStr)) {
				passwords.addAll(Arrays.asList(StringUtils.split(passwordsStr, ";")));
			}
		}
		return passwords;
	}
	
	public void setPasswordList(List<String> passwordList) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("passwords", StringUtils.join(passwordList, ";"));
		editor.commit();
	}
}
