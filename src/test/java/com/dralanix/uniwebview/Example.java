package com.dralanix.uniwebview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The start: does Unity's and the web view's part under Robolectric for the calls, one a line, in
 * the file named by -Dcalls (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			String[] w = line.trim().split("\\s+", 2);
			if (!w[0].isEmpty())
			{
				System.out.println("> " + line);
				System.out.println("= " + call(w[0], w.length > 1 ? w[1] : ""));
			}
		}
	}

	static Object call(String name, String rest) throws Exception
	{
		if (name.equals("Open"))
		{
			open(rest);
			return "opened";
		}
		if (name.equals("GET") || name.equals("POST"))
		{
			String[] a = rest.split("\\s+");
			WebResourceResponse r = request(a[0], name, a[1]);
			return r == null ? "null: the web view loads it itself"
					: r.getMimeType() + " " + r.getEncoding() + " " + r.getData().available() + " bytes";
		}
		// As Unity's AndroidJavaClass and AndroidJavaObject do: by name, static or on an instance.
		for (Method m : JfWrap.class.getMethods())
		{
			if (m.getName().equals(name))
			{
				int n = m.getParameterCount();
				Object[] args = n == 2 ? rest.split("\\s+") : n == 1 ? new Object[] {rest} : new Object[0];
				Object ret = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : new JfWrap(), args);
				return m.getReturnType() == void.class ? "done" : ret;
			}
		}
		throw new IllegalArgumentException("no such call: " + name);
	}

	/** As the web-view plug-in does when Unity opens a view. */
	static void open(String view)
	{
		if (UnityPlayer.currentActivity == null)
		{
			UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		}
		UniWebViewManager.getInstance().addUniWebViewDialog(view, new UniWebViewDialog(UnityPlayer.currentActivity));
	}

	/** As the web view does: hands the request to the client that it holds. */
	static WebResourceResponse request(String view, final String method, String url)
	{
		WebView webView = UniWebViewManager.getInstance().getUniWebViewDialog(view).getWebView();
		final Uri uri = Uri.parse(url);
		WebResourceRequest req = new WebResourceRequest()
		{
			public Uri getUrl() { return uri; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
		return webView.getWebViewClient().shouldInterceptRequest(webView, req);
	}
}
