// Stand-in for the game's web-view plug-in, a host: its web view takes the plug-in's client.
package com.dralanix.uniwebview;

import android.content.Context;
import android.webkit.WebView;

public class UniWebView extends WebView
{
	public UniWebView(Context context)
	{
		super(context);
	}

	public void setClient(UniWebViewClient client)
	{
		setWebViewClient(client);
	}
}
