/*
 * Re-runs the complex-event updaters for a search model and waits for them to finish. It takes the
 * complex event from the model's CEP UI data model when that model exists. It feeds the runner
 * from the search model and initialises it, then runs it on the shared general cache thread pool.
 * The method blocks until the runner completes.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUpdatersRunner;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;

public class ResultByActionUpdater {

    public void updateResultByAction(SearchModel searchModel, String actionFilterSearch, UserContext userContext) {

        ComplexEventInfo complexEventInfo = TrixUtil.getComplexEventInfo(searchModel);

        CEPEventUIDataModel uiDataModel = (CEPEventUIDataModel) searchModel.getSearchPlusModel().getDataModelsManager()
                .getUIDataModel(CEPEventUIDataModel.CEP_EVENT_MODEL);

        // When the CEP UI data model is missing, the runner gets a null complex event.
        CEPEventUpdatersRunner cepEventUpdatersRunner = new CEPEventUpdatersRunner( uiDataModel == null? null : uiDataModel.getCepNodesDataModel().getComplexEvent(), complexEventInfo);
        cepEventUpdatersRunner.updateFromSearchModel(searchModel);
        cepEventUpdatersRunner.init();
        Future<?> future = Configuration.generalCacheThreadPool.submit(cepEventUpdatersRunner);
        try {
            // Blocking on get keeps the update synchronous for the caller. A failure inside the
            // runner is rethrown wrapped in a RuntimeException. An interrupt returns without
            // waiting further.
            future.get();
        } catch (InterruptedException e) {
            //ignore
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
