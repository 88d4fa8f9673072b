package zalmerio.eye.analytics.analyzer;

import zalmerio.eye.analytics.analyzer.impl.ZalmeRioAbstractAnalyzer;
import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.util.Configurator;

public class AnalyzerFactory {
	
	/**
	 * Returns null for a missing configuration or empty class key; otherwise the created instance
	 * must be an ZalmeRioAbstractAnalyzer or the cast fails.
	 */
	public static AbstractAnalyzer createAnalyzer( AnalyzerConfiguration configuration){
		if ( configuration == null || configuration.getAnalyzerClassKey() == null ||
				configuration.getAnalyzerClassKey().length() == 0) { 
			return null; 
			}
		String classKey = configuration.getAnalyzerClassKey(); 
		ZalmeRioAbstractAnalyzer analyzer = (ZalmeRioAbstractAnalyzer) Configurator.createInstance( classKey);
		analyzer.setKey( configuration.getAnalyzerKey());
		analyzer.setProperties( configuration.getAnalyzerProperties());
		return analyzer;
		}

}
