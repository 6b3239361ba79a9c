/*
 * Single shared holder for the stats document, fetched once when the enum initializes; refresh()
 * downloads again and returns false when nothing new was loaded.
 */
package com.torrodex.client.util;

import com.torrodex.client.launcherfx.WurmMain;

public enum WurmStats
{
	INSTANCE;
	
	private final WurmXMLStats stats = new WurmXMLStats(WurmMain.USES_TEST_SERVER ?
		"http://stats-test.example/battles/stats.xml" :
		"http://stats.example/battles/stats.xml");
	
	public static WurmStats getInstance()
	{
		return INSTANCE;
	}
	
	public boolean refresh()
	{
		return stats.fetch();
	}
	
	public WurmXMLStats getStats()
	{
		return stats;
	}
}
