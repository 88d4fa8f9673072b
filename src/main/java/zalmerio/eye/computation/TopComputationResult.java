/*
 * Holds one computation entry: a running total, data volume, weight, identifying strings, start
 * time, parent results and a set of source ids. Source sets come from the shared
 * ZalmeRioMemoryCache, keyed by their bracketed contents, and are replaced rather than changed in
 * place. For that reason getSources returns copies and mergeResults copies before adding. Because
 * sources is transient, postReadSerializable only swaps id, name and type for the cache's
 * instances.
 */
package zalmerio.eye.computation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.util.ZalmeRioMemoryCache;

public class TopComputationResult implements Serializable, Cloneable
{
	static final long serialVersionUID = -464518655624135138L;

	protected long total = 0;
	protected long dataVolume = 0;
	/**
	 * Starts at -1, so in mergeResults any non-negative weight from the other result replaces it.
	 */
	protected short weight = -1;

	protected String type = null;
	protected String id = null;
	protected String name = null;

	protected long startTime = -1;

	protected ComputationResults parent = null;

	/**
	 * Transient, so it is null after deserialization; every change builds a new set instead of
	 * modifying this one.
	 */
	protected transient HashSet sources = null;

	public TopComputationResult()
	{}

	/**
	 * @return the total
	 */
	public long getTotal()
	{
		return total;
	}

	/**
	 * @param total
	 *            the total to set
	 */
	public void setTotal(long total)
	{
		this.total = total;
	}

	/**
	 * @return the dataVolume
	 */
	public long getDataVolume()
	{
		return dataVolume;
	}

	/**
	 * @param dataVolume
	 *            the dataVolume to set
	 */
	public void setDataVolume(long dataVolume)
	{
		this.dataVolume = dataVolume;
	}

	/**
	 * @return the weight
	 */
	public short getWeight()
	{
		return weight;
	}

	/**
	 * @param weight
	 *            the weight to set
	 */
	public void setWeight(short weight)
	{
		this.weight = weight;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the parent
	 */
	public ComputationResults getParent()
	{
		return parent;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(ComputationResults parent)
	{
		this.parent = parent;
	}

	public HashSet getSources()
	{
		// Shallow copy, so callers cannot alter the held set; null stays null.
		return (sources == null) ? null : (HashSet) sources.clone();
	}

	public String getSourcesStr(String saparator)
	{
		if (sources == null || sources.size() == 0)
			return "";

		// A null or empty separator falls back to a comma; {a, b} with " ; " gives a ; b, in
		// HashSet iteration order.
		saparator = (saparator == null || saparator.length() == 0) ? "," : saparator;
		StringBuffer buffer = new StringBuffer();

		String sourceName = null;
		for (Iterator iterator = sources.iterator(); iterator.hasNext();)
		{
			sourceName = (String) iterator.next();
			if (buffer.length() > 0)
				buffer.append(saparator);

			buffer.append(sourceName);
		}
		return buffer.toString();
	}

	public void setSources(HashSet sources)
	{
		this.sources = sources;
	}

	public void addSource(String sourceId)
	{
		ZalmeRioMemoryCache memoryCache = ZalmeRioMemoryCache.getInstance();
		// With no set yet the key is the id in brackets, e.g. x gives [x]; the cache is queried
		// with a null value first and given a new one-element set only if that returns null.
		if (sources == null)
		{
			StringBuffer buffer = new StringBuffer(sourceId.length() + 2);
			buffer.append("[");
			buffer.append(sourceId);
			buffer.append("]");

			String key = buffer.toString();

			sources = (HashSet) memoryCache.getObject(key, null, 1);

			if (sources == null)
			{
				sources = new HashSet();
				sources.add(sourceId);

				sources = (HashSet) memoryCache.getObject(key, sources, 1);

			}
		}
		else if (!sources.contains(sourceId))
		{
			// The key lists current ids in iteration order plus the new one, e.g. {a} adding b
			// gives [a,b]; an id already present leaves sources untouched.
			StringBuffer buf = new StringBuffer();
			Iterator iterator = sources.iterator();
			boolean hasNext = iterator.hasNext();
			buf.append("[");
			for (; hasNext;)
			{
				String source = (String) iterator.next();
				buf.append(source);
				hasNext = iterator.hasNext();
				if (hasNext)
					buf.append(",");
			}
			if (buf.length() > 0)
				buf.append(",");

			buf.append(sourceId);
			buf.append("]");

			String key = buf.toString();

			HashSet cacheSet = (HashSet) memoryCache.getObject(key, null, 1);
			if (cacheSet == null)
			{
				// Copied before adding so the set already held is not changed.
				cacheSet = new HashSet(sources);
				cacheSet.add(sourceId);

				sources = (HashSet) memoryCache.getObject(key, cacheSet, 1);
			}
			else
				sources = cacheSet;
		}
	}

	public Object clone()
	{
		TopComputationResult result = null;
		try
		{
			// Shallow copy: the clone shares parent and the sources set with this object.
			result = (TopComputationResult) super.clone();
		}
		catch (Exception e)
		{}
		return result;
	}

	public void preWriteSerializable()
	{}

	public void postReadSerializable()
	{
		updateMemoryCache();
	}

	public boolean isSimiliar(TopComputationResult other)
	{
		// Case-insensitive name match; false when either name or other is null.
		return (name != null && other != null && name.equalsIgnoreCase(other.name));
	}

	public TopComputationResult mergeResults(TopComputationResult topResult)
	{
		// Totals add and weight keeps the larger, e.g. -1 and 3 give 3; dataVolume, startTime and
		// the identifiers are left as they are.
		total += topResult.getTotal();
		if (topResult.getWeight() > getWeight())
			setWeight(topResult.getWeight());

		// Skipped when both hold the same set object, since the union would add nothing.
		if (topResult.sources != null && sources != topResult.sources)
		{
			if (sources == null)
				sources = new HashSet();

			else
			{

				sources = (HashSet) sources.clone();
			}
			sources.addAll(topResult.getSources());
		}
		return this;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	protected void updateMemoryCache()
	{
		ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
		// Each string is replaced by whatever the cache returns when given it as both key and
		// value.
		id = (String) memory.getObject(id, id, 1);
		name = (String) memory.getObject(name, name, 1);
		type = (String) memory.getObject(type, type, 1);
	}
}
