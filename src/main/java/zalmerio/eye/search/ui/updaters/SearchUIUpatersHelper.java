/*
 * Static factories that put data updaters inside SearchModelDataUpdater wrappers, with
 * createSearchUpdater as the shared wrapping step. The trix summary factory wraps a summary
 * updater keyed for trix. The all-events factory builds a full updater holding a meta, a model
 * summary and a chart updater, then marks its wrapper as a final update. Meta keys come from
 * configuration, with a default when the property is absent.
 */
package zalmerio.eye.search.ui.updaters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.cep.CEPEventMetaUpdater;
import zalmerio.eye.search.ui.cep.CEPEventModelChartUpdater;
import zalmerio.eye.search.ui.cep.CEPEventModelSummaryUpdater;
import zalmerio.eye.search.ui.cep.CEPEventUIDataUpdater;
import zalmerio.eye.search.ui.cep.CEPFullUIDataUpdater;
import zalmerio.eye.search.ui.cep.CEPModelSummaryUpdater;
import zalmerio.eye.search.ui.model.SearchModelDataUpdater;

public class SearchUIUpatersHelper {

  /**
   * The model argument is not read; the result depends only on a summary updater keyed with
   * TRIX_SUMMARY_MODEL_KEY.
   */
  public static SearchModelDataUpdater createTrixSummeryUpdater(SearchModel model) {
    CEPModelSummaryUpdater dataUpdater = new CEPModelSummaryUpdater();
    dataUpdater.setDataModelKey(CEPModelSummaryUpdater.TRIX_SUMMARY_MODEL_KEY);
    return createSearchUpdater(dataUpdater);
  }

  /**
   * Each call builds a new wrapper around the given updater and leaves its final-update flag
   * untouched.
   */
  public static SearchModelDataUpdater createSearchUpdater(UIDataUpdater dataUpdater) {
    SearchModelDataUpdater searchUpdater = new SearchModelDataUpdater();
    searchUpdater.setDataUpdater(dataUpdater);
    return searchUpdater;
  }

  /**
   * searchModel is not read here either; every call builds a fresh set of updaters.
   */
  public static SearchModelDataUpdater createAllTrixEventsUpdater(SearchModel searchModel) {
    CEPFullUIDataUpdater cepFullUIDataUpdater = new CEPFullUIDataUpdater();
    // The list holds the updaters in the order they are added: meta, then model summary, then
    // chart.
    List<CEPEventUIDataUpdater> cepUpdaters = new ArrayList<CEPEventUIDataUpdater>();

    CEPEventMetaUpdater cepEventMetaUpdater = createCepEventMetaUpdater();
    // The meta updater's model key is set from getCepCollapsedViewKey applied to the trix
    // multi-select filters name.
    cepEventMetaUpdater.setModelKey(SearchConstants.ContextPrefixes.getCepCollapsedViewKey("trix-multi-select-filters"));
    cepUpdaters.add(cepEventMetaUpdater);

    cepUpdaters.add(new CEPEventModelSummaryUpdater());
    cepUpdaters.add(new CEPEventModelChartUpdater());
    cepFullUIDataUpdater.setCepUpdaters(cepUpdaters);
    cepFullUIDataUpdater.setDataModelKey(CEPFullUIDataUpdater.TRIX_ALL_EVENTS_MODEL_KEY);
    SearchModelDataUpdater searchUpdater = createSearchUpdater(cepFullUIDataUpdater);
    // Only this factory sets the final-update flag; the trix summary wrapper keeps the wrapper's
    // default.
    searchUpdater.setFinalUpdate(true);
    return searchUpdater;
  }

  public static CEPEventMetaUpdater createCepEventMetaUpdater() {
    // Reads the property as a string array, defaulting to groups and type; Arrays.asList then
    // gives a fixed-size list view of that array.
    String[] metaKeys = Configuration.getInstance().getPropertiesManager()
        .getPropertyAsStringArray("complexQuery.computation.search.complex.trix.metaKeys", "groups,type");
    return new CEPEventMetaUpdater(Arrays.asList(metaKeys));
  }

}
