/*
 * Builds the view URL for an error data object by joining its analyzer key, a slash, and a JSP
 * name looked up by the object's concrete class name.
 */
package zalmerio.eye.analytics.analyzer;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.PathAnalyzerErrorData;

public class AnalyzerViewHelper {

	public static HashMap urlKeys = null;
	
	static {
		urlKeys = new HashMap();
		urlKeys.put(PathAnalyzerErrorData.class.getName(),  "pathAnalyzerErrorData.jsp");
		
	}
	
	
	public static String getAnalyzerErrorDataUrl(AnalyzerErrorData analyzerErrorData) {
		
		String url = null;
		
		if (analyzerErrorData != null) {
		
			StringBuffer sb = new StringBuffer();
			sb.append(analyzerErrorData.getAnalyzerKey());
			sb.append("/");
			
			// Only PathAnalyzerErrorData has an entry, so for any other class the lookup is null
			// and the buffer appends the text null.
			sb.append((String)urlKeys.get(analyzerErrorData.getClass().getName()));
			url = sb.toString();
		}
		
		return url;
		
	}
	
}
