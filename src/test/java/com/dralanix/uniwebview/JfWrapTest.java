/*
 * Drives the cache plug-in's static calls under Robolectric against a local HTTP server whose
 * per-path bodies, hit counts and delay each test controls, then sends requests through the view's
 * client via Example.request. The setUp method resets the static cache settings and opens view
 * "v", so each test calls enable() (lock, then EnableCache on "v") before requests can be
 * intercepted. Log output reaches the test through UnityPlayer.UnitySendMessage, which prints to
 * System.out, and setUp swaps System.out for the buffer out. Disk effects are checked under the
 * activity's external cache dir.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class JfWrapTest
{
	private HttpServer server;
	private String base;
	private final Map<String, String> bodies = new HashMap<String, String>();
	private final Map<String, Integer> hits = new HashMap<String, Integer>();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	/**
	 * The server thread reads this while a test sets it, hence volatile; zero means no delay.
	 */
	private volatile long delayNanos;

	@Before
	public void setUp() throws Exception
	{
		// JfWrap keeps its settings in statics, so they are put back to known values before each
		// test; the assertions assume 10000 files and the png;mp3; extension list unless a test
		// changes them.
		JfWrap._viewName = null;
		JfWrap.cacheEnabled = true;
		JfWrap._cacheType = null;
		JfWrap._cacheInfoName = "info.txt";
		JfWrap._cacheFileNum = 10000;
		JfWrap._careExtFormat = "png;mp3;";
		// A null method name is expected to mute logging, as logReachesUnityOnlyAfterSetLogMethod
		// checks.
		JfWrap.SetLogMethod("go", null);
		// Cleared so that Example.open builds a fresh Robolectric activity for this test.
		UnityPlayer.currentActivity = null;
		// Port 0 lets the system choose a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Counts each request by its path, which excludes the query, before the delay, so
			// overlapping requests are both counted.
			hits.merge(path, 1, Integer::sum);
			LockSupport.parkNanos(delayNanos);
			String body = bodies.get(path);
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/plain");
			// Unlisted paths answer 404 with no body (length -1); listed ones send their text with
			// its length.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
			if (body != null) ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		stdout = System.out;
		// UnitySendMessage prints to System.out, so log assertions search this buffer.
		System.setOut(new PrintStream(out, true));
		Example.open("v");
	}

	@After
	public void tearDown()
	{
		System.setOut(stdout);
		server.stop(0);
	}

	private void enable()
	{
		assertEquals("ok", JfWrap.LockCache("v"));
		JfWrap.EnableCache("v");
	}

	private String get(String file) throws Exception
	{
		WebResourceResponse r = Example.request("v", "GET", base + file);
		return r == null ? null : r.getMimeType() + ":" + new String(r.getData().readAllBytes());
	}

	private int hits(String file)
	{
		// For example, "a.png?v=1" becomes "/a.png", which matches the server's path keys.
		return hits.getOrDefault("/" + file.replaceAll("\\?.*", ""), 0);
	}

	private File cache(String type)
	{
		// A null type means the JinCache root, where files go when no cache type is set.
		return new File(UnityPlayer.currentActivity.getExternalCacheDir(), type == null ? "JinCache" : "JinCache/" + type);
	}

	@Test
	public void logReachesUnityOnlyAfterSetLogMethod()
	{
		JfWrap.Log("before");
		JfWrap.SetLogMethod("go", "OnLog");
		JfWrap.Log("after");
		assertFalse(out.toString().contains("before"));
		assertTrue(out.toString().contains("go OnLog after"));
	}

	@Test
	public void lockIsHeldUntilItsHolderUnlocks()
	{
		assertEquals("ok", JfWrap.LockCache("a"));
		assertEquals("fail", JfWrap.LockCache("b"));
		// Unlocking under a name that doesn't hold the lock, or under null, leaves the lock held.
		JfWrap.UnlockCache("b");
		JfWrap.UnlockCache(null);
		assertEquals("fail", JfWrap.LockCache("b"));
		JfWrap.UnlockCache("a");
		assertEquals("ok", JfWrap.LockCache("b"));
	}

	@Test
	public void cacheFlagTurnsCachingOnOnlyForOne() throws Exception
	{
		bodies.put("/a.png", "A");
		enable();
		// Only the flag text "1", even with spaces around it, is expected to turn caching on;
		// "true" leaves the request on the default path without reaching the server.
		JfWrap.EnableCacheFlag("true");
		assertNull(get("a.png"));
		assertEquals(0, hits("a.png"));
		JfWrap.EnableCacheFlag(" 1 ");
		assertEquals("image/png:A", get("a.png"));
	}

	@Test
	public void cacheParamsKeepAbsentKeysAndAreReadByEnableCache() throws Exception
	{
		JfWrap.SetLogMethod("go", "OnLog");
		JfWrap.SetCacheParams("{\"type\":\"ui\",\"infoName\":\"idx.txt\"}");
		// Each call changes only the keys it names, so type and infoName from the first call
		// survive; malformed JSON and null are logged as errors and change nothing.
		JfWrap.SetCacheParams("{\"fileNum\":3}");
		JfWrap.SetCacheParams("{bad");
		JfWrap.SetCacheParams(null);
		assertTrue(out.toString().contains("SetCacheParams Err"));
		assertEquals(3, JfWrap._cacheFileNum);
		bodies.put("/a.png", "A");
		enable();
		get("a.png");
		// The info file takes its name and folder from the params that EnableCache read.
		assertTrue(new File(cache("ui"), "idx.txt").exists());
	}

	@Test
	public void enableCacheSetsAClientOnTheLockedViewOnly()
	{
		JfWrap.SetLogMethod("go", "OnLog");
		Example.open("w");
		JfWrap.LockCache("v");
		JfWrap.EnableCache("w");
		// EnableCache on a view that doesn't hold the lock only logs, and that view keeps its
		// client.
		assertTrue(out.toString().contains("非锁定w"));
		assertFalse(dialog("w").getWebView().getWebViewClient() instanceof JinWebClient);
		JfWrap.EnableCache("v");
		assertTrue(dialog("v").getWebView().getWebViewClient() instanceof JinWebClient);
		assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, dialog("v").getWebView().getSettings().getMixedContentMode());
		assertTrue(cache(null).isDirectory());
	}

	private UniWebViewDialog dialog(String view)
	{
		return UniWebViewManager.getInstance().getUniWebViewDialog(view);
	}

	@Test
	public void getIsFetchedOnceThenServedFromDiskAcrossClients() throws Exception
	{
		bodies.put("/a.png", "A");
		enable();
		// Two requests at once, while the slow server answers the first.
		delayNanos = 500_000_000L;
		Callable<String> getA = () -> get("a.png");
		for (Future<String> f : Executors.newFixedThreadPool(2).invokeAll(List.of(getA, getA)))
		{
			assertEquals("image/png:A", f.get());
		}
		assertEquals(1, MyFile.ReadAllLines(new File(cache(null), "info.txt").getPath()).size());
		assertEquals("image/png:A", get("a.png"));
		// A second EnableCache makes a new client, which still serves a.png from disk without
		// another hit.
		JfWrap.EnableCache("v");
		assertEquals("image/png:A", get("a.png"));
		assertEquals(1, hits("a.png"));
	}

	@Test
	public void otherRequestsTakeTheDefaultPath() throws Exception
	{
		bodies.put("/a.png", "A");
		bodies.put("/page", "P");
		bodies.put("/a.txt", "T");
		enable();
		// Requests the cache doesn't take return null: a path without an extension, an unlisted
		// extension, an overlong version query, a 404 and a POST; the hit sum below shows the
		// page, the txt and the POST never reach the server.
		assertNull(get("page"));
		assertNull(get("a.txt?v=1"));
		assertNull(get("a.png?v=0123456789012345678901234567890"));
		assertNull(get("none.png"));
		assertNull(Example.request("v", "POST", base + "a.png"));
		assertEquals(0, hits("a.png") + hits("page") + hits("a.txt"));
		// With the server gone the fetch fails, and the request falls back to the default path
		// instead of throwing.
		server.stop(0);
		assertNull(get("a.png"));
	}

	@Test
	public void queryOfAListedExtensionIsTheFileVersion() throws Exception
	{
		bodies.put("/a.png", "1");
		enable();
		// A png's query is its version: the same version is served from disk, while a new one is
		// fetched and replaces the entry, whose info line ends with the version after a double
		// tab.
		assertEquals("image/png:1", get("a.png?v=1"));
		bodies.put("/a.png", "2");
		assertEquals("image/png:1", get("a.png?v=1"));
		assertEquals("image/png:2", get("a.png?v=2"));
		assertEquals(2, hits("a.png"));
		List<String> info = MyFile.ReadAllLines(new File(cache(null), "info.txt").getPath());
		assertEquals(1, info.size());
		assertTrue(info.get(0).endsWith("\t\tv=2"));
	}

	@Test
	public void limitEvictsTheOldestAndEvictedFilesAreCachedAgain() throws Exception
	{
		// A limit of 4 with five files evicts the first, a.png, from the info file and from disk.
		JfWrap.SetCacheParams("{\"fileNum\":4}");
		for (String f : new String[] {"a", "b", "c", "d", "e"}) bodies.put("/" + f + ".png", f);
		enable();
		for (String f : new String[] {"a", "b", "c", "d", "e"}) get(f + ".png");
		File info = new File(cache(null), "info.txt");
		assertEquals(4, MyFile.ReadAllLines(info.getPath()).size());
		assertFalse(MyFile.ReadAllLines(info.getPath()).get(0).contains("a.png"));
		// Stored names end in "_" plus the file name, because the key turns slashes into
		// underscores.
		assertEquals(0, cache(null).list((d, n) -> n.endsWith("_a.png")).length);
		// The evicted file is fetched again, and a new client then finds it in the info file.
		assertEquals("image/png:a", get("a.png"));
		assertEquals(2, hits("a.png"));
		JfWrap.EnableCache("v");
		assertEquals("image/png:a", get("a.png"));
		assertEquals(2, hits("a.png"));
	}

	@Test
	public void infoLinesAreReadByANewClient() throws Exception
	{
		File dir = cache(null);
		dir.mkdirs();
		String key = base.substring(7).replace("/", "_");
		MyFile.WriteAllLines(new File(dir, "info.txt").getPath(), List.of(
				key + "a.png\t\ttext/x\t\tnull\t\tnull  ", key + "b.png\t\timage/png"));
		MyFile.AddLine(new File(dir, key + "a.png").getPath(), "disk");
		MyFile.AddLine(new File(dir, key + "b.png").getPath(), "disk");
		bodies.put("/b.png", "B");
		enable();
		// AddLine ends the stored text with a newline, and the served bytes keep it.
		assertEquals("text/x:disk\n", get("a.png"));
		assertEquals("image/png:B", get("b.png"));
		assertEquals(0, hits("a.png"));
	}

	@Test
	public void clearCacheDeletesOneTypeOrAll()
	{
		cache("ui").mkdirs();
		cache("ad").mkdirs();
		JfWrap.ClearCache("ui");
		assertFalse(cache("ui").exists());
		assertTrue(cache("ad").exists());
		// An empty type deletes the whole JinCache folder.
		JfWrap.ClearCache("");
		assertFalse(cache(null).exists());
	}

	@Test
	public void testLogsTheAppFolders()
	{
		JfWrap.SetLogMethod("go", "OnLog");
		new JfWrap().Test();
		// Test() is expected to log the activity's folders, the external cache dir among them.
		assertTrue(out.toString().contains("getExternalCacheDir:" + UnityPlayer.currentActivity.getExternalCacheDir()));
	}
}
