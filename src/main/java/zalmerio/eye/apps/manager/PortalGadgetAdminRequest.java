/*
 * Collects the parameters of a portal gadget admin action into one mutable holder. It is filled
 * either from a PortalGadgetAdminInput with a caller-supplied UserContext, or directly from HTTP
 * request parameters. Both constructors default a missing chart id, parse the ui-prefs JSON text
 * keeping only its height in uiPrefsJSON, and read optional minimum and maximum height and width.
 * The input path takes the size limits from one JSON string, while the HTTP path reads four
 * separate parameters; malformed values leave the affected fields null instead of failing
 * construction.
 */
package zalmerio.eye.apps.manager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.PortalGadgetAdminInput;

/**
 * The <code>PortalGadgetAdminRequest</code> class provides an object used as a container for portal gadget admin params
 *  
 */
public class PortalGadgetAdminRequest
{
	String						gadgetType				= null;
	String						gadgetId				= null;
	String						containerGadgetId;
	String						dashboardId				= null;
	String						appId					= null;
	String						userPrefs				= null;
	String						uiPrefs					= null;
	String						chartId					= null;
	String						titleImageName			= null;
	String						editTitleImagePath		= null;
	UserContext					userContext				= null;
	/**
	 * Parsed view of uiPrefsString holding at most the "height" key; null when that text is null
	 * or empty, or is JSON but not an object.
	 */
	HashMap<String, Object>		uiPrefsJSON				= null;
	/**
	 * Raw ui-prefs JSON text, taken from getUiPrefsJSON() on the input or from the "uiPrefsJSON"
	 * request parameter, not from the uiPrefs value.
	 */
	String						uiPrefsString			= null;
	String						gadgetName				= null;
	String						originalGadgetId		= null;

	/**
	 * Size limits in whole numbers; null when the value was absent or could not be read.
	 */
	protected Integer	minHeight		= null;
	protected Integer	maxHeight		= null;
	protected Integer	minWidth		= null;
	protected Integer	maxWidth		= null;

	/**
	 * Leaves every field null, so unlike the other constructors chartId gets no "highcharts"
	 * default.
	 */
	public PortalGadgetAdminRequest()
	{

	}

	/**
	 * Copies the identifiers and prefs from the input and takes the user context as given. It then
	 * derives uiPrefsJSON and the size limits from JSON strings on the input.
	 */
	public PortalGadgetAdminRequest(PortalGadgetAdminInput input, UserContext userContext)
	{
		this.userPrefs = input.getUserPrefs();
		this.uiPrefs = input.getUiPrefs();
		this.gadgetType = input.getGadgetType();
		this.gadgetId = input.getGadgetId();
		this.dashboardId = input.getDashboardId();
		this.appId = input.getAppId();
		this.chartId = input.getChartId();
		this.containerGadgetId = input.getContainerGadgetId();
		this.uiPrefs = input.getUiPrefs();
		this.uiPrefsString = input.getUiPrefsJSON();
		// A null or empty chart id falls back to "highcharts"; for example "" becomes "highcharts"
		// while "pie" is kept.
		if (this.chartId == null || this.chartId.length() == 0)
		{
			this.chartId = "highcharts";
		}

		this.titleImageName = input.getTitleImageName();
		this.editTitleImagePath = input.getEditTitleImagePath();

		JSONParser parser = new JSONParser();
		JSONObject json;
		try
		{
			if (this.uiPrefsString != null && this.uiPrefsString.length() > 0)
			{
				// Text that is JSON but not an object, such as "[1]", fails this cast before the
				// map exists, so uiPrefsJSON stays null; a failed height cast below leaves the map
				// created but empty.
				json = (JSONObject) parser.parse(this.uiPrefsString);
				this.uiPrefsJSON = new HashMap<String, Object>();
				// json-simple parses whole numbers as Long, so this cast holds for integral
				// heights; a fractional height parses as Double and fails the cast with a
				// ClassCastException, which is caught like malformed JSON.
				Long height = (Long) json.get("height");
				if (height != null)
					uiPrefsJSON.put("height", height);
			}

		}
		catch (ParseException | ClassCastException e)
		{
			// Parse errors are only printed; construction continues with the remaining fields.
			e.printStackTrace();
		}

		this.userContext = userContext;

		
		// Any failure here, such as malformed JSON, a non-object or a non-numeric entry, silently
		// ends the remaining reads: limits read before it keep their values and the later ones
		// stay null.
		try {
			String sizeLimitations = input.getSizeLimitations();
			if (sizeLimitations != null)
			{
				JSONObject limObj = (JSONObject) parser.parse(sizeLimitations);
				if (limObj != null) {
					// intValue truncates fractional values, so {"minHeight":100,"maxWidth":640.5}
					// yields minHeight 100 and maxWidth 640, with maxHeight and minWidth left
					// null.
					Number res1 = (Number) limObj.get("minHeight");
					if (res1 != null) {
						this.minHeight = res1.intValue();
					}
					Number res2 = (Number) limObj.get("maxHeight");
					if (res2 != null) {
						this.maxHeight= res2.intValue();
					}
					Number res3 = (Number) limObj.get("minWidth");
					if (res3 != null) {
						this.minWidth = res3.intValue();
					}
					Number res4 = (Number) limObj.get("maxWidth");
					if (res4 != null) {
						this.maxWidth = res4.intValue();
					}
				}
			}
		}
		catch (Exception e) {
		}

		

	}
	
	/**
	 * Returns the field itself, so changes a caller makes to the map are seen by this request.
	 */
	public HashMap<String, Object> getUiPrefsJSON()
	{
		return uiPrefsJSON;
	}

	public void setUiPrefsJSON(HashMap<String, Object> uiPrefsJSON)
	{
		this.uiPrefsJSON = uiPrefsJSON;
	}

	/**
	 * Reads every value from request parameters and takes the user context from UserEnvironment
	 * for this request. This is the only constructor that fills gadgetName and originalGadgetId.
	 */
	public PortalGadgetAdminRequest(HttpServletRequest request)
	{
		this.userPrefs = request.getParameter("userPrefs");
		this.uiPrefs = request.getParameter("uiPrefs");
		this.gadgetType = request.getParameter("gadgetType");
		this.gadgetId = request.getParameter("gadgetId");
		this.dashboardId = request.getParameter("dashboardId");
		this.appId = request.getParameter("appId");
		this.chartId = request.getParameter("chartId");
		this.containerGadgetId = request.getParameter("containerGadgetId");
		this.uiPrefsString = request.getParameter("uiPrefsJSON");
		this.gadgetName = request.getParameter("gadgetName");
		this.originalGadgetId = request.getParameter("originalGadgetId");
		if (this.chartId == null || this.chartId.length() == 0)
		{
			this.chartId = "highcharts";
		}

		this.titleImageName = request.getParameter("titleImageName");
		this.editTitleImagePath = request.getParameter("editTitleImagePath");

		JSONParser parser = new JSONParser();
		JSONObject json;
		try
		{
			if (this.uiPrefsString != null && this.uiPrefsString.length() > 0)
			{
				json = (JSONObject) parser.parse(this.uiPrefsString);
				this.uiPrefsJSON = new HashMap<String, Object>();
				Long height = (Long) json.get("height");
				if (height != null)
					uiPrefsJSON.put("height", height);
			}

		}
		catch (ParseException | ClassCastException e)
		{
			e.printStackTrace();
		}

		// Each limit below is parsed on its own, so one bad value does not affect the others; a
		// missing parameter makes parseInt throw and that limit becomes null.
		this.userContext = UserEnvironment.getUserContext(request);
		try {
			// Only plain integer text is accepted: "300" gives 300, while "12.5" gives null,
			// unlike the input constructor, which truncates 12.5 to 12.
			this.minHeight = Integer.parseInt(request.getParameter("minHeight"));
		}
		catch (Exception e) {
			this.minHeight = null;
		}
		try {
			this.maxHeight = Integer.parseInt(request.getParameter("maxHeight"));
		}
		catch (Exception e) {
			this.maxHeight = null;
		}
		
		try {
			this.minWidth = Integer.parseInt(request.getParameter("minWidth"));
		}
		catch (Exception e) {
			this.minWidth = null;
		}
		
		try {
			this.maxWidth = Integer.parseInt(request.getParameter("maxWidth"));
		}
		catch (Exception e) {
			this.maxWidth = null;
		}

		
	}

	public String getGadgetType()
	{
		return gadgetType;
	}

	public void setGadgetType(String gadgetType)
	{
		this.gadgetType = gadgetType;
	}

	public String getGadgetId()
	{
		return gadgetId;
	}

	public void setGadgetId(String gadgetId)
	{
		this.gadgetId = gadgetId;
	}

	public String getContainerGadgetId()
	{
		return containerGadgetId;
	}

	public void setContainerGadgetId(String containerGadgetId)
	{
		this.containerGadgetId = containerGadgetId;
	}

	public String getDashboardId()
	{
		return dashboardId;
	}

	public void setDashboardId(String dashboardId)
	{
		this.dashboardId = dashboardId;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public String getUserPrefs()
	{
		return userPrefs;
	}

	public void setUserPrefs(String userPrefs)
	{
		this.userPrefs = userPrefs;
	}

	public String getUiPrefs()
	{
		return uiPrefs;
	}

	public void setUiPrefs(String uiPrefs)
	{
		this.uiPrefs = uiPrefs;
	}

	public String getChartId()
	{
		return chartId;
	}

	public void setChartId(String chartId)
	{
		this.chartId = chartId;
	}

	public String getTitleImageName()
	{
		return titleImageName;
	}

	public void setTitleImageName(String titleImageName)
	{
		this.titleImageName = titleImageName;
	}

	public String getEditTitleImagePath()
	{
		return editTitleImagePath;
	}

	public void setEditTitleImagePath(String editTitleImagePath)
	{
		this.editTitleImagePath = editTitleImagePath;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public String getUiPrefsString()
	{
		return uiPrefsString;
	}

	public void setUiPrefsString(String uiPrefsString)
	{
		this.uiPrefsString = uiPrefsString;
	}

	public String getGadgetName()
	{
		return gadgetName;
	}

	public void setGadgetName(String gadgetName)
	{
		this.gadgetName = gadgetName;
	}

	public String getOriginalGadgetId()
	{
		return originalGadgetId;
	}

	public void setOriginalGadgetId(String originalGadgetId)
	{
		this.originalGadgetId = originalGadgetId;
	}

	public Integer getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(Integer minHeight) {
		this.minHeight = minHeight;
	}

	public Integer getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(Integer maxHeight) {
		this.maxHeight = maxHeight;
	}

	public Integer getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(Integer minWidth) {
		this.minWidth = minWidth;
	}

	public Integer getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(Integer maxWidth) {
		this.maxWidth = maxWidth;
	}
}
