package zalmerio.eye.managment;

import java.io.File;
import java.io.Serializable;

/**
 * One node of the cluster: its machine name, the folder it keeps under the shared log directory and
 * whether it is the node this process runs on.
 */
public class ZalmeRioClusterNodeInfo implements Serializable
{
	private static final long serialVersionUID = -2043962851723106870L;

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

}
