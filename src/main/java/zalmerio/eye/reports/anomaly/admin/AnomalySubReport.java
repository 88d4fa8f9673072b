/*
 * Holds an anomaly sub report's setup: an ordered list of statistics computation logics, an
 * ordered list of anomaly computation logics and one results logic, which AnomalyReportTask reads
 * through the getters. The setup round-trips through XML: getConfiguration appends each logic's
 * element in that order, and setConfiguration rebuilds the lists from the child elements.
 */
package zalmerio.eye.reports.anomaly.admin;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReport;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnomalySubReport extends SubReport {
	/**
	 * Raw lists; the array getters cast every entry, so only the matching logic type may be added
	 * to each.
	 */
	List  statisticsComputationLogics = new LinkedList();
	List  anomalyLogics = new LinkedList();	
	AnomalyResultsLogic resultsLogic;


	public void addComputationLogic(StatisticsComputationLogic compLogic){
		statisticsComputationLogics.add(compLogic);
	}
	public void clearCompuationLogics(){
		statisticsComputationLogics.clear();
	}
	/**
	 * toArray fills a new array on each call, so callers can't change the list through the
	 * returned array.
	 */
	public StatisticsComputationLogic[] getCompLogicsArr(){
		return (StatisticsComputationLogic[])statisticsComputationLogics.toArray(new StatisticsComputationLogic[statisticsComputationLogics.size()]);
	}

	public void addAnomalyLogic(AnomalyComputationLogic anomalyLogic){
		anomalyLogics.add(anomalyLogic);
	}
	public void clearAnomalyLogics(){
		anomalyLogics.clear();
	}
	public AnomalyComputationLogic[] getAnomalyLogicsArr(){
		return (AnomalyComputationLogic[])anomalyLogics.toArray(new AnomalyComputationLogic[anomalyLogics.size()]);
	}

		
	/**
	 * Logics that return a null element are left out, and the results logic is appended last, only
	 * when one is set.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		StatisticsComputationLogic[] scl = getCompLogicsArr();
		for(int i=0; i<scl.length; i++){
			Element e = scl[i].getConfiguration(doc);
			if(e!=null){
				elem.appendChild(e);
			}
		}
		AnomalyComputationLogic[] al = getAnomalyLogicsArr();
		for(int i=0; i<al.length; i++){
			Element e = al[i].getConfiguration(doc);
			if(e!=null){
				elem.appendChild(e);
			}
		}
		if(resultsLogic!=null){
			Element e = resultsLogic.getConfiguration(doc);
			if(e!=null){
				elem.appendChild(e);
			}
		}
		return elem;
	}

	/**
	 * Both lists are cleared first so repeated calls don't pile up logics, and elements for which
	 * Configurator.createInstance returns null are skipped. resultsLogic is replaced only when an
	 * AnomalyResultsLogic element exists; it then becomes null if no instance is created. Without
	 * that element the earlier one stays.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		clearCompuationLogics();
		clearAnomalyLogics();
		List list = XMLUtil.getChildsElementsByTagName(elem,"StatisticsComputationLogic");
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			StatisticsComputationLogic compLogic = (StatisticsComputationLogic) Configurator.createInstance(e);
			if(compLogic!=null){
				compLogic.setConfiguration(e);
				addComputationLogic(compLogic);
			}
		}
		list = XMLUtil.getChildsElementsByTagName(elem,"AnomaliesComputationLogic");
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			AnomalyComputationLogic anomalyLogic = (AnomalyComputationLogic) Configurator.createInstance(e);
			if(anomalyLogic!=null){
				anomalyLogic.setConfiguration(e);
				addAnomalyLogic(anomalyLogic);
			}
		}
		Element resultsLogicElem = XMLUtil.getElementByTagName(elem,"AnomalyResultsLogic");
		if(resultsLogicElem!=null){
			resultsLogic = (AnomalyResultsLogic)  Configurator.createInstance(resultsLogicElem);
			if(resultsLogic!=null){
				resultsLogic.setConfiguration(resultsLogicElem);
			}
		}
	}
	public AnomalyResultsLogic getResultsLogic() {
		return resultsLogic;
	}
	public void setResultsLogic(AnomalyResultsLogic resultsLogic) {
		this.resultsLogic = resultsLogic;
	}

}
