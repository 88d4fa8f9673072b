package zalmerio.eye.util.pdf;

import java.awt.Dimension;

import org.zefer.pd4ml.PD4Constants;

/**
 * Parameters for pdf conversion request
 *
 */
public class PDFRequest {

	/**
	 * Url to load & save
	 */
	protected String url;

	/**
	 * Html to save
	 */
	protected String html;

	/**
	 * Prefix to prepend to the output file
	 */
	protected String outputFilePrefix;

	/**
	 * Whether to include a timestamp in the output file name. By default, timestamp will be included.
	 */
	protected boolean includeTimestampInFileName = true;

	/**
	 * Page header string
	 */
	protected String pageHeaderString;

	/**
	 * Page header height
	 */
	protected int pageHeaderHeight;

	/**
	 * Pages to skip header for
	 */
	protected int pageHeaderPagesToSkip = 0;

	/**
	 * Page footer string
	 */
	protected String pageFooterString;

	/**
	 * Page footer height
	 */
	protected int pageFooterHeight;

	/**
	 * Pages to skip footer for
	 */
	protected int pageFooterPagesToSkip = 0;

	/**
	 * Export format
	 */
	protected String exportFormat = "pdf";

	/**
	 * Format
	 */
	protected Dimension format = PD4Constants.A4;

	/**
	 * Landscape
	 */
	protected boolean landscapeValue = true;

	/**
	 * Top
	 */
	protected int topValue = 7;

	/**
	 * Left
	 */
	protected int leftValue = 8;

	/**
	 * Right
	 */
	protected int rightValue = 8;

	/**
	 * Bottom
	 */
	protected int bottomValue = 10;

	/**
	 * Units
	 */
	protected String unitsValue = "mm";

	/**
	 * Proxy host
	 */
	protected String proxyHost = "";

	/**
	 * Proxy port
	 */
	protected int proxyPort = 0;

	/**
	 * User space width
	 */
	protected int userSpaceWidth = 1280;

	/**
	 * Returns the url to load
	 *
	 * @return
	 */
	public String getUrl() {
		// Null until setUrl is called; there is no default url.
		return url;
	}

	/**
	 * Sets the url to load
	 *
	 * @param url
	 */
	public void setUrl(final String url) {
		// Stored as given, with no validation or normalisation.
		this.url = url;
	}

	/**
	 * Returns the html
	 *
	 * @return
	 */
	public String getHtml() {
		// Null until setHtml is called; there is no default html.
		return html;
	}

	/**
	 * Sets the html
	 *
	 * @param html
	 */
	public void setHtml(final String html) {
		this.html = html;
	}

	/**
	 * Returns the prefix to prepend to the output file name
	 *
	 * @return
	 */
	public String getOutputFilePrefix() {
		return outputFilePrefix;
	}

	/**
	 * Sets the prefix to prepend to the output file name
	 *
	 * @param outputFilePrefix
	 */
	public void setOutputFilePrefix(final String outputFilePrefix) {
		// Stored as given; null is allowed here, and no default prefix is set.
		this.outputFilePrefix = outputFilePrefix;
	}

	/**
	 * Whether timestamp should be included in the output file name
	 *
	 * @return
	 */
	public boolean isIncludeTimestampInFileName() {
		// Defaults to true, so names carry a timestamp unless it is switched off.
		return includeTimestampInFileName;
	}

	/**
	 * Sets whether a timestamp should be included in the output file name
	 *
	 * @param includeTimestampInFileName
	 */
	public void setIncludeTimestampInFileName(final boolean includeTimestampInFileName) {
		this.includeTimestampInFileName = includeTimestampInFileName;
	}

	/**
	 * Returns the page header string
	 *
	 * @return
	 */
	public String getPageHeaderString() {
		return pageHeaderString;
	}

	/**
	 * Sets the page header string
	 *
	 * @param pageHeaderString
	 */
	public void setPageHeaderString(final String pageHeaderString) {
		this.pageHeaderString = pageHeaderString;
	}

	/**
	 * Returns the page header height
	 *
	 * @return
	 */
	public int getPageHeaderHeight() {
		return pageHeaderHeight;
	}

	/**
	 * Set the page header height
	 *
	 * @param pageHeaderHeight
	 */
	public void setPageHeaderHeight(final int pageHeaderHeight) {
		// Has no default, so it is 0 unless set; the unit is not fixed by this class.
		this.pageHeaderHeight = pageHeaderHeight;
	}

	/**
	 * Returns the pages to skip header for
	 *
	 * @return
	 */
	public int getPageHeaderPagesToSkip() {
		return pageHeaderPagesToSkip;
	}

	/**
	 * Sets the pages to skip header for
	 *
	 * @param pageHeaderPagesToSkip
	 */
	public void setPageHeaderPagesToSkip(final int pageHeaderPagesToSkip) {
		// Defaults to 0, so no pages are skipped unless it is set.
		this.pageHeaderPagesToSkip = pageHeaderPagesToSkip;
	}

	/**
	 * Returns the page footer string
	 *
	 * @return
	 */
	public String getPageFooterString() {
		return pageFooterString;
	}

	/**
	 * Sets the page footer string
	 *
	 * @param pageFooterString
	 */
	public void setPageFooterString(final String pageFooterString) {
		this.pageFooterString = pageFooterString;
	}

	/**
	 * Returns the page footer height
	 *
	 * @return
	 */
	public int getPageFooterHeight() {
		return pageFooterHeight;
	}

	/**
	 * Sets the page footer height
	 *
	 * @param pageFooterHeight
	 */
	public void setPageFooterHeight(final int pageFooterHeight) {
		// Has no default, so it is 0 unless set; the unit is not fixed by this class.
		this.pageFooterHeight = pageFooterHeight;
	}

	/**
	 * Returns the pages to skip footer for
	 *
	 * @return
	 */
	public int getPageFooterPagesToSkip() {
		return pageFooterPagesToSkip;
	}

	/**
	 * Sets the pages to skip footer for
	 *
	 * @param pageFooterPagesToSkip
	 */
	public void setPageFooterPagesToSkip(final int pageFooterPagesToSkip) {
		// Defaults to 0, so no pages are skipped unless it is set.
		this.pageFooterPagesToSkip = pageFooterPagesToSkip;
	}

	/**
	 * Returns the pdf export format
	 *
	 * @return
	 */
	public String getExportFormat() {
		// Defaults to "pdf".
		return exportFormat;
	}

	/**
	 * Sets the pdf export format
	 *
	 * @param exportFormat
	 */
	public void setExportFormat(final String exportFormat) {
		this.exportFormat = exportFormat;
	}

	/**
	 * Returns the pdf format
	 *
	 * @return
	 */
	public Dimension getFormat() {
		// Defaults to PD4Constants.A4 and is paired with the landscape flag.
		return format;
	}

	/**
	 * Sets the pdf format
	 *
	 * @param format
	 */
	public void setFormat(final Dimension format) {
		this.format = format;
	}

	/**
	 * Whether landscape should be used
	 *
	 * @return
	 */
	public boolean isLandscapeValue() {
		// Defaults to true, so output is landscape unless this is set to false.
		return landscapeValue;
	}

	/**
	 * Sets whether landscape should be used
	 *
	 * @param landscapeValue
	 */
	public void setLandscapeValue(final boolean landscapeValue) {
		this.landscapeValue = landscapeValue;
	}

	/**
	 * Returns the top value
	 *
	 * @return
	 */
	public int getTopValue() {
		// The four margins default to top 7, left 8, right 8 and bottom 10, read in the units from
		// getUnitsValue.
		return topValue;
	}

	/**
	 * Sets the top value
	 *
	 * @param topValue
	 */
	public void setTopValue(final int topValue) {
		this.topValue = topValue;
	}

	/**
	 * Returns the left value
	 *
	 * @return
	 */
	public int getLeftValue() {
		return leftValue;
	}

	/**
	 * Sets the left value
	 *
	 * @param leftValue
	 */
	public void setLeftValue(final int leftValue) {
		this.leftValue = leftValue;
	}

	/**
	 * Returns the right value
	 *
	 * @return
	 */
	public int getRightValue() {
		return rightValue;
	}

	/**
	 * Sets the right value
	 *
	 * @param rightValue
	 */
	public void setRightValue(final int rightValue) {
		this.rightValue = rightValue;
	}

	/**
	 * Returns the bottom value
	 *
	 * @return
	 */
	public int getBottomValue() {
		return bottomValue;
	}

	/**
	 * Sets the bottom value
	 *
	 * @param bottomValue
	 */
	public void setBottomValue(final int bottomValue) {
		this.bottomValue = bottomValue;
	}

	/**
	 * Returns the units
	 *
	 * @return
	 */
	public String getUnitsValue() {
		// Defaults to "mm" and applies to the top, left, right and bottom values.
		return unitsValue;
	}

	/**
	 * Sets the units
	 *
	 * @param unitsValue
	 */
	public void setUnitsValue(final String unitsValue) {
		this.unitsValue = unitsValue;
	}

	/**
	 * Returns the proxy host
	 *
	 * @return
	 */
	public String getProxyHost() {
		// Defaults to an empty string rather than null.
		return proxyHost;
	}

	/**
	 * Sets the proxy host
	 *
	 * @param proxyHost
	 */
	public void setProxyHost(final String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Returns the proxy port
	 *
	 * @return
	 */
	public int getProxyPort() {
		// Defaults to 0.
		return proxyPort;
	}

	/**
	 * Sets the proxy port
	 *
	 * @param proxyPort
	 */
	public void setProxyPort(final int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Returns the user space width
	 *
	 * @return
	 */
	public int getUserSpaceWidth() {
		// Defaults to 1280.
		return userSpaceWidth;
	}

	/**
	 * Sets the user space width
	 *
	 * @param userSpaceWidth
	 */
	public void setUserSpaceWidth(final int userSpaceWidth) {
		this.userSpaceWidth = userSpaceWidth;
	}
}
