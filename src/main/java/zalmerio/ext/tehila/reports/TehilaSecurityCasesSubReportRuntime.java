/*
 * Holds the cases sub-report results: an overall CaseResult and an array of hourly CaseResults for
 * each case, both keyed by the case id, plus the case list in sorted order. getConfiguration
 * writes every sorted case first, then one CaseResults element per case carrying its id, its
 * overall result and an HourlyResult group. setConfiguration reads the same layout back,
 * rebuilding the case list from Case elements and the maps from CaseResults elements. Lookups go
 * through the case id, so two cases with the same id share one entry.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * the Runtime class of the TehilaSecurityCasesSubReport.
 */

public class TehilaSecurityCasesSubReportRuntime extends SubReportRuntime
{
	public static final String HOURLY_RESULT = "HourlyResult";

	public static final String CASE_RESULTS = "CaseResults";
	
	/**
	 * Maps a case id to its overall CaseResult. A later put for the same id replaces the earlier
	 * one.
	 */
	protected HashMap caseToResult = new HashMap();
	
	/**
	 * Maps a case id to its hourly CaseResult array, in the order of the hour frames.
	 */
	protected HashMap caseToResultHourly ;
	
	/**
	 * Case order as produced by the generator's sort, and the order in which cases are written
	 * out.
	 */
	protected List sortedCase = new ArrayList();

	public TehilaSecurityCasesSubReportRuntime()
	{
		super();
		caseToResultHourly = new HashMap();
	}

	public void putCaseResult(TehilaCase _case,CaseResult result)
	{		
		caseToResult.put(_case.getId(),result);
	}
	
	public void putCaseResultHourly(TehilaCase _case,CaseResult results[])
	{	
		caseToResultHourly.put(_case.getId(),results);
	}
	
	public CaseResult getCaseResult(TehilaCase _case)
	{
		return (CaseResult)caseToResult.get(_case.getId());
	}
	public CaseResult[] getCaseResultHourly(TehilaCase _case)
	{
		return (CaseResult[])caseToResultHourly.get(_case.getId());
	}
	public void setSortedCase(List listCases)
	{
		// A null list is ignored, so this setter never makes the field null.
		if(listCases==null)
			return;
		
		sortedCase = listCases;
	}
	
	public List getSortedCase()
	{
		return sortedCase;
	}

	public TehilaCase[] getTehilaSortedCases()
	{
		return (TehilaCase[])sortedCase.toArray(new TehilaCase[sortedCase.size()]);
	}
	
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if(sortedCase !=null)
		{
			// The cases are written ahead of the results, and their order here becomes the sorted
			// order on reload.
			for(int i=0;i<sortedCase.size();i++)
			{
				TehilaCase tcase = (TehilaCase)sortedCase.get(i);
				elem.appendChild(tcase.getConfiguration(doc));
			}
			
			for(int i=0;i<sortedCase.size();i++)
			{
				TehilaCase result = (TehilaCase)sortedCase.get(i);
				Element e = getCaseConfiguration(doc,result);
				if(e!=null)
				{
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}
	
	public Element getCaseConfiguration(Document doc, TehilaCase tcase)
	{
		// A CaseResults element is created even for a case with no results, holding only the id
		// attribute.
		Element elem =doc.createElement(CASE_RESULTS);
		elem.setAttribute("id",tcase.getId());
		
		//set the total result
		CaseResult result = getCaseResult(tcase);
		if(result!=null)
		{
			Element e = result.getConfiguration(doc);
			if(e!=null)
				elem.appendChild(e);
		}
		//set the hourly result
		CaseResult results[] = getCaseResultHourly(tcase);
		// An empty hourly array writes no HourlyResult group, so on reload that case has no hourly
		// entry.
		if((results!=null) && (results.length>0))
		{
			Element hourlyElem = doc.createElement(HOURLY_RESULT);
			for(int i=0;i<results.length;i++)
			{
				Element e = results[i].getConfiguration(doc);
				if(e!=null)
				{
					hourlyElem.appendChild(e);
				}
			}
			elem.appendChild(hourlyElem);
		}
		return elem;
	}
	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		List list  = XMLUtil.getChildsElementsByTagName(elem,"Case");
		TehilaCase cases[] = new TehilaCase[list.size()];
		for(int i=0;i<list.size();i++)
		{
			Element element = (Element)list.get(i);
			cases[i] = new TehilaCase();
			cases[i].setConfiguration(element);
		
		}
		// Replaces the current list with the fixed-size list from Arrays.asList.
		setSortedCase(Arrays.asList(cases));
		
		list  = XMLUtil.getChildsElementsByTagName(elem,CASE_RESULTS);
		for(int i=0;i<list.size();i++)
		{
			Element element = (Element)list.get(i);
			setCaseConfiguration(element);
		}
	}
	public void setCaseConfiguration(Element elem)
	{
		String id = XMLUtil.getAttribute(elem,"id",null);
		// Elements without an id are skipped, since both maps are keyed by it.
		if(id==null)
			return;

 		// The first CaseResult element found is taken as the overall result; the hourly ones are
 		// read from inside HourlyResult below.
 		Element caseElem = XMLUtil.getFirstElementByTagName(elem,"CaseResult");
		if(caseElem!=null)
		{
			CaseResult result = new CaseResult();
			result.setConfiguration(caseElem);
			caseToResult.put(id,result);
		}
		
		Element hourlyElem = XMLUtil.getFirstElementByTagName(elem,HOURLY_RESULT);
		if(hourlyElem != null)
		{
			List list  = XMLUtil.getChildsElementsByTagName(hourlyElem,"CaseResult");
			CaseResult []results = new CaseResult[list.size()];
			for(int i=0;i<list.size();i++)
			{
				Element element = (Element)list.get(i);
				results[i]=new CaseResult();
				results[i].setConfiguration(element);
			}
		
			caseToResultHourly.put(id,results);
		}	
	}
}
