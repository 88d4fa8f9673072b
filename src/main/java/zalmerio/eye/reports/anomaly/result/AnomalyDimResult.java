/*
 * Dimension-level anomaly result that writes its fully qualified class name into the element's
 * classKey attribute.
 */
package zalmerio.eye.reports.anomaly.result;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AnomalyDimResult extends AnomalyResult{
	protected static Logger log=Logger.getLogger(AnomalyDimResult.class);
	
	
	public AnomalyDimResult(){
		
	}
	
	@Override
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey",AnomalyDimResult.class.getName());
		
	}
	
	
	
	public void writeToFile(File file){
		
	}
	
	public void loadFromFile(File file){
		
	}

}
