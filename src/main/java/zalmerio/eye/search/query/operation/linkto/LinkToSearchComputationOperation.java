/*
 * Parses the text of a link-to operation into a row link format, a column mode, a target type and,
 * for dashboard links, a time-frame description. updateData first removes an optional trailing
 * "with column" or "without column" suffix. It then checks whether the original text starts with
 * the dashboard or url prefix and removes it. It strips the surrounding quotes and, for
 * dashboards, classifies the third colon-separated part as the time frame.
 * createSearchDataComputationFunction hands the fields set by updateData to a
 * SearchResultLinkToFunction, so updateData must run before it. The operation sits at view
 * priority and only changes the view.
 */
package zalmerio.eye.search.query.operation.linkto;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.linkto.LinkToColumnType;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchLinkToTargetType;
import zalmerio.eye.search.computation.function.delegate.view.linkto.SearchResultLinkToFunction;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class LinkToSearchComputationOperation extends SearchComputationOperation {
    private static final long serialVersionUID = -6112424420277052032L;

    public static String WITH_COLUMN = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.withColumnSuffix", "with column");
    public static String WITHOUT_COLUMN = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.withoutColumnSuffix", "without column");
    public static String DASHBOARD_LINK = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.dashboardLinkSuffix", "dashboard");
    public static String URL_LINK = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.urlLinkSuffix", "url");

    public static String SOURCE_TIME_FRAME_NAME = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.sourceTimeFrameName", "current");
    public static String TARGET_TIME_FRAME_NAME = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.linkto.targetTimeFrameName", "default");

    /**
     * Stays null until updateData succeeds; it holds the link text after the suffix, the prefix
     * and the quotes are removed.
     */
    protected String rowLinkFormat = null;
    protected LinkToColumnType linkToColumnType = LinkToColumnType.getDefault();
    /**
     * Only built for dashboard targets; for search and url links it stays null when passed to the
     * function.
     */
    protected DashboardLinkToInfo dashboardLinkToInfo = null;

    protected SearchLinkToTargetType linkToTargetType = SearchLinkToTargetType.Search;

    @Override
    public void updateData() throws Exception {
        // Works on a local copy so that the field keeps the untrimmed original text, which is
        // still needed below to detect the dashboard or url prefix.
        String operationData = this.operationData;

        if (StringUtil.isNotEmpty(operationData)) {
            // Case is kept here for dashboard and url links; a search link format is lowercased
            // below, as the result table and its column placeholders expect.
            operationData = operationData.trim();

            // The "with column" suffix is checked before "without column"; a text ending in
            // "without column" does not contain "with column" at its end, so the two cannot both
            // match.
            LinkToColumnInfo linkToColumnInfo = getOperationDataWithSuffix(operationData, WITH_COLUMN);
            if (linkToColumnInfo.hasColumnInfo) {
                linkToColumnType = LinkToColumnType.WITH_COLUMN;

                operationData = linkToColumnInfo.operationData;
            } else {
                linkToColumnInfo = getOperationDataWithSuffix(operationData, WITHOUT_COLUMN);

                if (linkToColumnInfo.hasColumnInfo) {
                    linkToColumnType = LinkToColumnType.WITHOUT_COLUMN;

                    operationData = linkToColumnInfo.operationData;
                }
            }
        }

        rowLinkFormat = operationData;
        // Empty text, or text that is nothing but whitespace, stops the operation with an
        // exception.
        if (StringUtil.isEmpty(rowLinkFormat)) {
            throw new Exception(getConstant() + " operator missing groups names");
        } else {
            rowLinkFormat = rowLinkFormat.trim();

            linkToTargetType = SearchLinkToTargetType.Search;

            // Example with the default settings: for `dashboard "sales:overview:current" with
            // column`, the suffix is cut, the prefix removal leaves `"sales:overview:current"`,
            // and the quote steps give `sales:overview:current`.
            if (this.operationData.trim().toLowerCase().startsWith(DASHBOARD_LINK)) {
                // A prefix is cut from the stripped result, so with a dashboard or url prefix any
                // column suffix is removed from rowLinkFormat too.
                rowLinkFormat = rowLinkFormat.substring(DASHBOARD_LINK.length()).trim();
                linkToTargetType = SearchLinkToTargetType.Dashboard;
            } else if (this.operationData.trim().toLowerCase().startsWith(URL_LINK)) {
                rowLinkFormat = rowLinkFormat.substring(URL_LINK.length()).trim();
                linkToTargetType = SearchLinkToTargetType.Url;
            } else {
                // Only search links are lowercased, so dashboard names and urls keep their case.
                rowLinkFormat = rowLinkFormat.toLowerCase();
            }

            // Each quote is removed on its own, so a format with only a leading or only a trailing
            // quote still loses it.
            if (rowLinkFormat.startsWith("\"")) {
                rowLinkFormat = rowLinkFormat.substring(1);
            }

            if (rowLinkFormat.endsWith("\"")) {
                rowLinkFormat = rowLinkFormat.substring(0, rowLinkFormat.length() - 1);
            }

            if (linkToTargetType == SearchLinkToTargetType.Dashboard) {
                dashboardLinkToInfo = new DashboardLinkToInfo();

                String[] dashboardLinkFormatParts = rowLinkFormat.split(":");
                // Split on every colon, with index 2 as the time frame; in the example, "current"
                // matches the source name and gives Source, while a link with fewer than three
                // parts gets TargetDashboard.
                String timeFrame = dashboardLinkFormatParts.length > 2 ? dashboardLinkFormatParts[2] : null;
                DashboardLinkToInfo.DashboardLinkTimeFrameType timeFrameType = null;

                if (timeFrame == null || TARGET_TIME_FRAME_NAME.equalsIgnoreCase(timeFrame)) {
                    timeFrameType = DashboardLinkToInfo.DashboardLinkTimeFrameType.TargetDashboard;
                } else if (SOURCE_TIME_FRAME_NAME.equalsIgnoreCase(timeFrame)) {
                    timeFrameType = DashboardLinkToInfo.DashboardLinkTimeFrameType.Source;
                } else {
                    timeFrameType = DashboardLinkToInfo.DashboardLinkTimeFrameType.Fixed;
                    dashboardLinkToInfo.setTimeFrameKey(timeFrame);

                    // The return value is not kept, and any exception from this call propagates
                    // out of updateData.
                    DateUtil.getDateFilterFromTimeFrameKey(timeFrame, DateUtil.SECOND, true, true);
                }

                dashboardLinkToInfo.setTimeFrameType(timeFrameType);
            }
        }
    }

    /**
     * Pairs the match flag with the text, which is cut before the suffix only when the flag is
     * true.
     */
    protected static class LinkToColumnInfo {
        protected boolean hasColumnInfo = false;
        protected String operationData = null;

        public LinkToColumnInfo(boolean hasColumnInfo, String operationData) {
            super();
            this.hasColumnInfo = hasColumnInfo;
            this.operationData = operationData;
        }
    }

    /**
     * The parameter shadows the static WITH_COLUMN field, and callers pass either suffix through
     * it.
     */
    private LinkToColumnInfo getOperationDataWithSuffix(String operationData, String WITH_COLUMN) {
        String lowerOperationData = operationData.toLowerCase();
        int index = lowerOperationData.indexOf(WITH_COLUMN);
        // The suffix has to be found at the very end and after at least one character; indexOf
        // returns the first hit, so "a with column b with column" gives index 2, which is not at
        // the end, and does not match, while plain "with column" gives index 0 and is rejected.
        boolean hasColumnInfo = index > 0 && index == lowerOperationData.length() - WITH_COLUMN.length();

        if (hasColumnInfo) {
            operationData = operationData.substring(0, index);
        }

        return new LinkToColumnInfo(hasColumnInfo, operationData);
    }

    @Override
    public SearchDataComputationFunction createSearchDataComputationFunction() {
        return new SearchResultLinkToFunction(rowLinkFormat, linkToColumnType, dashboardLinkToInfo, linkToTargetType);
    }

    @Override
    public String getType() {
        return "linkTo";
    }

    /**
     * The view priority places this operation among the view-stage operations.
     */
    @Override
    public int getOperationPositionPriority() {
        return VIEW_POSITION_PROIRITY;
    }

    @Override
    public boolean isChangesViewOnly() {
        return true;
    }
}
