/*
 * Per-gadget view settings: an id, a pin-to-top flag and a map of ui prefs. They are updated from
 * user JSON or from another gadget entry, or copied by clone.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.json.simple.JSONObject;

public class DashboardViewGadgetMetaData implements Serializable
{
	
	
	private static final long	serialVersionUID	= 127028868206137044L;
	protected String id; 
	protected boolean pinToTop = false;
	protected HashMap<String, Object> uiPrefsJSON = null;
	
	
	public HashMap<String, Object> getJsonUI()
	{
		return uiPrefsJSON;
	}

	public void setJsonUI(HashMap<String, Object> jsonUI)
	{
		this.uiPrefsJSON = jsonUI;
	}

	public DashboardViewGadgetMetaData()
	{
		
	}
	
	public DashboardViewGadgetMetaData(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public boolean isPinToTop()
	{
		return pinToTop;
	}
	public void setPinToTop(boolean pinToTop)
	{
		this.pinToTop = pinToTop;
	}
	
	/**
	 * The id changes only for a non-null, non-empty value. A uiPrefsJSON object is merged key by
	 * key: with {height:200, color:"red"} stored, input {"height":300} gives {height:300,
	 * color:"red"}. pinToTop is not read here.
	 */
	@SuppressWarnings("unchecked")
	public void updateFromUserObject(JSONObject object)
	{
		if (object.get("id") != null && !"".equals(object.get("id")))
			this.id = (String) object.get("id");
		if (object.get("uiPrefsJSON") != null && !"".equals(object.get("uiPrefsJSON")))
		{
			 JSONObject myObject = (JSONObject) object.get("uiPrefsJSON");
			 if (uiPrefsJSON == null)
			 {
				 uiPrefsJSON = new HashMap<String, Object>();
			 }
			 Set<String> keys = myObject.keySet();
			 for (String key : keys)
			 {
				uiPrefsJSON.put(key, myObject.get(key));
			 }
		}
	}
	
	/**
	 * Takes the origin's map by reference, so both entries share it afterwards; pinToTop is copied
	 * and this entry's id is kept.
	 */
	public void updateFromDashboardViewGadgetMetaData(DashboardViewGadgetMetaData origin)
	{
		if (origin.getJsonUI() != null)
		{
			this.setJsonUI(origin.getJsonUI());
		}
		this.setPinToTop(origin.isPinToTop());
	}
	
	/**
	 * The new map copies the keys, but the values themselves are shared with this entry.
	 */
	@Override
	public DashboardViewGadgetMetaData clone()	
	{
		DashboardViewGadgetMetaData gadget = new DashboardViewGadgetMetaData();
		if (this.uiPrefsJSON != null)
		{
			gadget.setJsonUI(new HashMap<String, Object>(this.getJsonUI()));
		}
		gadget.setPinToTop(this.pinToTop);
		if (this.id != null)
		{
			gadget.setId(this.id);
		}
		return gadget;
	}
}
