/*
 * A view function that attaches link-to settings to a search result model. When the view model is
 * initialised, it first copies the source request's start and end times into the dashboard link
 * info if that info asks for the source time frame. It then stores on the model a new
 * SearchResultLinkToInfo built from the four constructor values. At the final view update it asks
 * the result model to apply its links.
 */
package zalmerio.eye.search.computation.function.delegate.view.linkto;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.delegate.view.SearchDataComputationViewFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.operation.linkto.DashboardLinkToInfo;

public class SearchResultLinkToFunction extends SearchDataComputationViewFunction
{
    private static final long serialVersionUID = 4272608163751266078L;
    protected String rowLinkFormat;
    protected LinkToColumnType linkToColumnType;
    protected DashboardLinkToInfo dashboardLinkToInfo;
    protected SearchLinkToTargetType linkToTargetType;

    public SearchResultLinkToFunction(String rowLinkFormat, LinkToColumnType linkToColumnType, DashboardLinkToInfo dashboardLinkToInfo, SearchLinkToTargetType linkToTargetType)
    {
        this.rowLinkFormat = rowLinkFormat;
        this.linkToColumnType = linkToColumnType;
        this.dashboardLinkToInfo = dashboardLinkToInfo;
        this.linkToTargetType = linkToTargetType;
    }

    @Override
    protected void initViewModel(SearchResultDataModel model)
    {
        // Must run before the info is built, because the SearchResultLinkToInfo constructor reads
        // these times when it resolves a dashboard URL; the shared dashboardLinkToInfo object is
        // changed in place.
        setDashboardLinkCurrentTime();
        model.setLinkToInfo(new SearchResultLinkToInfo(rowLinkFormat, linkToColumnType, dashboardLinkToInfo, linkToTargetType));
    }

    protected void setDashboardLinkCurrentTime()
    {
        // Without link info, a result or its request there is nothing to copy, and the times keep
        // whatever values they already had.
        if (dashboardLinkToInfo == null || getDataResult() == null || getDataResult().getRequest() == null)
        {
            return;
        }
        if (dashboardLinkToInfo.getTimeFrameType() == DashboardLinkToInfo.DashboardLinkTimeFrameType.Source)
        {
            // link to the same time frame as the source request
            SearchDataRequest request = getDataResult().getRequest();
            // Times are stored as decimal strings, e.g. a start time of 1500 becomes "1500".
            dashboardLinkToInfo.setTimeFrom(String.valueOf(request.getStartTime()));
            dashboardLinkToInfo.setTimeTo(String.valueOf(request.getEndTime()));
        }
    }

    @Override
    protected void updateFinalView(SearchDataDoFinalRequest request)
    {
        // No model means there are no links to apply.
        if (getResultModel() != null)
        {
            getResultModel().linkTo();
        }
    }
}
