// Stand-in for the game's web-view plug-in, a host: one opened view and its web view.
package com.dralanix.uniwebview;

import android.content.Context;

public class UniWebViewDialog
{
	private final UniWebView webView;

	public UniWebViewDialog(Context context)
	{
		webView = new UniWebView(context);
	}

	public UniWebView getWebView()
	{
		return webView;
	}
}
