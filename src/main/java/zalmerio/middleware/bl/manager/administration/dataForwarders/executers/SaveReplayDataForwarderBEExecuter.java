/*
 * Saves an ad hoc, time-framed replay of an existing forwarder. saveResult loads the template
 * forwarder by templateId and converts it to a middleware model. It then gives the model a
 * date-range description and the TIME_FRAME type, and converts the form's targets into core output
 * wrappers. Next it merges the template's source query with the replay's query and hands the whole
 * request to DataForwarderHandler.saveDataForwarder. templateId must be set, by the constructor or
 * setter, before saveResult runs, because it is read only at save time.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.pojo.FilterUtil;
import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.TimeFrameType;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputSourceQuery;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.dataForwarders.DataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.SaveDataForwarderRequest;
import zalmerio.middleware.bl.manager.administration.dataForwarders.TimeFrameFilterUtil;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwarderFormInput;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.TimeFrameFilterPojo;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class SaveReplayDataForwarderBEExecuter extends SaveFormBEExecuter {

    /**
     * Id of the forwarder used as the template; saveResult reads it both to look the forwarder up
     * and to stamp the request, so changing it between saves changes which forwarder is replayed.
     */
    protected String templateId;

    /**
     * Constructor.
     *
     * @param templateId The templateId to set.
     */
    public SaveReplayDataForwarderBEExecuter(String templateId) {
        this.templateId = templateId;

        // Configure paths
        setPath("administration/dataForwarders/forms/replay.json");
    }

    /**
     * Saves an ad hoc replay forwarder built from the template forwarder and the form input.
     *
     * @return The save response
     * @throws Exception If some error occurs
     */
    @Override
    protected Object saveResult(final Object obj) throws Exception {

        // The cast expects the DataForwarderFormInput that getResultObject creates; any other
        // object type throws ClassCastException before anything is looked up.
        DataForwarderFormInput replayInput = (DataForwarderFormInput) obj;

        DataForwarderHandler handler = new DataForwarderHandler(userData);
        handler.setDuplicate(true);

        ExtendedDataForwarder parent = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(this.templateId);
        // A missing template stops the save before any request is built.
        if (parent == null) {
            throw new MiddlewareException("Forwarder was not found in the system");
        }

        // CollectionUtils.isEmpty treats a null list and an empty list alike, so both fail here.
        if (CollectionUtils.isEmpty(replayInput.getTargets())) {
            throw new MiddlewareException("No output targets are selected");
        }

        SaveDataForwarderRequest request = new SaveDataForwarderRequest();

        DataForwardingModel m = handler.convertToMiddleware(parent);
        request.setDataForwardingModel(m);
        // The model is built from the template, but the replay carries no app tag ids.
        m.setApptagIds(null);

        String description = getDescription(replayInput);

        m.setDescription(description);

        // The replay is always saved with the TIME_FRAME type, whatever time-frame type the
        // template had.
        m.setTimeFrameType(TimeFrameType.TIME_FRAME.name());
        TimeFrameFilterPojo timeFrameFilter = replayInput.getTimeFrameFilter();
        request.setTimeFrameFilter(timeFrameFilter);
        request.setTemplateId(this.templateId);


        List<ForwarderModel> targets = replayInput.getTargets();
        ForwardersHandler forwardersHandler = new ForwardersHandler();
        List<DataForwarderWrapper> outputs = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(targets)) {
            for (Object forwarder : targets) {

                // Only ForwarderModel elements are converted, each through
                // ForwardersHandler.getCoreModel; anything else in the list is passed over.
                if (forwarder instanceof ForwarderModel) {
                    DataForwarderWrapper outputObj = forwardersHandler.getCoreModel((ForwarderModel) forwarder);
                    outputs.add(outputObj);
                }
            }
        }

        // Only the first source-query input of the template counts; the query stays empty when the
        // template has none.
        String forwarderSourceQuery = "";
        List<ExtendedDataForwarderInput> inputs = parent.getInputs();
        if (CollectionUtils.isNotEmpty(inputs)) {
            for (ExtendedDataForwarderInput extendedDataForwarderInput : inputs) {
                if (extendedDataForwarderInput instanceof ExtendedDataForwarderInputSourceQuery) {
                    forwarderSourceQuery = ((ExtendedDataForwarderInputSourceQuery) extendedDataForwarderInput).getSourceQuery();
                    break;
                }
            }
        }
        // A null replay query is handled as empty, and surrounding whitespace is dropped before
        // comparing.
        String replaySourceQuery = replayInput.getSourceQuery() != null ? replayInput.getSourceQuery().trim() : "";
        String mergedQuery = "";
        if (StringUtil.isNotEmpty(forwarderSourceQuery)) {
            // Worked cases: template "a" with replay "" or " a " keeps "a"; template "a" with
            // replay "b" goes through getMergedQuery. With an empty template query the result
            // stays "" and the replay query is not used.
            mergedQuery = !replaySourceQuery.isEmpty() && !forwarderSourceQuery.trim().equals(replaySourceQuery) ? getMergedQuery(forwarderSourceQuery, replaySourceQuery) : forwarderSourceQuery;
        }

        // The replay needs either a query or an explicit list of selected sources; with neither,
        // it is rejected.
        if (StringUtil.isEmpty(mergedQuery) && CollectionUtils.isEmpty(replayInput.getSelectSources())) {
            throw new MiddlewareException("No sources are selected");
        }

        request.setTargets(outputs);
        request.setSourceQuery(mergedQuery);
        request.setSelectSources(replayInput.getSelectSources());
        // Marks the request as ad hoc and passes the user-chosen name along.
        request.setAdHoc(true);
        request.setAdHocName(replayInput.getAdHocName());

        return handler.saveDataForwarder(getUserContext(), request);

    }

    /**
     * Converts the time-frame pojo to a TimeFrameFilter, resolves it to concrete min and max
     * dates, and returns "Date Range: <min> - <max>", plus ". <user text>" when a description was
     * given. Any exception on the way returns "", which also drops the user's own text.
     */
    private String getDescription(DataForwarderFormInput replayInput) {
        try {
            TimeFrameFilterPojo timeFrameFilterPojo = replayInput.getTimeFrameFilter();
            TimeFrameFilter timeFrameFilter = TimeFrameFilterUtil.convertTimeFrameFromPojo(timeFrameFilterPojo);
            DateFilter dateFilter = FilterUtil.getDateFilter(timeFrameFilter);
            String timeRange = "Date Range: " + DateUtil.formatDate(dateFilter.getMinDate().getTime())
                    + " - " + DateUtil.formatDate(dateFilter.getMaxDate().getTime());

            return timeRange + (replayInput.getDescription() == null ? "" : ". " + replayInput.getDescription());
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Adds both queries as unnamed data sources, lets them rewrite the base query "*" into one
     * combined query, and parses that query for the current user. A parse error title raises
     * MiddlewareException with the parser's description; otherwise the combined string is returned
     * as built.
     */
    protected String getMergedQuery(String forwarderSourceQuery, String replaySourceQuery) throws MiddlewareException {
        UserContext userContext = getUserContext();
        ZalmerioDataSources zalmerioDataSources = new ZalmerioDataSources();
        zalmerioDataSources.addDataSource(new ZalmerioDataSource("", forwarderSourceQuery), false);
        zalmerioDataSources.addDataSource(new ZalmerioDataSource("", replaySourceQuery), false);
        String query = zalmerioDataSources.updateSearchQuery("*");
        SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, query);
        if (StringUtil.isNotEmpty(response.getErrorTitle())) {
            throw new MiddlewareException(response.getErrorDescriptionString());
        }
        return query;
    }


    /**
     * Constructs the Result Object that will be used to populate the form
     *
     * @return A new empty form input
     */
    @Override
    protected Object getResultObject() {
        return new DataForwarderFormInput();
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
