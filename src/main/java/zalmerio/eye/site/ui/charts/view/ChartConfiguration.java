/*
 * Holds one chart configuration read from an XML element: a map of UI options keyed by option key
 * and a map of layouts keyed by layout id. Each option and layout is stamped with this
 * configuration's id, so it can later find its siblings through the widget manager.
 * setConfiguration builds new maps and swaps them in, and the copy constructor shares the other
 * object's map instances rather than copying them. merge combines two configurations only when
 * their ids are equal, letting the other configuration's entries win on equal keys; in every other
 * case it returns the other configuration unchanged.
 */
package zalmerio.eye.site.ui.charts.view;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ChartConfiguration {

	public static final String HIGHCHARTS_CHART_ID = "highcharts";
	public static final String GENERAL_CHART_ID = "generalcharts";
	
	/**
	 * Used when the XML element has no id attribute, and as the id of a newly built object.
	 */
	public static final String DEFAULT_CHART_ID = HIGHCHARTS_CHART_ID;
	
	public static final String CHART_CONFIGURATION_TAG = "ChartConfiguration";
	public static final String ID_ATT = "id";
	
	public static final String CHART_UI_OPTIONS_TAG = "ChartUIOptions";
	public static final String CHART_LAYOUTS_TAG = "ChartLayouts";
	
	
	protected String id = DEFAULT_CHART_ID;
	
	protected HashMap<String,ChartUIOption> chartOptions = new HashMap<String, ChartUIOption>();
	protected HashMap<String,ChartLayout> chartsLayouts = new HashMap<String, ChartLayout>();
	
	
	public ChartConfiguration() {
	}

	/**
	 * The setters assign references, so this object and the other share both maps afterwards, and
	 * a change to a map through one is seen through the other.
	 */
	public ChartConfiguration(ChartConfiguration other) {
		setId(other.getId());
		setChartOptions(other.getChartOptions());
		setChartsLayouts(other.getChartsLayouts());
	}

	public ChartUIOption getChartUIOption(String id)
	{
		return chartOptions.get(id);
	}
	
	public ChartLayout getChartLayout(String id)
	{
		return chartsLayouts.get(id);
	}
	
	public void setConfiguration(Element elem)
	{
		// The id is set first because the loops below stamp each parsed option with getId().
		setId(XMLUtil.getAttribute(elem, ID_ATT, DEFAULT_CHART_ID));
		
		Element chartOptionsElem = XMLUtil.getElementByTagName(elem, CHART_UI_OPTIONS_TAG);
		// The new entries are collected in a local map and assigned only afterwards, so a missing
		// section replaces any earlier entries with an empty map rather than keeping them.
		HashMap<String, ChartUIOption> chartOptions = new HashMap<String, ChartUIOption>();
		if(chartOptionsElem != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(chartOptionsElem, ChartUIOption.CHART_UI_OPTION_TAG);
			if(list != null)
			{
				for(int i = 0 ;i < list.size();i++)
				{
					Element e = (Element)list.get(i);
					ChartUIOption uiOption  = new ChartUIOption();
					uiOption.setConfiguration(e);
					uiOption.setChartId(this.getId());
					// On a duplicate key the later XML element overwrites the earlier one; a
					// missing key attribute is stored under null.
					chartOptions.put(uiOption.getKey(), uiOption);
				}
			}
		}
		
		this.chartOptions = chartOptions;
		

		Element chartLayoutsElem = XMLUtil.getElementByTagName(elem, CHART_LAYOUTS_TAG);
		HashMap<String, ChartLayout> chartsLayouts = new HashMap<String, ChartLayout>();
		
		if(chartLayoutsElem != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(chartLayoutsElem, ChartLayout.CHART_LAYOUT_TAG);
			if(list != null)
			{
				for(int i = 0 ;i < list.size();i++)
				{
					Element e = (Element)list.get(i);
					ChartLayout chartLayout  = new ChartLayout();
					chartLayout.setConfiguration(e);
					// Reads the field directly; it holds the same value as getId(), which was set
					// at the start of this method.
					chartLayout.setChartId(id);
					chartsLayouts.put(chartLayout.getId(), chartLayout);
				}
			}
		}
		
		this.chartsLayouts = chartsLayouts;
		
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public HashMap<String, ChartUIOption> getChartOptions() {
		return chartOptions;
	}

	public void setChartOptions(HashMap<String, ChartUIOption> chartOptions) {
		this.chartOptions = chartOptions;
	}

	public HashMap<String, ChartLayout> getChartsLayouts() {
		return chartsLayouts;
	}

	public void setChartsLayouts(HashMap<String, ChartLayout> chartsLayouts) {
		this.chartsLayouts = chartsLayouts;
	}
	
	public ChartConfiguration merge(ChartConfiguration other)
	{
		// Both ids must be non-null and equal. For example, merging "highcharts" with
		// "generalcharts", or any configuration with a null id, returns the other configuration as
		// it is and drops this one's entries.
		if(this.getId() != null && other.getId() != null && this.getId().equals(other.getId()))
		{
			// The result shares its maps with this object, so each map is copied before the other
			// configuration's entries are added, and this object's maps stay as they are.
			ChartConfiguration result = new ChartConfiguration(this);

			HashMap<String, ChartUIOption> chartOptions = result.getChartOptions();
			HashMap<String, ChartUIOption> otherChartOptions = other.getChartOptions();
			// When this configuration has no map, the result takes the other configuration's map
			// by reference, without a copy.
			if(chartOptions == null)
			{
				result.setChartOptions(otherChartOptions);
			}
			else
			{
				if(otherChartOptions != null)
				{
					chartOptions = new HashMap<String, ChartUIOption>(chartOptions);
					// putAll lets the other configuration's entry replace this one on an equal
					// key: this {a, b} merged with other {b, c} gives a from this and b and c from
					// the other.
					chartOptions.putAll(otherChartOptions);
					result.setChartOptions(chartOptions);

				}
			}
			
			HashMap<String, ChartLayout> chartsLayouts = result.getChartsLayouts();
			HashMap<String, ChartLayout> otherChartsLayouts = other.getChartsLayouts();
			if(chartsLayouts == null)
			{
				result.setChartsLayouts(otherChartsLayouts);
			}
			else
			{
				if(otherChartsLayouts != null)
				{
					chartsLayouts = new HashMap<String, ChartLayout>(chartsLayouts);
					chartsLayouts.putAll(otherChartsLayouts);
					result.setChartsLayouts(chartsLayouts);

				}
			}
			
			return result;
		}
		else
		{
			return other;
		}
	}
	
}
