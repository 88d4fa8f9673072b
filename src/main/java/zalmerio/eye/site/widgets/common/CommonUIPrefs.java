/*
 * Keeps a chart's UI preference settings: a chart id, a list of per-option preference objects that
 * subclasses create through newPrefObject, and an optional chart layout. setConfiguration reads
 * these from a UIPrefs XML element and getConfiguration writes them back. toJsonObject exposes
 * only the layout as JSON, and getUiPref looks up a preference by its option key.
 */
package zalmerio.eye.site.widgets.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.ui.charts.view.ChartLayout;
import zalmerio.eye.util.XMLUtil;

public abstract class CommonUIPrefs<T extends CommonUIPref> 
{
	protected final Logger log = Logger.getLogger(getClass());

	public static final String UI_PREFS_TAG = "UIPrefs";
	public static final String CHART_ID_ATT = "chartId";

	protected String chartId;
	protected List<T> uiPrefs = new ArrayList<T>();
	protected ChartLayout chartLayout = null;

	protected abstract T newPrefObject();

	/**
	 * The chart id defaults to highcharts and is set before the children are read, so every new
	 * preference receives it.
	 */
	public void setConfiguration(Element elem) 
	{
		this.setChartId(XMLUtil.getAttribute(elem, CHART_ID_ATT, "highcharts"));

		List list = XMLUtil.getChildsElementsByTagName(elem, "UIPref");

		// A fresh list replaces the old one, so earlier preferences are dropped; an earlier chart
		// layout is kept when no ChartLayout child is present.
		List<T> uiPrefs = new ArrayList<T>();

		if (list != null && list.size() > 0) 
		{
			for (int i = 0; i < list.size(); i++) 
			{
				Element e = (Element) list.get(i);
				T uiPref = newPrefObject();
				uiPref.setChartId(chartId);
				uiPref.setConfiguration(e);
				uiPrefs.add(uiPref);
			}
		}
		
		this.uiPrefs = uiPrefs;

		Element chartLayoutElem = XMLUtil.getElementByTagName(elem, "ChartLayout");
		if (chartLayoutElem != null) 
		{
			this.chartLayout = new ChartLayout();
			this.chartLayout.setConfiguration(chartLayoutElem);
		}
	}

	public Element getConfiguration(Document doc) 
	{
		Element elem = doc.createElement(UI_PREFS_TAG);

		if(this.getChartId() != null)
			elem.setAttribute("chartId", getChartId());
		
		if (uiPrefs != null) 
		{
			for (int i = 0; i < uiPrefs.size(); i++) 
			{
				T commonUiPref = uiPrefs.get(i);
				Element e = commonUiPref.getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}
		}

		if (chartLayout != null) 
		{
			Element e = chartLayout.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		
		return elem;
	}
	
	
	public JSONObject toJsonObject(Properties commonUiPrefsProp) 
	{
		// Returns null when no chart layout is set.
		JSONObject jsonObj = null;
		
		if (chartLayout != null) 
		{
			jsonObj = chartLayout.toJsonObject(commonUiPrefsProp);
		}
		
		return jsonObj;
	}
	
	/**
	 * Returns the first preference whose option key equals the given key, or null if none matches.
	 */
	public T getUiPref(String key)
	{
		if (uiPrefs != null) 
		{
			for (int i = 0; i < uiPrefs.size(); i++) 
			{
				T uiPref = uiPrefs.get(i);
				if(uiPref.getChartUIOptionKey() != null && uiPref.getChartUIOptionKey().equals(key))
					return uiPref;
			}
		}
		
		return null;
	}
	

	public String getChartId() 
	{
		return chartId;
	}

	public void setChartId(String chartId) 
	{
		this.chartId = chartId;
	}

	public List<T> getUiPrefs() 
	{
		return uiPrefs;
	}

	public void setUiPrefs(List<T> uiPrefs) 
	{
		this.uiPrefs = uiPrefs;
	}

	public ChartLayout getChartLayout() 
	{
		return chartLayout;
	}

	public void setChartLayout(ChartLayout chartLayout) 
	{
		this.chartLayout = chartLayout;
	}

}
