/*
 * Extends an aggregated report group runtime so that its source is labelled "Log", its child
 * reports are found on disk, and it carries a list of environment analysis properties through its
 * XML configuration. Reading configuration runs the superclass first and then turns the first
 * EnvironmentAnalysisProperties child into property objects. Writing configuration appends one
 * container element after the superclass output. Every addition to the list, or replacement of it,
 * re-sorts it by sequence id with the shared comparator, so the list stays in that order between
 * calls.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportGroupRuntime;
import zalmerio.eye.util.XMLUtil;

public class EnvironmentAnalysisAggReportRuntime extends AggReportGroupRuntime {

	public static final String ENVIRONMENT_ANALYSIS_PROPERTIES_TAG = "EnvironmentAnalysisProperties";

	/**
	 * Holds EnvironmentAnalysisProperty objects in sequence-id order; the raw List means every
	 * read needs a cast.
	 */
	protected List environmentAnalysisProperties = new ArrayList();
	protected EnvironmentAnalysisPropertyComparator environmentAnalysisPropertiesComparator = new EnvironmentAnalysisPropertyComparator();
	
	public EnvironmentAnalysisAggReportRuntime()
	{
		setSourceDisplayName("Log");
	}
	
	/**
	 * Repeats the "Log" label on aggRuntime, but only when the superclass initialisation actually
	 * created one.
	 */
	protected synchronized void initAggReportRuntime() {
		super.initAggReportRuntime();
		if((aggRuntime != null)) {
			aggRuntime.setSourceDisplayName("Log");
		}
	}

	
	/**
	 * Resolves "reports/<reportId>" under the absolute base file, for example base /data/x and id
	 * 7 give /data/x/reports/7, and asks the manager for a report only when that directory exists;
	 * otherwise it returns null.
	 */
	public Report getChildReport(ReportsManager mgr,ReportRuntimeUnit unit)
	{
		Report rep = null;
		File baseDir = getBaseFile();
		if((baseDir != null))
		{
			File reportDir = new File(baseDir.getAbsoluteFile(),"reports/" + unit.getReportId());
			if((reportDir.exists()))
			{
				rep = mgr.getReportByDirectory(reportDir,false);
				return rep;
			}
		}
		return null;
	}

	
	/**
	 * Superclass settings are applied before the properties are parsed.
	 */
	public void setBasicConfiguration(Element elem)
	{
		super.setBasicConfiguration(elem);
		setEnvironmentAnalysisPropertiesConfiguration(elem);
	}

	protected void setEnvironmentAnalysisPropertiesConfiguration(Element elem)
	{
		// Only the first container element is read. Properties are added to the existing list
		// without clearing it first, so loading the same element twice doubles them.
		List l = XMLUtil.getChildsElementsByTagName(elem,ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
		if((l != null) && (l.size() > 0))
		{
			Element environmentAnalysisPropertiesElem = (Element)l.get(0);
			List list = XMLUtil.getChildsElementsByTagName(environmentAnalysisPropertiesElem,EnvironmentAnalysisProperty.ENVIRONMENT_ANALYSIS_PROPERTY_TAG);
			if((list != null) && (list.size() > 0))
			{
				Element environmentAnalysisPropertyElem = null;
				EnvironmentAnalysisProperty environmentAnalysisProperty = null;
				for(int i=0;i<list.size();i++)
				{
					environmentAnalysisPropertyElem = (Element)list.get(i);
					environmentAnalysisProperty = new EnvironmentAnalysisProperty();
					environmentAnalysisProperty.setConfiguration(environmentAnalysisPropertyElem);
					addEnvironmentAnalysisProperty(environmentAnalysisProperty);
				}
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		getEnvironmentAnalysisPropertiesConfiguration(doc,elem);
		return elem;
	}
	
	public void getEnvironmentAnalysisPropertiesConfiguration(Document doc,Element elem)
	{
		// Only a null list is skipped. An empty list still writes an empty container element, and
		// properties whose element is null are left out.
		if(this.environmentAnalysisProperties != null)
		{
			Element environmentAnalysisPropertiesElem = doc.createElement(ENVIRONMENT_ANALYSIS_PROPERTIES_TAG);
			EnvironmentAnalysisProperty environmentAnalysisProperty = null;
			Element environmentAnalysisPropertyElem = null;
			for(int i=0;i<this.environmentAnalysisProperties.size();i++)
			{
				environmentAnalysisProperty = (EnvironmentAnalysisProperty)this.environmentAnalysisProperties.get(i);
				environmentAnalysisPropertyElem = environmentAnalysisProperty.getConfiguration(doc);
				if((environmentAnalysisPropertyElem != null)) {
					environmentAnalysisPropertiesElem.appendChild(environmentAnalysisPropertyElem);
				}
			}
			elem.appendChild(environmentAnalysisPropertiesElem);
		}
	}

	/**
	 * Re-sorts the whole list after each add. Collections.sort is stable, so properties with equal
	 * sequence ids keep their insertion order.
	 */
	public void addEnvironmentAnalysisProperty(EnvironmentAnalysisProperty environmentAnalysisProperty)
	{
		this.environmentAnalysisProperties.add(environmentAnalysisProperty);
		Collections.sort(this.environmentAnalysisProperties,this.environmentAnalysisPropertiesComparator);
	}

	public void setEnvironmentAnalysisProperties(List environmentAnalysisProperties)
	{
		// Keeps the caller's list object and sorts it in place, so the caller sees the new order;
		// it must not be null, since it is sorted at once.
		this.environmentAnalysisProperties = environmentAnalysisProperties;
		Collections.sort(this.environmentAnalysisProperties,this.environmentAnalysisPropertiesComparator);
	}

	/**
	 * Returns the live list, so changes made through it are not re-sorted.
	 */
	public List getEnvironmentAnalysisProperties() {
		return this.environmentAnalysisProperties;
	}


}
