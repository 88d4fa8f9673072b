package zalmerio.eye.system;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One dump of system activity (processes, threads, SSH connections, jobs, sessions ...): its
 * type, when it was taken and the objects dumped.
 */
public class ZalmeRioSystemActivityDumpWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String type;
	protected long timestamp;
	protected List dumpedObjects = new ArrayList();

	public ZalmeRioSystemActivityDumpWrapper()
	{
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public List getDumpedObjects()
	{
		return dumpedObjects;
	}

	public void addDumpedObject(Object dumpedObject)
	{
		dumpedObjects.add(dumpedObject);
	}
}
