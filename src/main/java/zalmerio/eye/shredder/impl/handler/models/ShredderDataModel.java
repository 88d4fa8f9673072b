/*
 * Serializable base for handler data models; it holds reading info, lets subclasses supply their
 * own through createReadingInfo and release extra state through clean().
 */
package zalmerio.eye.shredder.impl.handler.models;

import java.io.Serializable;

public class ShredderDataModel implements Serializable
{
	private static final long serialVersionUID = -4450854634776990767L;

	protected ShredderDataModelReadingInfo readingInfo = null;

	public void clean()
	{

	}

	public ShredderDataModelReadingInfo getReadingInfo()
	{
		return readingInfo;
	}

	public ShredderDataModelReadingInfo createReadingInfo()
	{
		return new ShredderDataModelReadingInfo();
	}

	/**
	 * Creates the reading info on first call through the overridable factory and returns that same
	 * instance on later calls.
	 */
	public ShredderDataModelReadingInfo getOrCreateReadingInfo()
	{
		if (readingInfo == null)
		{
			readingInfo = createReadingInfo();
		}

		return readingInfo;
	}

	public void setReadingInfo(ShredderDataModelReadingInfo readingInfo)
	{
		this.readingInfo = readingInfo;
	}
}
