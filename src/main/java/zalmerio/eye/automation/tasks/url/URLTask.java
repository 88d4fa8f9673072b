/*
 * Task that requests the URL of an HTTP account from the address book and reads the whole
 * response, discarding its content. Property substitution is applied to the URL, and any query
 * string is re-encoded. The account id is stored as an attribute of the task's XML configuration
 * element, and updateTasks remaps it through an id mapping. execute registers before running and
 * unregisters in finally; if registration fails, the task returns before the try, so no unregister
 * happens.
 */
package zalmerio.eye.automation.tasks.url;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.site.SystemUserConext;

public class URLTask extends XpoTask
{
	/**
	 * Attribute name shared by setConfiguration and getConfiguration, so both sides read and write
	 * the same key.
	 */
	public final String	ATT_HTTP_ACC_ID	= "HttpAccountId";

	public final static String	TYPE_URL	= "url";

	private String				httpAccountId	= null;

	static Logger evtlog = Logger.getLogger("events");

	public URLTask()
	{
	}

	public String getHttpAccountId()
	{
		return httpAccountId;
	}

	public void setHttpAccountId(String httpAccountId)
	{
		this.httpAccountId = httpAccountId;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		setHttpAccountId(elem.getAttribute(ATT_HTTP_ACC_ID));
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.url.URLTask");
		elem.setAttribute(ATT_HTTP_ACC_ID, getHttpAccountId());
		return elem;
	}

	@Override
	public String getType()
	{
		return TYPE_URL;
	}

	@Override
	public String getDisplayType()
	{
		return "URL";
	}

	@Override
	public void execute()
	{
		if (isDisabled())
			return;

		// A false result ends the run here. The return precedes the try, so unRegister is not
		// reached.
		boolean canRun = register();
		if (!canRun)
		{
			log.error("Cannot execute task " + getName());
			return;
		}
		InputStream in = null;
		URL url = null;
		try
		{
			// An account of another type fails this cast; the ClassCastException is caught and
			// logged below.
			HttpAccount account = (HttpAccount) AddressBook.getInstance().getAccountById(getHttpAccountId());
			if (account != null && account.getUrl() != null)
			{
				url = account.getUrl();
				
				String urlStr = url.toString();
				urlStr = replaceStringfromProps(urlStr);
				
				// The property substitution may yield null, in which case the query is not
				// re-encoded.
				if(urlStr != null)
				{
					int index = urlStr.indexOf("?");
					if(index > -1 )
					{
						// Each name and value of the substituted query is encoded and the
						// separators are kept. For a?x=1 y the rebuilt URL
						// is a?x=1+y.
						String query = urlStr.substring(index + 1);
						query = encodeQuery(query); 
						urlStr = urlStr.substring(0,index);
						
						urlStr = urlStr + "?" + query;		
						// Only the first '?' splits the URL, so any later '?' becomes part of the
						// query and is encoded.
						url = new URL(urlStr);
					}
				}
				
				evtlog.info("[url] Connected to URL: "+ url);
				status.addStatus("[url] Connected to URL: "+ url);
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute HTTP task", "TASKS",
						"url is " + url);
				
				in = url.openStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				status.addStatus("Reading data...");
				// drain the response without using its content
				while (br.readLine() != null)
				{
				}
				in.close();

				url.openConnection();
			}
		}
		catch (Exception e)
		{
			// The URL is included when it was set before the failure.
			log.error("Failed to execute URL task" + (url != null ? " for " + url : ""), e);
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
					status.addStatus("Closing.");
				}
				catch (Exception e)
				{
				}
			unRegister();
		}
	}

	private static String encodeQuery(String query) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps empty trailing parts, so "a=1&" is rebuilt as "a=1&" rather than
		// losing the final separator.
		String[] params = query.split("&", -1);
		for (int i = 0; i < params.length; i++)
		{
			if (i > 0)
				sb.append('&');
			// Only the first '=' separates name from value. For example, "k=a=b" becomes
			// "k=a%3Db", and a part with no '=' is encoded whole.
			int eq = params[i].indexOf('=');
			if (eq > -1)
				sb.append(URLEncoder.encode(params[i].substring(0, eq), "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i].substring(eq + 1), "UTF-8"));
			else
				sb.append(URLEncoder.encode(params[i], "UTF-8"));
		}
		return sb.toString();
	}

	@Override
	public void updateTasks(PackingUnitIdsMaps idsMap)
	{
		if (idsMap != null)
		{
			if (httpAccountId != null)
			{
				// Ids with no entry in the mapping are left unchanged.
				if (idsMap.getAccountsIdsMapping().containsKey(httpAccountId))
				{
					httpAccountId = (String) idsMap.getAccountsIdsMapping().get(httpAccountId);
				}
			}
		}
	}

}
