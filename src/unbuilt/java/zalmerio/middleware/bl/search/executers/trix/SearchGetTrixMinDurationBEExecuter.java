/*
 * Summary tile for the minimum complex-event duration. It passes the model's minimum duration with
 * the MIN_DURATION label to getHighlightsViewData, wraps the result in a HighlightZalmerioView,
 * and attaches UI preferences parsed from the JSON string
 * SearchTrixEventsBEExecuter.SUMMARY_UI_PREFS_MIN_DURATION. A parse failure is logged and the view
 * is returned without preferences.
 */
package zalmerio.middleware.bl.search.executers.trix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.middleware.bl.commons.view.common.HighlightZalmerioView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixMinDurationBEExecuter extends SearchTrixSummaryBEExecuter {


    /**
     * Label passed with the value to getHighlightsViewData.
     */
    public static final String MIN_DURATION = "Min Duration";

    public SearchGetTrixMinDurationBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {
        HighlightZalmerioView view = new HighlightZalmerioView();
        HighlightsViewData viewData = getHighlightsViewData(uiDataModel.getComplexEventsMinDuration(), MIN_DURATION);
        view.setData(viewData);

        String uiPrefsStr = SearchTrixEventsBEExecuter.SUMMARY_UI_PREFS_MIN_DURATION;
        try {
            // A new ObjectMapper parses the preferences on each call; unlike the average tile, no
            // vizualization key is added after parsing.
            Map<String, Object> uiPrefs = new ObjectMapper().readValue(uiPrefsStr, new TypeReference<Map<String, Object>>() {});
            view.setUiprefs(uiPrefs);
        } catch (JsonProcessingException e) {
            // Only JSON processing errors are caught here; the view keeps its data but gets no
            // preferences.
            log.error("Failed to parse ui prefs for trix summary min duration", e);
        }

        return view;
    }

}
