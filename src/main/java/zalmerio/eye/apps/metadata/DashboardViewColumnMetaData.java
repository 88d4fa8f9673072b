/*
 * One dashboard view column: the metadata of its gadgets in array order plus a ui string, filled
 * from a user JSON object and deep-copied by clone.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DashboardViewColumnMetaData implements Serializable
{

	private static final long				serialVersionUID	= 1130959119374674076L;

	protected DashboardViewGadgetMetaData[]	gadgets;
	protected String						ui					= "";

	public DashboardViewGadgetMetaData[] getGadgets()
	{
		return gadgets;
	}

	public void setGadgets(DashboardViewGadgetMetaData[] gadgets)
	{
		this.gadgets = gadgets;
	}

	/**
	 * A present "gadgets" array replaces the whole gadget array with one new entry per element. A
	 * null element gives an empty entry, so [{"id":"g1"},null] yields two gadgets, the second with
	 * a null id. The ui value changes only when its key is present.
	 */
	@SuppressWarnings("unchecked")
	public void updateFromUserObject(JSONObject object)
	{
		JSONArray arr = (JSONArray) object.get("gadgets");
		if (arr != null)
		{
			gadgets = new DashboardViewGadgetMetaData[arr.size()];
			for (int i = 0; i < gadgets.length; i++)
			{
				gadgets[i] = new DashboardViewGadgetMetaData();
				JSONObject gadgetObject = (JSONObject) arr.get(i);
				if (gadgetObject != null)
				{
					gadgets[i].updateFromUserObject(gadgetObject);
				}
			}
		}
		Object uiObj = object.get("ui");
		if (uiObj != null)
			ui = uiObj.toString();
	}

	public String getUi()
	{
		return ui;
	}

	public void setUi(String ui)
	{
		this.ui = ui;
	}

	/**
	 * Copies ui and clones each gadget, so the copy shares no gadget objects with this column.
	 */
	@Override
	public DashboardViewColumnMetaData clone()
	{
		DashboardViewColumnMetaData metaData = new DashboardViewColumnMetaData();
		if (getUi() != null)
		{
			metaData.setUi(getUi());
		}
		if (getGadgets() != null)
		{
			DashboardViewGadgetMetaData[] list = new DashboardViewGadgetMetaData[gadgets.length];
			for (int i = 0; i < gadgets.length; i++)
			{
				DashboardViewGadgetMetaData gadget = gadgets[i].clone();
				list[i] = gadget;
			}
			metaData.setGadgets(list);
		}
		return metaData;
	}
}
