/*
 * Anomaly result for a single context, carrying total, delta, percent and an over flag.
 * getConfiguration writes the numbers and the flag as attributes and the context as a CDATA child.
 * setConfiguration delegates to the parent and then takes the element's text as the context.
 * readFromString parses one text line into results keyed by the time frame keys of the statistics
 * logic that matches the line's type.
 */
package zalmerio.eye.reports.anomaly.result;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsConfiguration;
import zalmerio.eye.util.XMLUtil;

public class AnomalyContextResult extends AnomalyTimeUnitResult{
	
	
	
	public static final String ANOMALY_CONTEXT_RESULT_TAG="AnomalyContextResult";
	
	public static final String ANOMALY_CONTEXT_RESULT_CLASS_KEY= "3";
	
	
	
	
	public AnomalyContextResult(){
		super();	
	}
	
	public AnomalyContextResult(String context,double total,double delta,double percent,boolean over){
		super();
		this.context=context;
		this.total=total;
		this.delta=delta;
		this.percent=percent;
		this.over=over;
	}
	
	

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setContext(XMLUtil.getElementData(elem, true));
	}
	
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem=doc.createElement(getTagName());
		if(resultKey!=null) elem.setAttribute("resultKey", resultKey);
		elem.setAttribute("total", String.valueOf(getTotal()));
		elem.setAttribute("delta", String.valueOf(getDelta()));
		elem.setAttribute("percent", String.valueOf(getPercent()));
		elem.setAttribute("over", String.valueOf(isOver()));
		// No CDATA child is written for a null context, so reading it back relies on
		// XMLUtil.getElementData for an element without text.
		if(context!=null) elem.appendChild(doc.createCDATASection(context));
		return elem;
	}
	
	@Override
	public String getTagName() {
		return ANOMALY_CONTEXT_RESULT_TAG;
	}
	
	
	/**
	 * Parses a line of the form "context timeFrameType total:delta:percent ..." into
	 * results keyed by time frame key.
	 */
	public static HashMap readFromString(int timeFrameType,String line){
		if(line==null) return null;
		// Example: with keys k1 and k2, the line "ctx 2 10:1:5 12:NA:0" read for type 2 yields a
		// map holding only k1, with total 10, delta 1 and percent 5.
		String[] values=line.split(" ");
		if(values.length<3) return null;
		String context=values[0];
		String tft=values[1];
		// The second token must equal the requested type as text, so type 2 needs the token "2".
		if(tft==null || !tft.equals(String.valueOf(timeFrameType)) ) return null;
		StatisticsComputationLogic logic=StatisticsConfiguration.getInstance().getStatisticsComputationLogic(tft);
		if(logic==null) return null;
		String[] timeFrameKeys=logic.getAllTimeFrameKeys();
		// There must be exactly one token per time frame key, so three keys require five tokens in
		// total or the method returns null.
		if(timeFrameKeys.length!=values.length-2) return null;
		HashMap map=new HashMap();
		for(int i=2;i<values.length;i++){
			AnomalyContextResult r=new AnomalyContextResult();
			String[] fields=values[i].split(":");
			// A token without exactly three colon-separated fields is skipped, which leaves its
			// key out of the map.
			if(fields.length!=3) continue;
			r.setContext(context);
			String key=timeFrameKeys[i-2];
			r.setResultKey(key);
			
			String totalText=fields[0];
			String deltaText=fields[1];
			String percentText=fields[2];
			// NA in delta or percent skips the key. NA or other non-numeric text in total makes
			// parseDouble throw NumberFormatException.
			if(deltaText.equals("NA") || percentText.equals("NA")) continue;
			r.setTotal(Double.parseDouble(totalText));
			r.setDelta(Double.parseDouble(deltaText));
			r.setPercent(Double.parseDouble(percentText));
			map.put(key, r);
		}
		return map;
	}

	
	@Override
	public String getClassKey() {
		return ANOMALY_CONTEXT_RESULT_CLASS_KEY;
	}
	
	
}
