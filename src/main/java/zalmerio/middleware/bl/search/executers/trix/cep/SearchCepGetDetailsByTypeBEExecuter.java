/*
 * Builds the details panel for one selected node of a complex event flow by adding a header with
 * the node's type, value, icon and colors to the inherited details view. executeSearchProcess goes
 * through executeSearchProcessWithState. createView validates the selected-node context, delegates
 * to SearchCepGetDetailsBEExecuter.createView, and adds the header to the returned data. Colors
 * come from the position of the node's value among the model's wrappers for that type, cycled
 * through the GraphViewUtil palette arrays.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.context.cep.SearchUIInputSelectedCEPNodeContext;
import zalmerio.eye.search.ui.cep.CEPDetailedUIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.graph.GraphViewUtil;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;
import zalmerio.middleware.rest.resources.search.trix.SelectedNodeHeaderInfo;

public class SearchCepGetDetailsByTypeBEExecuter extends SearchCepGetDetailsBEExecuter{



    public SearchCepGetDetailsByTypeBEExecuter(HttpServletRequest request, CommonSearchParams params) {
        super(request, params);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // This delegates to executeSearchProcessWithState instead of the inherited
        // executeSearchProcess.
        return executeSearchProcessWithState();
    }

    @Override
    protected DataView<Map<String, Object>> createView(UIDataModel uiDataModel) {
        try{
            CEPDetailedUIDataModel cepEventUIDataModel = (CEPDetailedUIDataModel)uiDataModel;

            // The selected-node context is read from the model under
            // CEP_SELECTED_NODE_FILTER_CONTEXT; each missing piece returns a view holding only a
            // message instead of failing.
            SearchUIInputSelectedCEPNodeContext selectedCEPNodeContext = ((SearchUIInputSelectedCEPNodeContext)(handler.getModel().getContext().getComponentContext(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT)));
            if(selectedCEPNodeContext ==null ){
                return new DataView<>(Map.of("message", "no selected node, no need for this view "));
            }

            String type = selectedCEPNodeContext.getType();
            if(StringUtil.isEmpty(type)){
                return new DataView<>(Map.of("message", "missing type"));
            }
            String value = selectedCEPNodeContext.getValue();
            if(StringUtil.isEmpty(value)){
                return new DataView<>(Map.of("message", "missing value"));
            }

            // A type with no flow view mode is rejected before the tables are built, because the
            // icon and the wrapper lookup both need the mode.
            CEPFlowViewMode cepFlowViewMode = CEPFlowViewMode.getCepFlowViewMode(type);
            if(cepFlowViewMode == null){
                return new DataView<>(Map.of("message", "illegal type was selected"));
            }


            DataView<Map<String, Object>> ret = super.createView(cepEventUIDataModel);
            // This writes the header into the parent's data map; a null parent view, returned for
            // a null model, throws here and falls through to the catch below.
            Map<String, Object> data = ret.getData();
            ColorInfo colorInfo = getColorInfo(selectedCEPNodeContext, cepFlowViewMode);
            data.put("header", new SelectedNodeHeaderInfo(type, value, cepFlowViewMode.getDetailedIcon(), colorInfo.textColor, colorInfo.iconBackground));
            return ret;
        }catch (Exception e){
            log.error("failed to build CEP PREVIEW", e);
        }
        return new DataView<>(null);
    }


    /**
     * Pairs a text color with an icon background; the constructor takes the background first.
     */
    private static class ColorInfo {
        protected String textColor;
        protected String iconBackground;

        public ColorInfo(String iconBackground, String textColor) {
            this.iconBackground = iconBackground;
            this.textColor = textColor;
        }
    }

    /**
     * Finds the position of the selected value among the type's wrappers and maps it to a palette
     * slot by modulo. For example, with a palette of 8 and the value at position 10, slot 2 is
     * used. If the value is absent, i ends at the number of wrappers, and that count still picks a
     * slot.
     */
    private ColorInfo getColorInfo(SearchUIInputSelectedCEPNodeContext selectedCEPNodeContext, CEPFlowViewMode cepFlowViewMode){
        int i = 0;
        try{
            Collection<EnrichmentAbstractValueWrapper<String>> wrappers = TrixUtil.getWrappersFromModel(handler.getModel(), cepFlowViewMode);
            if(wrappers !=null){
                Iterator<EnrichmentAbstractValueWrapper<String>> iterator = wrappers.iterator();
                while (iterator.hasNext()){
                    EnrichmentAbstractValueWrapper<String> wrapper = iterator.next();
                    // Reaching a multi-time wrapper before the value ends the search with the
                    // fixed others colors, whatever comes after it.
                    if(wrapper instanceof EnrichmentValueMultiTimeWrapper){
                        return new ColorInfo( GraphViewUtil.OTHERS_ICON_COLOR_TOKEN, GraphViewUtil.OTHERS_TEXT_COLOR_TOKEN);
                    }
                    // Values are compared with equals on the wrapper value; a wrapper with a null
                    // value throws, and the catch then falls back to slot 0.
                    if(wrapper.getValue().equals(selectedCEPNodeContext.getValue())){
                        //FOUND
                        break;
                    }
                    i++;
                }
            }else{
                log.error("No wrappers for model and input filter = " + selectedCEPNodeContext);
            }
        }catch (Exception e){
            // Resetting i to 0 gives the first palette colors on any failure.
            i =0;
            log.error("Could not find color for node with inputFilter = " + selectedCEPNodeContext, e);
        }
        // The same index selects from both arrays, each wrapped by its own length.
        return new ColorInfo(GraphViewUtil.ICON_COLOR_TOKENS[i % GraphViewUtil.ICON_COLOR_TOKENS.length], GraphViewUtil.TEXT_COLOR_TOKENS[i % GraphViewUtil.TEXT_COLOR_TOKENS.length]);

    }

}
