/*
 * Converts an AggregationConf to and from an AggregationConf XML element. When reading, the
 * element's builderClass attribute names the builder subclass, which is created reflectively and
 * then fills its conf from the element. Writing works the other way: the builder is chosen from
 * the conf's builderClass and emits the level flags, the time rule and one DataFilter element per
 * id. Subclasses can override createAggreagationConf, getIndexing, getFilterManager and
 * getDataFilterId; the base versions of the indexing and filter manager hooks return null.
 */
package zalmerio.eye.data.aggregate.admin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

public class AggregationConfBuilder
{
	protected transient Logger log;
	
	public static final String AGGREGATION_CONF = "AggregationConf", BUILDER_CLASS = "builderClass", IS_TOTAL="isTotal", IS_DAYS="isDays", IS_HOURS="isHours", IS_MINUTES="isMinutes";
	public static final String DATA_FILTER = "DataFilter", ID_ATT = "id", NAME_ATT = "name";
	public static final String TIME_RULE = "TimeRule", DATE_FORMAT="dateFormat", START_FORMAT = "startDate", END_FORMAT="endDate";
	
	
	/**
	 * The conf this builder reads into and writes from; it is shared with callers through getConf
	 * and setConf, not copied.
	 */
	protected AggregationConf conf;
	
	public AggregationConfBuilder() {
		log = Logger.getLogger(getClass());
		// Records the runtime class so a conf made by a subclass is written, and later read back,
		// by that same subclass.
		conf = createAggreagationConf();
		conf.setBuilderClass(getClass().getName());
	}
	
	/**
	 * Uses the given conf as it is and leaves its builderClass unchanged.
	 */
	public AggregationConfBuilder(AggregationConf conf) {
		log = Logger.getLogger(getClass());
		this.conf = conf;
	}
	
	protected AggregationConf createAggreagationConf()
	{
		return new AggregationConf();
	}

	public AggregationConf getConf() {
		return conf;
	}

	public void setConf(AggregationConf conf) {
		this.conf = conf;
	}
	
	public void setConfiguration(Element e)
	{
		// Each level flag defaults to true when its attribute is missing.
		conf.setTotal(XMLUtil.getAttribute(e, IS_TOTAL, true));
		conf.setDayDis(XMLUtil.getAttribute(e, IS_DAYS, true));
		conf.setHourDis(XMLUtil.getAttribute(e, IS_HOURS, true));
		conf.setMinDis(XMLUtil.getAttribute(e, IS_MINUTES, true));
		
		
		Element elem = XMLUtil.getFirstElementByTagName(e, TIME_RULE);
		if(elem != null) 
		{
			// A TimeRule with startDate or endDate becomes a date filter; otherwise its nested
			// FilterCollection child is parsed. With neither, the conf's existing time rule is
			// kept.
			if(elem.hasAttribute(START_FORMAT) || elem.hasAttribute(END_FORMAT))
			{
				setTimeFormatRule(elem);
			}
			else
			{
				elem = XMLUtil.getFirstElementByTagName(elem, "FilterCollection");
				if(elem != null) setTimeRule(elem);
			}
		}
		

		List list = XMLUtil.getChildsElementsByTagName(e, DATA_FILTER);
		String[] ids = new String[list.size()];
		for(int i=0; i<list.size(); i++)
		{
			elem = (Element)list.get(i);
			ids[i] = getDataFilterId(elem);
		}
		
		// With no DataFilter children, the conf keeps its previous data filters instead of getting
		// an empty array.
		if(ids.length > 0)
		{
			conf.setDataFilters(ids);
		}
	}
	
	protected String getDataFilterId(Element e)
	{
		return XMLUtil.getAttribute(e, ID_ATT, "");
	}
	
	protected void setTimeRule(Element elem){
		FilterCollection timeRule = new FilterCollection();
		timeRule.setConfiguration(elem, getIndexing(), getFilterManager());
		conf.setTimeRule(timeRule);
	}
	
	protected void setTimeFormatRule(Element elem)
	{
		try{
			// A parse failure on either date is logged and leaves the conf's time rule unchanged.
			SimpleDateFormat format = new SimpleDateFormat(XMLUtil.getAttribute(elem, DATE_FORMAT, "dd/MM/yy HH:mm:ss"));
			
			String startTime = XMLUtil.getAttribute(elem, START_FORMAT, "");
			String endTime = XMLUtil.getAttribute(elem, END_FORMAT, "");
			
			Date d = null, d1 = null;
			if(startTime.length() > 0)
				d = format.parse(startTime);
			if(endTime.length() > 0)
				d1 = format.parse(endTime);
			
			FilterCollection timeRule = new FilterCollection();
			//update min and max date 
			if(d != null || d1 != null)
			{
				DateFilter df = new DateFilter();
				df.setMinDate(d);
				df.setMaxDate(d1);
				df.setIndexing(getIndexing());
				if(df != null) timeRule.addFilter(df);
			}
			conf.setTimeRule(timeRule);
		}catch(ParseException e)
		{
			log.error("Failed to set time format rule", e);
		}
	}
	
	/**
	 * Passed to the time rule's FilterCollection and DateFilter; subclasses that need indexing
	 * override this hook.
	 */
	protected Indexing getIndexing()
	{
		return null;
	}
	
	protected FilterManager getFilterManager()
	{
		return null;
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(AGGREGATION_CONF);
		elem.setAttribute(BUILDER_CLASS, getClass().getName());
		
		if(conf != null)
		{
			elem.setAttribute(IS_TOTAL, String.valueOf(conf.isTotal()));
			elem.setAttribute(IS_DAYS, String.valueOf(conf.isDayDis()));
			elem.setAttribute(IS_HOURS, String.valueOf(conf.isHourDis()));
			elem.setAttribute(IS_MINUTES, String.valueOf(conf.isMinDis()));
			
			// The time rule is written as its FilterCollection configuration even if it was read
			// from startDate and endDate attributes.
			updateTimeRuleConfiguration(doc, elem);
			
			updateDataFilters(doc, elem);
		}
		
		return elem;
	}

	
	protected void updateTimeRuleConfiguration(Document doc, Element rootElem){
		if(conf.getTimeRule() != null)
		{
			Element elem = doc.createElement(TIME_RULE);
			Element e = conf.getTimeRule().getConfiguration(doc);
			if(e != null) elem.appendChild(e);
			
			rootElem.appendChild(elem);
		}
	}
	
	protected void updateDataFilters(Document doc, Element rootElem)
	{
		String[] dataFilters = conf.getDataFilters();
		if(dataFilters != null && dataFilters.length > 0)
		{
			for(int i=0; i<dataFilters.length; i++)
			{
				Element elem = doc.createElement(DATA_FILTER);
				elem.setAttribute(ID_ATT, dataFilters[i]);
				rootElem.appendChild(elem);
			}
		}
	}
	
	/**
	 * Returns null when the element is null or has no builderClass, or when ClassResourceManager
	 * gives no object. The new builder starts with its own fresh conf, which setConfiguration then
	 * fills.
	 */
	public static AggregationConfBuilder createAggregationConfBuilder(Element elem)
	{
		if(elem == null) return null;
		
		String builderClass = XMLUtil.getAttribute(elem, BUILDER_CLASS, null);
		AggregationConfBuilder builder = builderClass == null ? null : (AggregationConfBuilder)ClassResourceManager.createObject(builderClass);
		
		if(builder != null) //initialize builder configuration
		{
			builder.setConfiguration(elem);
		}
		
		return builder;
	}
	
	public static AggregationConf createAggregationConf(Element elem)
	{
		AggregationConfBuilder builder = createAggregationConfBuilder(elem);
		return builder == null ? null : builder.getConf();
	}
	
	/**
	 * Goes through the conf's builderClass so that a subclass can write its extra settings;
	 * returns null when no builder can be made.
	 */
	public static Element createAggregationConfElement(AggregationConf conf, Document doc)
	{
		if(conf == null) return null;
		
		AggregationConfBuilder builder = createAggregationConfBuilder(conf);
		
		return builder == null ? null : builder.getConfiguration(doc);
	}
	
	/**
	 * The conf must not be null. The builder's own fresh conf is replaced by the given one, so the
	 * XML reflects that instance.
	 */
	public static AggregationConfBuilder createAggregationConfBuilder(AggregationConf conf)
	{
		AggregationConfBuilder builder = conf.getBuilderClass() == null ? null : (AggregationConfBuilder)ClassResourceManager.createObject(conf.getBuilderClass());
		if(builder != null) builder.setConf(conf);
		
		return builder;
	}
	
	
}
