// Stand-in for Unity's player, the host that loads this plug-in: only the members the plug-in uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String goName, String method, String msg)
	{
		System.out.println(goName + " " + method + " " + msg);
	}
}
