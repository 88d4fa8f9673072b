/*
 * Wraps a mutable list of error data; getErrorDatas hands out the list itself, and merge returns a
 * new instance holding this list's entries followed by the other's, leaving both inputs unchanged.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.util.ArrayList;
import java.util.List;

public class AnalyzerErrorDatas {

	
	protected List errorDatas = new ArrayList();
	
	
	public List getErrorDatas() {
		return errorDatas;
	}
	
	
	public int getNumberOfErrorDatas() {
		return errorDatas.size();
	}
	
	public void setErrorDatas(List errorDatas) {
		this.errorDatas = errorDatas;
	}
	
	public void addErrorData(AnalyzerErrorData errorData) {
		errorDatas.add(errorData);
	}
	
	public void addAllErrorDatas(List otherErrorDatas) {
		errorDatas.addAll(otherErrorDatas);
	}
	
	public AnalyzerErrorDatas merge(AnalyzerErrorDatas other) {
		AnalyzerErrorDatas analyzerErrorDatas = new AnalyzerErrorDatas();
		analyzerErrorDatas.addAllErrorDatas(errorDatas);
		analyzerErrorDatas.addAllErrorDatas(other.getErrorDatas());
		
		return analyzerErrorDatas;
	}
	
}
