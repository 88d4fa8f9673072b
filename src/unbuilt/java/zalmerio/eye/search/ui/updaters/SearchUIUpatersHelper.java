/*
 * Static factories that each create a UI data updater, give it a fixed data model key, and wrap it
 * in a new SearchModelDataUpdater. The chart and all-events updaters also mark the wrapper as a
 * final update; the summary updater does not.
 */
package zalmerio.eye.search.ui.updaters;

import java.util.Arrays;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.cep.CEPEventMetaUpdater;
import zalmerio.eye.search.ui.cep.CEPEventUIDataUpdater;
import zalmerio.eye.search.ui.cep.CEPFullUIDataUpdater;
import zalmerio.eye.search.ui.cep.CEPModelChartUpdater;
import zalmerio.eye.search.ui.cep.CEPModelSummaryUpdater;
import zalmerio.eye.search.ui.model.SearchModelDataUpdater;

public class SearchUIUpatersHelper {
	
	public static SearchModelDataUpdater createTrixSummeryUpdater(SearchModel model) {
		CEPModelSummaryUpdater dataUpdater = new CEPModelSummaryUpdater();
		dataUpdater.setDataModelKey("trix-summary");
		
		return createSearchUpdater(dataUpdater);
	
	}
	
	public static SearchModelDataUpdater createSearchUpdater(UIDataUpdater dataUpdater) {
		SearchModelDataUpdater searchUpdater = new SearchModelDataUpdater();
		searchUpdater.setDataUpdater(dataUpdater);
		return searchUpdater;
	
	}
	
	
	public static SearchModelDataUpdater createTrixChartUpdater(SearchModel searchModel) {
		CEPModelChartUpdater dataUpdater = new CEPModelChartUpdater();
		dataUpdater.setDataModelKey("trix-chart");
		
		SearchModelDataUpdater searchUpdater = createSearchUpdater(dataUpdater);
		searchUpdater.setFinalUpdate(true);
		return searchUpdater;
	}

	public static SearchModelDataUpdater createAllEventsUpdater(SearchModel searchModel) {
		CEPFullUIDataUpdater cepFullUIDataUpdater = new CEPFullUIDataUpdater();
		// Arrays.asList gives a fixed-size list holding the single meta updater, so the full
		// updater receives exactly one child updater.
		List<CEPEventUIDataUpdater> cepUpdaters = Arrays.asList(createCepEventMetaUpdater());
		cepFullUIDataUpdater.setCepUpdaters(cepUpdaters);
		
		cepFullUIDataUpdater.setDataModelKey("trix-all-events");
		
		SearchModelDataUpdater searchUpdater = createSearchUpdater(cepFullUIDataUpdater);
		searchUpdater.setFinalUpdate(true);
		return searchUpdater;		
	}
	
	private static CEPEventMetaUpdater createCepEventMetaUpdater() {
		// Meta keys are read from configuration, with the second argument as the fallback when the
		// property is absent.
		String[] metaKeys = Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsStringArray("complexQuery.computation.search.complex.trix.metaKeys", "groups,type");
		// Arrays.asList wraps the key array as a fixed-size list for the meta updater.
		return new CEPEventMetaUpdater(Arrays.asList(metaKeys));
	}
}
