/*
 * Holds, per request thread, a table of tree node ids to expand. get never returns null, but an
 * empty table it creates is not stored.
 */
package telnebex.webclient.tree;

import java.util.Hashtable;

public class NodeOpener
{
	public static ThreadLocal<Hashtable<String, String>> open = new ThreadLocal<Hashtable<String, String>>();

	public static void set(Hashtable<String, String> toOpen)
	{
		open.set(toOpen);
	}

	public static Hashtable<String, String> get()
	{
		Hashtable<String, String> table = open.get();
		if (null == table)
		{
			table = new Hashtable<String, String>();
		}
		return table;
	}
}
