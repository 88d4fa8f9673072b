/*
 * Carries generated HTML or a URL together with page layout options: an output file prefix, a
 * timestamp-in-file-name setting, header and footer text, height and pages to skip, a window width
 * and a landscape value. Every field, including the numeric and flag-like ones, is a String. The
 * consumer therefore parses them and decides what a null or malformed value means.
 */
package zalmerio.middleware.bl.manager.export.pojos;

public class GenerateHtmlResponse {

    private String url;
    private String html;
    private String outputFilePrefix;
    /**
     * Held as a String rather than a boolean, so nothing is parsed here, and null means it was
     * never set.
     */
    private String includeTimestampInFileName;
    private String pageHeaderString;
    /**
     * Heights are Strings too, and this class enforces no unit or numeric format on them.
     */
    private String pageHeaderHeight;
    /**
     * Pages to skip is kept as free text, so whether it holds a count or a list of pages is
     * decided by whoever writes and reads it.
     */
    private String pageHeaderPagesToSkip;
    private String pageFooterString;
    private String pageFooterHeight;
    private String pageFooterPagesToSkip;
    /**
     * Unlike GenerateHtmlParams, where windowWidth is an int, here it is a String, so a value
     * copied across needs a conversion such as String.valueOf.
     */
    private String windowWidth;
    private String landscapeValue;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getOutputFilePrefix() {
        return outputFilePrefix;
    }

    public void setOutputFilePrefix(String outputFilePrefix) {
        this.outputFilePrefix = outputFilePrefix;
    }

    public String getIncludeTimestampInFileName() {
        return includeTimestampInFileName;
    }

    public void setIncludeTimestampInFileName(String includeTimestampInFileName) {
        this.includeTimestampInFileName = includeTimestampInFileName;
    }

    public String getPageHeaderString() {
        return pageHeaderString;
    }

    public void setPageHeaderString(String pageHeaderString) {
        this.pageHeaderString = pageHeaderString;
    }

    public String getPageHeaderHeight() {
        return pageHeaderHeight;
    }

    public void setPageHeaderHeight(String pageHeaderHeight) {
        this.pageHeaderHeight = pageHeaderHeight;
    }

    public String getPageHeaderPagesToSkip() {
        return pageHeaderPagesToSkip;
    }

    public void setPageHeaderPagesToSkip(String pageHeaderPagesToSkip) {
        this.pageHeaderPagesToSkip = pageHeaderPagesToSkip;
    }

    public String getPageFooterString() {
        return pageFooterString;
    }

    public void setPageFooterString(String pageFooterString) {
        this.pageFooterString = pageFooterString;
    }

    public String getPageFooterHeight() {
        return pageFooterHeight;
    }

    public void setPageFooterHeight(String pageFooterHeight) {
        this.pageFooterHeight = pageFooterHeight;
    }

    public String getPageFooterPagesToSkip() {
        return pageFooterPagesToSkip;
    }

    public void setPageFooterPagesToSkip(String pageFooterPagesToSkip) {
        this.pageFooterPagesToSkip = pageFooterPagesToSkip;
    }

    public String getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(String windowWidth) {
        this.windowWidth = windowWidth;
    }

    public String getLandscapeValue() {
        return landscapeValue;
    }

    public void setLandscapeValue(String landscapeValue) {
        this.landscapeValue = landscapeValue;
    }
}
