/*
 * Extends a multi data reference with an ordered list of log IDs, a selected index and a
 * correlation flag, and adds these to the key string. getLocalParameters appends them after the
 * parent's parameters in a fixed order: selected index, the ID count followed by the IDs, then the
 * flag. initLocalParameters must read the tokens back in that same order, with initIds consuming
 * the count and its IDs.
 */
package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MultiDataReference;

public class MultiLogBrowingDataReference extends MultiDataReference 
{
	private static final long serialVersionUID = 8784478384016348205L;
	
	protected int selectedIndex = -1;
	protected String[] ids;
	
	/**
	 * Defaults to true and is reset from the parsed key in initLocalParameters.
	 */
	protected boolean dataRefsCorrolated = true;

	
	
	public MultiLogBrowingDataReference()
	{
		super();
		// Starting with an empty array lets getIDsCount and addID work on a default-constructed
		// instance.
		this.ids = new String[0];
	}
	
	public MultiLogBrowingDataReference(DataReference[] references, String[] ids, int selectedIndex)
	{
		super(references);
		setIDs(ids);
		setSelectedIndex(selectedIndex);
	}

	protected String getInstanceKey()
	{
		return "MultiLogBrowsingDataRef";
	}
	
	protected String getInstanceName()
	{
		return getInstanceKey();
	}
	
	public void setSelectedIndex(int index)
	{
		this.selectedIndex = index;
	}
	
	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public void setIDs(String[] ids)
	{
		this.ids = ids;
	}
	
	public String[] getIDs()
	{
		return ids;
	}
	
	public int getIDsCount()
	{
		return this.ids.length;
	}
	
	public String getIDAt(int index)
	{
		return this.ids[index];
	}
	
	public void addID(String id)
	{
		String[] oldIds = getIDs();
		String[] newIds = new String[oldIds.length + 1];
		// The array is replaced by one a slot longer, so each add copies all existing IDs.
		System.arraycopy(oldIds, 0, newIds, 0, oldIds.length);
		newIds[oldIds.length] = id;
		
		setIDs(newIds);
	}
	
	protected String getIdsKeys()
	{
		StringBuffer buffer = new StringBuffer();
		int count = getIDsCount();
		// The count is written first so initIds knows how many of the following tokens are IDs;
		// for example, IDs {"a","b"} produce the parameters "2", "a", "b".
		addParameterToKey(buffer, String.valueOf(count));
		for (int i = 0; i < count; i++) 
		{
			addParameterToKey(buffer, getIDAt(i));
		}
		return buffer.toString();
	}
	
	public void initIds(StringTokenizer tokens)
	{
		String id;
		int i = 0;
		int count;
		ArrayList<String> list = new ArrayList<String>();
		
		count = Integer.parseInt(tokens.nextToken());
		
		// hasMoreTokens is tested before i++, so a short key stops cleanly. With count 2 and
		// tokens "a", "b", "true", the loop takes "a" and "b", then stops at i=2 and leaves "true"
		// for the flag.
		while(tokens.hasMoreTokens() && i++ < count)
		{
			id = tokens.nextToken();
			list.add(id);
		}
		
		setIDs(list.toArray(new String[list.size()]));
	}
	
	protected String getLocalParameters() 
	{
		StringBuffer buffer = new StringBuffer(super.getLocalParameters());
		
		addParameterToKey(buffer, String.valueOf(getSelectedIndex()));
		addParameterToKey(buffer, getIdsKeys());
		addParameterToKey(buffer, String.valueOf(isDataRefsCorrolated()));

		return buffer.toString();
	}

	public void initLocalParameters(StringTokenizer tokens) 
	{
		super.initLocalParameters(tokens);
		
		setSelectedIndex(Integer.parseInt(tokens.nextToken()));
		initIds(tokens);
		String corrolatedStr = tokens.nextToken();
		// Any token other than the exact string "true" turns correlation off.
		setDataRefsCorrolated(corrolatedStr == null || corrolatedStr.equals("true"));
	}

	public boolean isDataRefsCorrolated()
	{
		return dataRefsCorrolated;
	}

	public void setDataRefsCorrolated(boolean dataRefsCorrolated)
	{
		this.dataRefsCorrolated = dataRefsCorrolated;
	}


}
