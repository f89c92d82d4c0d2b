/*
 * Checks a server for a newer build and opens its download link. getServerVersion must run off the
 * main thread; it fetches the JSON reply, stores its url in the shared static downloadUrl and
 * returns versionCode as a string. isUpdate compares that string with the installed versionCode.
 * checkUpdate opens downloadUrl in a viewer, so it relies on getServerVersion having run first.
 */
package cn.galtevio.im.heuristic.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 版本更新。服务端 ConfigParam.VERSION_UPDATE_URL 返回
 * {"versionCode":int,"versionName":str,"url":str}，versionCode 大于本应用的 versionCode 时可更新，
 * url 为新版本安装包地址
 */
public class UpdateManager {
	private static final String TAG = UpdateManager.class.getSimpleName();
	// 最近一次取到的新版本下载地址
	private static String downloadUrl;
	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 本应用的版本名称
	 */
	public static String getVersionName(Context context) {
		try {
			// A NameNotFoundException gives an empty name rather than null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 从服务端取最新的 versionCode，须在子线程调用
	 * 
	 * @return 取不到时返回null
	 */
	public static String getServerVersion() {
		InputStream in = HTTPService.getInstance().getStream(ConfigParam.VERSION_UPDATE_URL);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads the whole body into memory in 1 KB chunks before parsing; the finally block
			// closes the stream on every path.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			JSONObject json = JSON.parseObject(out.toString("UTF-8"));
			Log.i(TAG, "getServerVersion:" + json);
			if (json == null) {
				return null;
			}
			// downloadUrl is set before returning, even when versionCode is missing, so a later
			// checkUpdate uses the url from the most recent successful parse.
			downloadUrl = json.getString("url");
			return json.getString("versionCode");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 服务端版本是否比本应用新
	 */
	public boolean isUpdate(String serverVersion) {
		if (serverVersion == null) {
			return false;
		}
		try {
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// Strictly greater: a server "12" against an installed 11 gives true, and equal codes
			// give false.
			return Integer.parseInt(serverVersion) > versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 打开新版本安装包的下载地址
	 */
	public void checkUpdate() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
		mContext.startActivity(intent);
	}
}
