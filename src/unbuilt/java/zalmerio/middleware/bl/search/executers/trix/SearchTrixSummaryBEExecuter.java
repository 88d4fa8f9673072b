/*
 * Serves the trix summary model stored under TRIX_SUMMARY_MODEL_KEY. createView replaces a null
 * model with an empty CEPSummaryUIDataModel and hands it to createViewFromSummaryModel. By default
 * that wraps the model in a DataView, and the range executer overrides it to build an input-range
 * view. A static helper turns raw values into highlight entries for subclasses, and getModelStatus
 * reports RUNNING or DONE from the handler.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.data.format.units.UnitSearchDataFormatResult;
import zalmerio.eye.search.ui.cep.CEPModelSummaryUpdater;
import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.executers.v1_0.SearchMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchTrixSummaryBEExecuter extends SearchMetaBEExecuter {

    public SearchTrixSummaryBEExecuter(HttpServletRequest request) {
        // Delegates with null meta params.
        this(request,null);
    }
    public SearchTrixSummaryBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request,params,"trix-summary", CEPModelSummaryUpdater.TRIX_SUMMARY_MODEL_KEY );

    }


    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        // The empty model keeps createViewFromSummaryModel from ever receiving null.
        if (uiDataModel == null){
            uiDataModel = new CEPSummaryUIDataModel();
        }
        return createViewFromSummaryModel((CEPSummaryUIDataModel)uiDataModel);
    }

    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {
        return new DataView<>(uiDataModel);
    }

    /**
     * extract highlights object from a given object
     */
    protected static HighlightsViewData getHighlightsViewData(Object rawValue, String subject) {
        // The raw value and the subject label are set in both branches; only the display value and
        // unit depend on formatting.
        HighlightsViewData viewData = new HighlightsViewData();
        UnitSearchDataFormatResult formattedValue = TrixUtil.getFormattedStructure(rawValue) ;
        // Formatted text and a unit are used only when formatting succeeds and both value and
        // units are non-empty. A formatted value with empty units falls to the else branch and
        // gets no unit.
        if (formattedValue != null &&  StringUtil.isNotEmpty(formattedValue.getValue()) && StringUtil.isNotEmpty(formattedValue.getUnits())){
            viewData.setValue(rawValue);
            viewData.setDisplayValue(formattedValue.getValue());
            viewData.setUnit(formattedValue.getUnits());
            viewData.setLabel(subject);
        }else{
            viewData.setValue(rawValue);
            // Without a usable format, the raw object itself becomes the display value.
            viewData.setDisplayValue(rawValue);
            viewData.setLabel(subject);
        }

        return viewData;
    }

    @Override
    public State getModelStatus() {
        // Only RUNNING or DONE can be returned; the status reflects just whether the handler's
        // model data is still running.
        boolean modelRunning = handler.isModelDataRunning();
        if (modelRunning){
            return State.RUNNING;
        }else{
            return State.DONE;
        }
    }


}
