/*
 * A WebView client serves GET requests for file-like URLs from disk and downloads and stores the
 * file on a miss. An info file holds one line per cached file (key, MIME type, encoding, version)
 * and is loaded into infoLst and path2Info when the client is constructed. Each new key appends a
 * line, and changed metadata rewrites the whole file. Once the entry count reaches the limit,
 * checkCacheLimit deletes the oldest files. Requests that are not cached go to the parent client.
 */
package com.dralanix.uniwebview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class JinWebClient extends UniWebViewClient
{
	/**
	 * One parsed info line; lineIndex is its position in infoLst, used to replace that line in
	 * place.
	 */
	class InfoVal
	{
		int lineIndex; // 序号
		String mimeType;
		String encode;
		String fileVer;
	}
	/**
	 * A downloaded body held fully in memory, with the response headers used to serve it.
	 */
	class UrlResult
	{
		ByteArrayOutputStream stream;
		String encode;
		String mimeType;
	}
	
	private void MyLog(String msg)
	{
		JfWrap.Log(msg);
	}
	private String cacheDir;
	private String infoFilePath = "";
	/**
	 * Info lines in file order, so entry i sits at lineIndex i.
	 */
	private List<String> infoLst = null;
	final String InfoItemSplitTag = "\t\t";
	final String NullTag = "null";
	/**
	 * Key is the URL without scheme and query, with slashes turned into underscores; it is also
	 * the file name under cacheDir.
	 */
	private Map<String, InfoVal> path2Info; // 只是路劲
	/**
	 * Keys are the extensions accepted for URLs with a query; the value is unused.
	 */
	private Map<String, Integer> careFormatMap;
	int MaxCacheFileNum = 10000;
	private boolean inCleaning = false;
	// The web view asks on several threads at once; the index and the files are used under this lock.
	private final ReentrantLock cacheLock = new ReentrantLock();
	final int MinSourceURL_Len = 10;
	final int MaxFileFormatExt = 8;
	/**
	 * The folder is created before the trailing slash is added, so the info path is for example
	 * ".../JinCache/info.txt"; a missing info file gives an empty index.
	 */
	JinWebClient(UniWebViewDialog dialog, String cacheDir, String cacheInfoName, int MaxCacheFileNum, String careFormats)
	{
		super(dialog);
		this.cacheDir = cacheDir;
		MyFile.MakeSureDir(this.cacheDir);
		this.cacheDir += "/";
		infoFilePath = this.cacheDir + cacheInfoName;
		careFormatMap = new HashMap<String, Integer>(10);
		if (careFormats != null)
		{
			// For example "png;mp3;" yields "png" and "mp3"; blank pieces are skipped.
			String[] careLst = careFormats.split(";");
			for (int i = 0; i < careLst.length; i++)
			{
				if (!careLst[i].trim().isEmpty())
				{
					careFormatMap.put(careLst[i].trim(), 1);
					MyLog(String.format("CareFormat:%s", careLst[i]));
				}
			}
		}
		path2Info = new HashMap<String, InfoVal>(200);
		this.MaxCacheFileNum = MaxCacheFileNum;
		MyLog(String.format("MaxCacheFileNum:%d, info:%s, cache:%s", MaxCacheFileNum, cacheInfoName, this.cacheDir));
		try
		{
			infoLst = MyFile.ReadAllLines(infoFilePath);
			MyLog("file count: " + infoLst.size());
			InitMap();
		}
		catch (Exception ex)
		{
			MyLog("Except:" + ex.toString());
		}
	}

	/**
	 * Lines with fewer than four fields stay in the list but get no map entry, and a later line
	 * with the same key replaces an earlier one.
	 */
	private void InitMap()
	{
		int sz = infoLst.size();
		for (int i = 0; i < sz; i++)
		{
			String line = infoLst.get(i);
			String tmp = line.trim();
			if (line.length() != tmp.length())
			{
				infoLst.set(i, tmp);
			}
			// A limit of 4 keeps any further tag inside the version field.
			String[] fields = tmp.split(InfoItemSplitTag, 4);
			if (fields.length > 3)
			{
				InfoVal val = new InfoVal();
				val.lineIndex = i;
				val.mimeType = fields[1];
				// The literal "null" written for a missing value is read back as null.
				val.encode = (fields[2].trim().compareTo(NullTag) == 0) ? null : fields[2].trim();
				val.fileVer = (fields[3].trim().compareTo(NullTag) == 0) ? null : fields[3].trim();
				path2Info.put(fields[0], val);
			}
		}
	}
	/**
	 * Two nulls count as equal, so URLs without a query match entries stored with no version.
	 */
	private Boolean isStrEqual(String a, String b)
	{
		if (a == null && b == null)
		{
			return true;
		}
		if (a == null || b == null)
		{
			return false;
		}
		return a.compareTo(b) == 0;
	}
	/**
	 * Only status 200 yields a result; other statuses and I/O errors log and return null. The MIME
	 * type is stored exactly as the Content-Type header gives it, so it may carry parameters.
	 */
	private UrlResult getDataByUrl(String fullurl)
	{
		HttpURLConnection conn = null;
		try
		{
			MyLog("无缓存Get:" + fullurl);
			URL url = new URL(fullurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(6000);
			conn.setConnectTimeout(5000);
			conn.connect();
			int code = conn.getResponseCode();
			if (code == 200)
			{
				ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
				InputStream inputStream = conn.getInputStream();
				int len = -1;
				byte[] buf = new byte[1024];
				while ((len = inputStream.read(buf)) != -1)
				{
					arrayOutputStream.write(buf, 0, len);
				}
				UrlResult ret = new UrlResult();
				ret.stream = arrayOutputStream;
				ret.encode = conn.getContentEncoding();
				ret.mimeType = conn.getContentType();
				return ret;
			}
			else
			{
				MyLog("no 200:" + fullurl);
			}
		}
		catch (IOException ex)
		{
			MyLog("Except:" + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
		return null;
	}
	/**
	 * Called under cacheLock. Files are deleted first, and then the trimmed list is written and
	 * the map rebuilt.
	 */
	private void checkCacheLimit()
	{
		if (infoLst.size() < MaxCacheFileNum)
		{
			return;
		}
		// Integer math with a limit of 10000 and 10000 entries: removeCount = 10000 - 7500 = 2500
		// oldest entries go, leaving three quarters.
		int removeCount = infoLst.size() - MaxCacheFileNum * 3 / 4;
		if (removeCount < 1 || inCleaning)
		{
			return;
		}
		inCleaning = true;
		MyLog("----------开始清理---------");
		for (int i = 0; i < removeCount; i++)
		{
			String line = infoLst.get(i);
			String[] tokens = line.split(InfoItemSplitTag, 2);
			if (tokens.length > 0)
			{
				// Lines are kept in append order, so the first removeCount lines are the oldest.
				MyFile.Del(cacheDir + tokens[0]);
				MyLog("清理:" + tokens[0]);
			}
		}
		MyLog("----------清理完成---------");
		// The info file is rewritten and the map rebuilt so each InfoVal.lineIndex matches its new
		// list index.
		infoLst = infoLst.subList(removeCount, infoLst.size());
		MyFile.WriteAllLines(infoFilePath, infoLst);
		path2Info.clear();
		InitMap();
		inCleaning = false;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest)
	{
		if (JfWrap.cacheEnabled == false)
		{
			return super.shouldInterceptRequest(view, webResourceRequest);
		}
		String fullURL = webResourceRequest.getUrl().toString();
		int len = fullURL.length();
		int idxQmark = fullURL.indexOf("?");

		// Without a query: cached when the URL ends in a short extension.
		// With a query: cached only for listed extensions, the query being the file version.
		boolean enabled = (idxQmark < 0);
		String fileId = null;
		String fileHost = null;
		if (enabled)
		{
			int idxDot = fullURL.lastIndexOf(".");
			// The extension after the last dot may be at most six characters: "x/a.png" passes,
			// and a dot more than seven characters from the end fails.
			if (idxDot < 0 || idxDot < len - 7)
			{
				enabled = false;
				MyLog("非常规文件:" + fullURL);
			}
		}
		else
		{
			// The '?' must sit past index 10, and '?' plus the query must be under 30 characters,
			// so "?v=123" qualifies.
			if (idxQmark <= MinSourceURL_Len || idxQmark <= len - 30)
			{
				// 不缓存
				enabled = false;
			}
			else
			{
				int idxDot = fullURL.substring(0, idxQmark).lastIndexOf(".");
				if (idxDot <= 0 || idxDot >= idxQmark)
				{
					enabled = false;
				}
				else
				{
					String str = fullURL.substring(idxDot + 1, idxQmark);
					if (careFormatMap.containsKey(str))
					{
						enabled = true;
						fileId = fullURL.substring(idxQmark + 1).trim();
					}
					else
					{
						enabled = false;
					}
					fileHost = fullURL.substring(0, idxQmark);
				}
			}
		}
		ByteArrayOutputStream stream = null;
		// Only GET requests use the cache, and requests that arrive during a cleanup skip it.
		if (enabled && !inCleaning && webResourceRequest.getMethod().equalsIgnoreCase("GET"))
		{
			cacheLock.lock();
			try
			{
				checkCacheLimit();
				if (fileHost == null)
				{
					fileHost = fullURL;
				}
				String fileKey = fileHost.substring(fileHost.indexOf("://") + 3).replace("/", "_");
				InfoVal val = path2Info.get(fileKey);
				String filePath = cacheDir + fileKey;
				// A hit needs the stored version to equal the current query. A new query value
				// forces a download that overwrites the same file, because the key ignores the
				// query.
				if (val != null && isStrEqual(val.fileVer, fileId) && MyFile.IsFileExist(filePath))
				{			
					stream = MyFile.getFileStream(filePath);
					MyLog("读缓存:" + fullURL);
				}
				else
				{
					UrlResult urlResult = getDataByUrl(fullURL);
					if (urlResult != null)
					{
						stream = urlResult.stream;
						// ClearCache may have deleted the folder since this client made it.
						MyFile.MakeSureDir(cacheDir);
						MyFile.WriteFile(filePath, stream);
						InfoVal newVal = new InfoVal();
						newVal.encode = urlResult.encode;
						newVal.mimeType = urlResult.mimeType;
						newVal.fileVer = fileId;
						// Fields are key, MIME type, encoding or "null", and version or "null",
						// joined by the two-tab tag.
						String infoLine = fileKey + InfoItemSplitTag + urlResult.mimeType + InfoItemSplitTag + (urlResult.encode ==null?NullTag:urlResult.encode) +
								InfoItemSplitTag + (fileId == null?NullTag:fileId);
						infoLine = infoLine.trim();
						path2Info.put(fileKey, newVal);
						if (val == null)
						{
							// Appending to both the file and the list keeps the line index equal
							// to newVal.lineIndex.
							MyFile.AddLine(infoFilePath, infoLine);
							newVal.lineIndex = infoLst.size();
							infoLst.add(infoLine);
							val = newVal;
						}
						else
						{
							newVal.lineIndex = val.lineIndex;
							// The file is rewritten only when a field changed, so a re-download
							// with identical metadata costs no index write.
							if (isStrEqual(val.mimeType, newVal.mimeType) == false ||
								isStrEqual(val.encode, newVal.encode) == false ||
									isStrEqual(val.fileVer, newVal.fileVer) == false)
							{
								if(infoLst.size() > val.lineIndex)
								{
									infoLst.set(val.lineIndex, infoLine);
									MyFile.WriteAllLines(infoFilePath, infoLst);
								}
							}
							val = newVal;
						}
					}
				}
				if (stream != null)
				{
					// A cache hit serves the MIME type and encoding stored in the index; each
					// response gets its own copy of the bytes.
					return new WebResourceResponse(val.mimeType, val.encode, new ByteArrayInputStream(stream.toByteArray()));
				}
			}
			catch (Exception ex)
			{
				// Any failure is logged, and the request falls through to default handling.
				MyLog("Except:" + ex.toString());
				ex.printStackTrace();
			}
			finally
			{
				cacheLock.unlock();
			}
		}
		MyLog("default:" + fullURL);
		return super.shouldInterceptRequest(view, webResourceRequest);
	}

}
