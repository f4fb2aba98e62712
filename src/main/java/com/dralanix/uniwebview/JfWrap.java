/*
 * Static entry points keep process-wide cache settings and attach a disk cache to a single
 * UniWebView dialog. SetCacheParams fills the settings. LockCache claims one view name, and
 * EnableCache with that same name builds a JinWebClient from the current settings on the UI
 * thread. UnlockCache releases the claim, and ClearCache deletes a cache folder. Log text reaches
 * the Unity game object only after SetLogMethod has named a receiver method.
 */
package com.dralanix.uniwebview;

import android.app.Activity;
import android.webkit.WebSettings;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class JfWrap
{
	/**
	 * Subfolder under JinCache; null or empty selects the JinCache folder itself.
	 */
	static String _cacheType;
	static String _cacheInfoName = "info.txt";
	static int _cacheFileNum = 10000;
	/**
	 * Semicolon-separated extensions that may be cached when the URL carries a query.
	 */
	static String _careExtFormat = "png;mp3;";

	/**
	 * Name of the one locked view; null means no lock is held.
	 */
	static String _viewName;
	/**
	 * Read by every JinWebClient on each request, so clearing it sends all requests to default
	 * handling at once.
	 */
	public static boolean cacheEnabled = true;
	private static String _uniGoName = "TestWebView";
	private static String _uniLogMethod;

	JfWrap() {}

	public static void Log(String msg)
	{
		// Messages sent before SetLogMethod names a method are dropped.
		if (_uniLogMethod != null)
		{
			UnityPlayer.UnitySendMessage(_uniGoName, _uniLogMethod, msg);
		}
	}

	public static void SetLogMethod(String goName, String logMethodName)
	{
		_uniGoName = goName;
		_uniLogMethod = logMethodName;
		Log("JfWrap make by taro 2023.5.19.v1");
	}

	public static String LockCache(String viewName)
	{
		// The first caller wins; any other name gets "fail" until UnlockCache is called with the
		// locked name.
		if (_viewName == null)
		{
			_viewName = viewName;
			Log("锁定:" + viewName);
			return "ok";
		}
		else
		{
			return "fail";
		}
	}
	public static void EnableCacheFlag(String tag)
	{
		// Only "1" after trimming enables caching; for example " 1 " enables and "true" disables.
		cacheEnabled = (tag.trim().compareTo("1") == 0);
		Log("缓存启用标记 :" + (cacheEnabled?"1":"0"));
	}
	public static void UnlockCache(String viewName)
	{
		// A name that differs from the locked one is ignored without a log.
		if (_viewName != null && viewName != null && _viewName.compareTo(viewName) == 0)
		{
			_viewName = null;
			Log("解锁:" + viewName);
		}
	}

	public static void EnableCache(String viewName)
	{
		if (_viewName != null && viewName != null && _viewName.compareTo(viewName) == 0)
		{
			Activity activity = UnityPlayer.currentActivity;
			_viewName = viewName;
			// The dialog lookup and the web view changes are posted to the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					UniWebViewManager manager = UniWebViewManager.getInstance();
					UniWebViewDialog dialog = manager.getUniWebViewDialog(_viewName);
					if (dialog != null)
					{
						// Settings are read when this runs, so SetCacheParams must come before
						// EnableCache to affect this client.
						String cacheDir = GetCacheDir(_cacheType);
						JinWebClient client = new JinWebClient(dialog, cacheDir, _cacheInfoName, _cacheFileNum, _careExtFormat);
						dialog.getWebView().setClient(client);
						dialog.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					}
				}
			});
		}
		else
		{
			Log(String.format("非锁定%s, 已锁定%s，如有多缓存需求，请升级。taro 20230520", viewName, _viewName));
		}
	}
	
	public static void SetCacheParams(String jsStr)
	{
		if(jsStr == null)
		{
			return;
		}
		try
		{
			JSONObject object = new JSONObject(jsStr);
			// Only keys present overwrite; missing keys keep earlier values, and a parse error
			// part way can leave earlier keys applied.
			if (object.has("type")) _cacheType = object.getString("type");
			if (object.has("infoName")) _cacheInfoName = object.getString("infoName");
			if (object.has("fileNum")) _cacheFileNum = object.getInt("fileNum");
			if (object.has("careExtFormat")) _careExtFormat = object.getString("careExtFormat");

			Log(String.format("SetCacheParams:%s %s %s %s", _cacheType, _cacheInfoName, _cacheFileNum, _careExtFormat));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log(String.format("SetCacheParams Err:%s", ex.toString()));
		}
	}

	private static String GetCacheDir(String type)
	{
		// For example, type "img" gives "<external cache>/JinCache/img".
		String cacheDir = UnityPlayer.currentActivity.getExternalCacheDir() + "/JinCache";
		if (type != null && type.compareTo("") != 0)
		{
			return cacheDir + "/" + type;
		}
		return cacheDir;
	}

	public static void ClearCache(String type)
	{
		Log("-------ClearCache begin:" + type);
		// Deletes the folder with its info file, while a running client keeps its in-memory index.
		MyFile.DelDir(GetCacheDir(type));
		Log("-------ClearCache end:" + type);
	}

	public void Test()
	{
		Log("getFilesDir:" + UnityPlayer.currentActivity.getFilesDir());
		Log("getCacheDir:" + UnityPlayer.currentActivity.getCacheDir());
		Log("getExternalCacheDir:" + UnityPlayer.currentActivity.getExternalCacheDir());
	}
}
