// Stand-in for the game's web-view plug-in, a host: keeps its open views by name.
package com.dralanix.uniwebview;

import java.util.HashMap;
import java.util.Map;

public class UniWebViewManager
{
	private static final UniWebViewManager instance = new UniWebViewManager();
	private final Map<String, UniWebViewDialog> dialogs = new HashMap<String, UniWebViewDialog>();

	public static UniWebViewManager getInstance()
	{
		return instance;
	}

	public UniWebViewDialog getUniWebViewDialog(String name)
	{
		return dialogs.get(name);
	}

	// What the plug-in does when Unity opens a view under a name.
	public void addUniWebViewDialog(String name, UniWebViewDialog dialog)
	{
		dialogs.put(name, dialog);
	}
}
