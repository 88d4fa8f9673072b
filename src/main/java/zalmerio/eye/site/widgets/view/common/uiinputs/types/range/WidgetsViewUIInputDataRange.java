/*
 * Holds a range selection for a dashboard input and moves it between XML configuration, JSON sent
 * to the view, and JSON sent back from it. In XML the selection is one value attribute, parsed by
 * SelectedRange.fromRange and written with its toString. In JSON it is a two-element [min, max]
 * array under the same value key. Only updateFromJsonObject sets the full range bounds, so
 * getFullRange stays null until a JSON update carries numeric min and max.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.types.range;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.search.context.SelectedRange;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewUIInputDataRange extends WidgetsViewUIInputData{
	
	public static final String UI_TYPE_RANGE = "range";
	
	public static final String TYPE_RANGE = "range";
	
	public static final String ATT_VALUE = "value";
	
	/**
	 * Bounds of the whole range, as the range view sends them beside the selected value.
	 */
	public static final String ATT_MIN = "min";
	
	public static final String ATT_MAX = "max";

	
	/**
	 * Starts as -1..-1, the same pair updateFromJsonObject stores when the JSON has no value array
	 * or an empty one.
	 */
	protected SelectedRange selectedRange=new SelectedRange(-1, -1);
	
	/**
	 * The whole range the selection is made in; null when the JSON did not carry both bounds.
	 */
	protected SelectedRange fullRange=null;
	
	
	@Override
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		super.setConfiguration(elem, initRequest);
		
		 // If reading or parsing the attribute throws, the exception is dropped and selectedRange
		 // keeps the value it had before this call.
		 try{
		 String value=XMLUtil.getAttribute(elem, ATT_VALUE, "");
		 selectedRange=SelectedRange.fromRange(value);
		 } catch (Exception e)
		 {
			 
		 }
	}
	
	public Element getConfiguration(Document doc)
	{
		Element element=super.getConfiguration(doc);
		element.setAttribute(ATT_VALUE, selectedRange.toString());
		
		return element;
		
	}

	/**
	 * Adds the selection as [min, max] under value, but only when the base class produced an
	 * object.
	 */
	public JSONObject toJsonObject(HashMap<String, Object> extData) {
		JSONObject obj=super.toJsonObject(extData);
		if(obj!=null)
		{
			obj.put(ATT_VALUE, selectedRangeAsJsonArray());
		}
		
		return obj;
	}
	
	@Override
	public JSONObject[] getGlobalCacheOptions(HashMap<String, Object> extData) {
		
		return super.getGlobalCacheOptions(extData);
	}

	@Override
	public JSONObject toJsonBasicObject() {
		JSONObject obj=super.toJsonBasicObject();
		if(obj!=null)
		{
			obj.put(ATT_VALUE, selectedRangeAsJsonArray());
		}
		
		return obj;
	}

	@Override
	public String getUiType() {
		return UI_TYPE_RANGE;
	}

	@Override
	public String getType() {
		return TYPE_RANGE;
	}
	
	@Override
	public void updateFromJsonObject(JSONObject jsonObject,boolean isAdminOperation) {
		// The value entry must be a JSON array of numbers; a missing key is treated like an empty
		// array.
		JSONArray array=jsonObject.containsKey(ATT_VALUE)?(JSONArray)jsonObject.get(ATT_VALUE):null;
		Number minSelected=-1,maxSelected=-1;
		// Only the first two elements are read: [2, 8] gives 2..8, [5] gives 5..5, and [] or no
		// array gives -1..-1.
		if(array!=null&&array.isEmpty()==false)
		{
			minSelected=(Number) array.get(0);
			if(array.size()>1)
			{
				maxSelected=(Number)array.get(1);
			}
			else
				maxSelected=minSelected;
		}
		setSelectedRange(new SelectedRange(minSelected, maxSelected));
		Object min=jsonObject.get(ATT_MIN);
		Object max=jsonObject.get(ATT_MAX);
		// fullRange is replaced only when both bounds are numbers; otherwise its earlier value,
		// possibly null, stays.
		if(min instanceof Number&&max instanceof Number)
		{
			fullRange=new SelectedRange((Number)min, (Number)max);
		}
		
	}

	/**
	 * Does nothing; the selection changes only through setConfiguration, updateFromJsonObject or
	 * setSelectedRange.
	 */
	@Override
	public void setValue(Object value) {
		
		
	}

	@Override
	public Object getValue() {
		return selectedRange;
	}
	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", selectedRange=");
		buffer.append(selectedRange.getSelectedMin());
		buffer.append(",");
		buffer.append(selectedRange.getSelectedMax());
		
		return buffer.toString();
	}
	/**
	 * Renders as min - max, for example 2 - 8.
	 */
	@Override
	public String toDisplayString() {

		return selectedRange.getSelectedMin()+" - "+selectedRange.getSelectedMax();
	}

	public SelectedRange getSelectedRange() {
		return selectedRange;
	}

	public void setSelectedRange(SelectedRange selectedRange) {
		this.selectedRange = selectedRange;
	}

	public SelectedRange getFullRange() {
		return fullRange;
	}

	/**
	 * Builds the [min, max] array shared by toJsonObject and toJsonBasicObject.
	 */
	private JSONArray selectedRangeAsJsonArray()
	{
		JSONArray array=new JSONArray();
		array.add(selectedRange.getSelectedMin());
		array.add(selectedRange.getSelectedMax());
		
		return array;
	}

}
