package zalmerio.eye.managment;

import java.io.File;

/**
 * A node of the cluster as found under the shared logs folder: its name, its folder and whether
 * it is the node this process runs as.
 */
public class ZalmeRioClusterNodeInfo
{
	protected String name;
	protected File path;
	protected boolean current;

	public ZalmeRioClusterNodeInfo(String name, File path, boolean current)
	{
		this.name = name;
		this.path = path;
		this.current = current;
	}

	public String getName()
	{
		return name;
	}

	public File getPath()
	{
		return path;
	}

	public boolean isCurrent()
	{
		return current;
	}

	public String toString()
	{
		return name + (current ? " (current)" : "") + " " + path;
	}
}
