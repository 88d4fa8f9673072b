/*
 * Turns the parent's ShareSearchResponse into a single link string. It appends the encoded query
 * and, for a time-bounded search, startTime and endTime parameters.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.search.pojo.ShareSearchResponse;

public class ShareSearchUrlBEExecuter extends ShareSearchBEExecuter {

    public static final String QUERY_PARAM_SEPERATOR ="&";
    public static final String END_TIME_QUERY_PARAM = "endTime=";
    public static final String START_TIME_QUERY_PARAM = "startTime=";

    public ShareSearchUrlBEExecuter(HttpServletRequest request) {
        super(request);
    }

    @Override
    protected Object executeProcess() throws Exception {
        // The parent builds the response; any other result type leaves the builder empty and
        // returns "".
        Object shareSearchResponseObj = super.executeProcess();
        StringBuilder urlStr = new StringBuilder();
        if (shareSearchResponseObj instanceof ShareSearchResponse) {
            ShareSearchResponse shareSearchResponse = (ShareSearchResponse) shareSearchResponseObj;
            urlStr.append(shareSearchResponse.getUrl());
            // Example: root R, query "a+b" and times 100 and 200 give
            // "Rroot.jsp#/search?query=a+b&startTime=100&endTime=200".
            urlStr.append("root.jsp#/search?query=");
            urlStr.append(shareSearchResponse.getQuery());
            urlStr.append(QUERY_PARAM_SEPERATOR);
            // For an all-data search the link ends with the "&" appended just above.
            if (!shareSearchResponse.isAllData()) {
                urlStr.append(START_TIME_QUERY_PARAM + shareSearchResponse.getStartTime() + QUERY_PARAM_SEPERATOR);
                urlStr.append(END_TIME_QUERY_PARAM + shareSearchResponse.getEndTime());
            }
        }
        return urlStr.toString();
    }
}
