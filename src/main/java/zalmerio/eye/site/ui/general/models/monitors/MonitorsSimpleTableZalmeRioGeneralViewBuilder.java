/*
 * Provides shared helpers that assemble json-simple objects for monitor table gadgets. It covers
 * header highlight widgets, tooltips, single-value cells wrapped as {"value": ...} and date/time
 * pairs. Subclasses call these while filling a gadget object, so each helper returns a new object
 * that the caller then attaches or changes.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.util.DateUtil;

public abstract class MonitorsSimpleTableZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
	/**
	 * Parses a fixed template on every call, so each widget is a new object that can be changed
	 * freely; returns null only if that parse fails. For value 5, color "#da030e" and label
	 * "ALERT", the result gets "content": {"data": {"value": "5", "label": "ALERT", "color":
	 * "#da030e"}}.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject createHeaderWidget(long value, String color, String label)
	{
		JSONObject jsonObject = (JSONObject)parseJson("{\"type\": \"highlights\" , \"uiprefs\": {\"vizualization\": \"coloringBackground\"}}");
		if (jsonObject == null)
			return null;
		
		// The count is stored as a string, and a null label or color becomes an empty string, so
		// the client always receives all three keys.
		JSONObject content = new JSONObject(), data = new JSONObject();
		data.put("value", String.valueOf(value));
		data.put("label", label == null? "" : label);
		data.put("color", color == null? "" : color);
		content.put("data", data);
		jsonObject.put("content", content);
		return jsonObject;
	}

	/**
	 * Only non-null arguments become keys, so an all-null call yields an empty object rather than
	 * keys with null values.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject createTooltip(String title, String content, String color, String bgColor)
	{
		JSONObject result = new JSONObject();
		if (title != null)
			result.put("title", title);
		if (content != null)
			result.put("content", content);
		if (color != null)
			result.put("color", color);
		if (bgColor != null)
			result.put("bgColor", bgColor);
		return result;
	}
	
	/**
	 * Same as the four-argument form with no tooltip.
	 */
	protected JSONObject addSimpleValue(String key, Object value, JSONObject jsonObject)
	{
		return addSimpleValue(key, value, jsonObject, null);
	}
	
	/**
	 * Stores {"value": value} under key in jsonObject and returns that inner object, so callers
	 * can add further fields to the cell.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject addSimpleValue(String key, Object value, JSONObject jsonObject, JSONObject tooltip)
	{
		JSONObject data = new JSONObject();
		data.put("value", value);
		jsonObject.put(key, data);
		// Adding the tooltip after the put still shows up in jsonObject, because the same inner
		// object is referenced there.
		if (tooltip != null)
			data.put("tooltip", tooltip);
		return data;
	}
	
	/**
	 * Returns whatever the parser produces (object, array or scalar), or null after logging when
	 * the text is not valid JSON.
	 */
	protected Object parseJson(String json) 
	{
		JSONParser parser = new JSONParser();
		try 
		{
			return parser.parse(json);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
			log.error("Failed to parse json " + json, e);
			return null;
		}
	}
	
	/**
	 * Requires DateUtil.formatDate to put a space between the date part and the time part, because
	 * the two halves are read by index.
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject getDateObj(long time)
	{
		String dateStr = DateUtil.formatDate(time);
		String [] dateParticles = dateStr.split(" ");
		JSONObject obj = new JSONObject();
		// Only the first two space-separated pieces are kept; any further piece is dropped.
		obj.put("date", dateParticles[0]);
		obj.put("time", dateParticles[1]);
		return obj;
	}
	
}
