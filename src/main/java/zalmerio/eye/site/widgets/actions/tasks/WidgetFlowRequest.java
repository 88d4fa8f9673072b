/*
 * Carries the per-run data that flow tasks share. The attribute map is read and written by tasks,
 * for example log column values copied in and snapshot name templates expanded. Status, user
 * context, result type and result format all come from the action request, and each is null when
 * no action request is set.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidget;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.util.ZalmerioUtil;

public class WidgetFlowRequest  {
	
	/**
	 * Raw map. Keys must be Strings because replaceAttributes casts them, and values are expected
	 * to be a String or a String array.
	 */
	protected HashMap attributes = new HashMap();
	protected ZalmeRioWidget widget = null;
	protected WidgetActionRequest actionRequest = null;
	
	
	public HashMap getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap attributes) {
		this.attributes = attributes;
	}
	
	
	public JobStatus getStatus() {
		return actionRequest==null ? null : actionRequest.getStatus();
	}
	
	
	/**
	 * Each entry replaces every "[INPUT_key]" with its value. A String array is joined with a
	 * trailing space after each item, so {"a","b"} gives "a b ". A null value throws at toString.
	 * With clearUnusedAttributes, leftover placeholders are then removed, so "x[INPUT_y]z" becomes
	 * "xz".
	 */
	public String replaceAttributes(String text, boolean clearUnusedAttributes) {
		Iterator iterator = attributes.keySet().iterator();
		while ( iterator.hasNext()) {
			String key = (String)iterator.next();
			Object value = attributes.get(key);
			String val = value.toString();
			if ( value instanceof String[]) {
				val = "";
				String[] atts = (String[])value;
				for ( int i=0; i < atts.length; i++) {
					val += atts[i] + " ";
				}
			}
			text = ZalmerioUtil.replaceAll(text,"[INPUT_"+key+"]", val);
		}
		if ( clearUnusedAttributes ) {
			text = text.replaceAll("\\[INPUT_[^\\]]*\\]", "");
		}
		return text;
	}
	
	public ZalmeRioWidget getWidget() {
		return widget;
	}

	public void setWidget(ZalmeRioWidget widget) {
		this.widget = widget;
	}
	
	
	public UserContext getContext() {
		return actionRequest==null ? null : actionRequest.getContext();
	}

	public WidgetActionRequest getActionRequest() {
		return actionRequest;
	}

	public void setActionRequest(WidgetActionRequest actionRequest) {
		this.actionRequest = actionRequest;
	}
	
	public String getResultType() {
		return actionRequest==null ? null : actionRequest.getResultType();
	}

	public String getResultFormat() {
		return actionRequest==null ? null : actionRequest.getResultFormat();
	}

	
}
