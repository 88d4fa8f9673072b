/*
 * Holds shared string names for request parameters and attributes, such as BASE_DIRECTORY, which
 * SiteUtil reads as a request parameter, plus the relative path of the common error page.
 */
package zalmerio.eye.site;

public class SiteConstants 
{
	public static final String STATUS_ATTRIBUTE="Status";
	public static final String ERROR_OBJ_ATTRIBUTE="ERROR_OBJ";
	public static final String EXPORT_FLOW_ATTRIBUTE="EXPORT_FLOW";
    public static final String BASE_DIRECTORY_ATTRIBUTE = "BASE_DIRECTORY";
    public static final String FORWARD_URL_ATTRIBUTE = "FORWARD_URL";
    public static final String BACKWARD_URL_ATTRIBUTE = "BACKWARD_URL";
    public static final String CURRENT_CONTROLLER_ATTRIBUTE = "CURRENT_CONTROLLER";

    public static final String COMMON_ERROR_URL = "common/errorpage.jsp";
}
