/*
 * Log task whose database data source takes its SQL from an inline Query element, with request
 * attributes substituted before the log is used. setConfiguration and getConfiguration carry the
 * query as a CDATA child.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowDbLogTask extends WidgetFlowLogTask {
	public static final String QUERY_ELE = "Query";
	
	
	protected String query = null;
	
	public WidgetFlowDbLogTask ()
	{
		
	}
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (getQuery()!= null && getQuery().length() > 0)
		{
			// CDATA keeps characters such as < in the SQL from needing escapes.
			Element e = XMLUtil.createCDataElementValue(doc,QUERY_ELE, getQuery());
			elem.appendChild(e);
		}
		
		return elem;
		
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		Element e = XMLUtil.getFirstElementByTagName(elem,QUERY_ELE);
		if (e != null)
		{
			String query = XMLUtil.getElementData(e);
			setQuery(query);
			
		}
		
	}
	/**
	 * When the configured query is empty, the data source's own SQL is used instead and still goes
	 * through substitution. Without an online DB data source, the log from the parent is returned
	 * unchanged.
	 */
	protected LogBrowsingManager createLog(WidgetFlowRequest request)
	{

		LogBrowsingManager result = super.createLog(request);
		OnlineDBDataSource ds  = DatabaseAdminHelper.getOnlineDataSource(result);
		if (ds != null)
		{
			String sql = this.query;
			if (sql == null || sql.length() == 0)
			{
				sql = ds.getSql();
			}
			if (sql != null)
			{
				sql = request.replaceAttributes(sql, true);
				ds.setSql(sql);
			}
		}
		return result;
	}
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	

}
