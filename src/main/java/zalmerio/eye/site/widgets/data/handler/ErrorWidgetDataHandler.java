package zalmerio.eye.site.widgets.data.handler;

import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Produces no data of its own. It returns whatever error details were set on the handler, and
 * caching is off so each request reads the current values.
 */
public class ErrorWidgetDataHandler extends WidgetDataHandler {
	
	public final static String PARAM_XPLG_URL = "errorMessage";
	
	/**
	 * Stays -1 until setErrorType is called.
	 */
	protected int errorType = -1;
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;
	
	public ErrorWidgetDataHandler () {
		
	}
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest (WidgetDataRequest wdr) {
		
		WidgetDataHandlerRequest whdr = new WidgetDataHandlerRequest(wdr);
		
		//no cache
		whdr.setUseCache(false);
		
		//basic WidgetDataHandlerRequest setup
		updateBasicWidgetDataHandlerRequest(wdr, whdr);
		
		
					
		return whdr;
		
	}
	
	@Override
	protected UIDataResult createWidgetUIData (WidgetDataHandlerRequest whdr) {
		// The fields are read at call time, so values set after the request was created still
		// appear in the result.
		UIDataResult dr = new UIDataResult();
		
		//copy the configured error details into the result
		dr.setErrorMessage(getErrorMessage());
		dr.setErrorQuery(getErrorQuery());
		dr.setErrorTitle(getErrorTitle());
		dr.setErrorType(getErrorType());
		
		return dr;
	}
	
	@Override
	protected int getWidgetDataResponseType (WidgetDataHandlerRequest whdr) {
		
		return RESPONSE_TYPE_ERROR;
		
	}
	
	/**
	 * @return the errorType
	 */
	public int getErrorType () {
		return errorType;
	}

	/**
	 * @param errorType the errorType to set
	 */
	public void setErrorType (int errorType) {
		this.errorType = errorType;
	}
	
	

	/**
	 * @return the errorTitle
	 */
	public String getErrorTitle () {
		return errorTitle;
	}

	/**
	 * @param errorTitle the errorTitle to set
	 */
	public void setErrorTitle (String errorTitle) {
		this.errorTitle = errorTitle;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage () {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage (String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the errorQuery
	 */
	public String getErrorQuery () {
		return errorQuery;
	}

	/**
	 * @param errorQuery the errorQuery to set
	 */
	public void setErrorQuery (String errorQuery) {
		this.errorQuery = errorQuery;
	}

	

}
