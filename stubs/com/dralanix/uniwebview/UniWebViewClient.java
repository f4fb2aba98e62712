// Stand-in for the game's web-view plug-in, a host: the client of one view; requests take the
// web view's default path.
package com.dralanix.uniwebview;

import android.webkit.WebViewClient;

public class UniWebViewClient extends WebViewClient
{
	public UniWebViewClient(UniWebViewDialog dialog)
	{
	}
}
