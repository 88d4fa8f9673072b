/*
 * Answers a request message for an aggregated performance result. It reads a time window, a host
 * and an application list from the message properties, and maps the application names through two
 * XML name-converter files. It then looks up matching metadata ids and, when none exist, tries to
 * create them by running an application wizard with an SSH or Windows authentication account taken
 * from the address book. The answer goes into the inherited responseMessage, either as a list of
 * PRAggResult objects or as HTML filled from a template file. messageArrived reloads the converter
 * Properties before the lookup and wizard helpers read those shared fields. Audit text built from
 * the message properties passes through withoutPassword.
 */
package com.zalmerio.sdk.ext.mercury.pr.server.messaging;

import com.zalmerio.sdk.ext.mercury.pr.client.PRAggResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardRunner;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationAccountFilter;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.TelnetAccountFilter;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.MetaDataSearchQuery;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.ui.HealthViewFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class GetMercuryAggResultConsumerHandler extends ZalmerioMessageConsumerHandler {

	/**
	 * The pattern puts a literal "%20" where a space would be, so the formatted date can go
	 * straight into a URL query in getPRResult. There the "%" is rewritten again to "%25" along
	 * with the rest of the inner link.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy%20HH:mm:ss");
	
	/**
	 * Both templates are read from disk on every toHtml or createErrorHtml call, so edits to them
	 * take effect without reloading anything.
	 */
	public static final String PR_RESULT_TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ext/htmltemplates/prResultTemplate.html";
	public static final String ERROR_TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ext/htmltemplates/prErrorTemplate.html";
	
	/**
	 * These are the XML files that loadConverters reads into appNames and appNamesToWizardNames.
	 */
	public static final String APPS_NAMES_CONVERTER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ext/general/namesConverter.xml";
	public static final String APPS_WIZARD_NAMES_CONVERTER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/ext/general/appsToWizards.xml";	
	
	/**
	 * Expected layout: a NamesConverter element whose NameConverter children carry from and to
	 * attributes. Each pair becomes one Properties entry.
	 */
	public static final String NAMES_CONVERTER_TAG = "NamesConverter";
	public static final String NAME_CONVERTER_TAG = "NameConverter";
	public static final String FROM_ATT = "from";
	public static final String TO_ATT = "to";
	
	/**
	 * Markers searched for in template lines. The lines between a REPEAT_START line and a
	 * REPEAT_END line form a block that is emitted once per entry, and the two marker lines
	 * themselves are dropped from the output.
	 */
	public static final String ZALMERIO_BASE_TAG = "[ZALMERIO_BASE]";
	public static final String ZALMERIO_WEIGHT_TAG = "[ZALMERIO_WEIGHT]";
	public static final String ZALMERIO_LINK_TAG = "[ZALMERIO_LINK]";
	public static final String ZALMERIO_REPEAT_START = "[ZALMERIO_REPEAT_START]";
	public static final String ZALMERIO_REPEAT_END = "[ZALMERIO_REPEAT_END]";
	public static final String ZALMERIO_IF_APPS_START = "[ZALMERIO_IF_APPS_START]";
	public static final String ZALMERIO_IF_APPS_END = "[ZALMERIO_IF_APPS_END]";
	public static final String ZALMERIO_APPS_TAG = "[ZALMERIO_APPS]";
	public static final String ZALMERIO_IF_IPS_START = "[ZALMERIO_IF_IPS_START]";
	public static final String ZALMERIO_IF_IPS_END = "[ZALMERIO_IF_IPS_END]";	
	public static final String ZALMERIO_IPS_TAG = "[ZALMERIO_IPS]";
	public static final String ZALMERIO_MESSAGE_TAG = "[ZALMERIO_MESSAGE]";
	
	/**
	 * appNames maps incoming application names to the names used in metadata queries, and
	 * appNamesToWizardNames maps them to wizard ids. loadConverters replaces both with fresh
	 * objects on each message.
	 */
	protected Properties appNames;
	protected Properties appNamesToWizardNames;
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// verify is inherited. When it fails, this method writes nothing into responseMessage.
		if (!verify(message, null))
			return;			
		
		// Must run before updateApps and the metadata lookups, which read appNames.
		loadConverters();
		try {
			// Missing properties default to "0". A non-numeric value throws NumberFormatException,
			// which the catch below turns into an error response.
			long startTime = Long.parseLong(message.getPropertyStr("startTime", "0"));
			long endTime = Long.parseLong(message.getPropertyStr("endTime", "0"));
			long period = Long.parseLong(message.getPropertyStr("period", "0"));
			
			String ip = message.getPropertyStr("ip", null);
			String appsList = message.getPropertyStr("apps", null);
			String apps = updateApps(appsList, appNames);
			String user = message.getPropertyStr("authuser", null);
			String pwd = message.getPropertyStr("authpwd", null);
			String appPathsList = message.getPropertyStr("applicationpath", null);

						
			// Only the value -1 for both times asks for a window relative to now, derived from
			// timeUnit and timeQuantity. The "0" default does not trigger it.
			if (startTime == -1 && endTime == -1)
			{
				long[] times = getStartAndEnd(message);
				if (times != null && times.length == 2)
				{
					startTime = times[0];
					endTime = times[1];
				}
			}
			
			// Both still -1 means getStartAndEnd returned null. The request is audited and dropped
			// without setting any response data.
			if (startTime == -1 && endTime == -1) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
											 "CHANGE", 
											 "Mercury PM", "REPORTS", "Failed to get Mercury aggregation result " + withoutPassword(message.getProperties()) + " - " + "no start or end time supplied");
				if (log.isDebugEnabled())
					log.debug("Failed to get Mercury aggregation result " + withoutPassword(message.getProperties()) + " - " + "no start or end time supplied");
				return;
			}
			
			// This local formatter uses a real space because its output only goes into audit text.
			// A time of 0 is shown as "na".
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			String startTimeStr = (startTime != 0 ? sdf.format(new Date(startTime)) : 
				"na");
			String endTimeStr = (endTime != 0 ? sdf.format(new Date(endTime)) : 
				"na");
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
										 "CHANGE", 
										 "Mercury PM", "REPORTS", "get Mercury aggregation result " + withoutPassword(message.getProperties()) + ", from = " + startTimeStr + ", to = " + endTimeStr);
			
			// The result is null when no apps were given, which means no application filter. It is
			// an empty set when apps were given but nothing matched, and the next line relies on
			// that difference.
			HashSet metaDataIds = getMetaDataIdsListFromIpAndApps(apps, ip);
									
			boolean appsOk = metaDataIds == null || metaDataIds.size() > 0;
			boolean createdOk = true;
			
			// When no metadata matched, tries to create the applications through wizards and
			// queries once more only if every creation succeeded.
			if (!appsOk)
			{
				createdOk = createLogs(apps, ip, user, pwd, appPathsList);
				if (createdOk)
				{
					metaDataIds = getMetaDataIdsListFromIpAndApps(apps, ip);
					appsOk = metaDataIds == null || metaDataIds.size() > 0;
				}
			}
			
			if (!appsOk)
			{
				// A null result type is treated as "serialize" and gets an empty list, "html" gets
				// the error page, and any other type leaves the data unset.
				if (message.getResultType() == null || message.getResultType().equals("serialize"))
					responseMessage.setData(new ArrayList());					
				else if (message.getResultType().equals("html"))
				{
					responseMessage.setResultType(message.getResultType());						
					String html = createErrorHtml(ip, apps, message.getProperties());
					responseMessage.setData(html);
				}
				
				if (log.isDebugEnabled())
					log.debug("Failed to get computation results for " + withoutPassword(message.getProperties()));
									
				return;				
			}

			String zalmerioUrl = null;
			zalmerioUrl = message.getPropertyStr("zalmerioURL", null);
			new HealthViewModel();
			// createDateFilter returns null when both times are 0 or less, which leaves the filter
			// without a time restriction.
			DateFilter df = createDateFilter(startTime, endTime);
			HealthViewFilter filter = new HealthViewFilter();
			filter.setTimeFilter(df);
			Properties props = null;
			// The id set is applied only when it is non-empty. A null set leaves the filter
			// covering all applications.
			if (metaDataIds != null && metaDataIds.size() > 0)			
				filter.setIdsSet(metaDataIds);
			
			HealthViewResult currResult = null;
			ComputationResults multiResult = null;
			
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dashboard.createResults", false);
			
			if (currResult == null) {
				createEmptyResult(message.getResultType());
				return;
			}												
			
			ComputationResults[] results = null;
			
			if (results == null) {
				createEmptyResult(message.getResultType());
				return;
			}
			
			multiResult = results[0];
			long maxSteps = currResult.getSteps();
			if (period > 0 && maxSteps > period)
				return;
			
			ComputationResult r = multiResult.getAllResult();
			if (r == null) {
				createEmptyResult(message.getResultType());
				return;
			}
			ArrayList list = new ArrayList();
			// A period of 0 or less yields one aggregated entry. A positive period yields one
			// entry per slice returned by getResultsOverTime(period), and slices without an
			// aggregate result are skipped.
			if (period <= 0)
			{				
				PRAggResult result = getPRResult(multiResult, metaDataIds);
				if (result != null)
					list.add(result);
			}
			else
			{
				ComputationResults[] compResults = multiResult.getResultsOverTime(period);
				if (compResults != null)
				{
					for (int i=0; i<compResults.length; i++)
					{
						PRAggResult result = getPRResult(compResults[i], metaDataIds);
						if (result != null)
							list.add(result);
					}
				}
			}
						
			// Turns the relative dashboard links built by getPRResult into absolute ones using the
			// caller's zalmerioURL, when one is given.
			updateResultsLink(list, zalmerioUrl); 
			
			if (message.getResultType() == null || message.getResultType().equals("serialize"))
				responseMessage.setData(list);
			else if (message.getResultType().equals("html"))
			{
				responseMessage.setData(toHtml(list));
				responseMessage.setResultType(message.getResultType());
			}
		} catch (Exception e) {
			if (message != null && message.getProperties() != null) {
				log.error("Failed to generate health report using properties: " + withoutPassword(message.getProperties()), e);
				responseMessage.setError("Failed to generate health report using properties: " + message.getProperties(), e);
			} else {
				log.error("Failed to generate health report", e);
				responseMessage.setError("Failed to generate health report", e);
			}
		}
		
	
	}	
	
	/**
	 * Derives a window that ends now. For example, timeUnit "h" with timeQuantity "2" gives tq = 2
	 * * 1000 * 3600 = 7,200,000 ms, so start is now minus 7,200,000. Each failure writes an audit
	 * entry and returns null, which makes the caller drop the request.
	 */
	protected long[] getStartAndEnd(ZalmeRioMessage message)
	{
		
		if (message == null)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					 "CHANGE", 
					 "Mercury PM", "REPORTS", "No time unit and quantity supplied");
			return null;
		}		
		
		String timeUnit = message.getPropertyStr("timeUnit", null);
		if (timeUnit == null)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					 "CHANGE", 
					 "Mercury PM", "REPORTS", "No time unit and quantity supplied");
			return null;			
		}
		
		// Matching ignores case. The units h, m and d give 3600, 60 and 86400 seconds, and
		// anything else maps to 0, which is rejected just below.
		int tu = (timeUnit.equalsIgnoreCase("h") ? 3600 : (timeUnit.equalsIgnoreCase("m") ? 60 : (timeUnit.equalsIgnoreCase("d") ? 3600 * 24 : 0)));
		if (tu == 0)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					 "CHANGE", 
					 "Mercury PM", "REPORTS", "Wrong time unit supplied: " + timeUnit);
			return null;						
		}
		
		String timeQuantity = message.getPropertyStr("timeQuantity", null);
		if (timeQuantity == null)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					 "CHANGE", 
					 "Mercury PM", "REPORTS", "No time quantity supplied");
			return null;			
		}	
		
		long tq = 0;
		try
		{
			// Uses Integer.parseInt, so a quantity outside int range or with a fraction fails
			// here, even though tq is a long.
			tq = Integer.parseInt(timeQuantity);
		}
		catch (Exception e)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					 "CHANGE", 
					 "Mercury PM", "REPORTS", "Could not parse time quantity: " + timeQuantity);
			return null;						
		}
		
		// tq is a long, so tq * 1000 is computed in long arithmetic. The largest int quantity in
		// days, about 2.1e9 * 86,400,000, stays within long range.
		tq = tq * 1000 * tu;
		long end = System.currentTimeMillis();
		long start = end - tq;
		return new long[] {start, end};		
	}
	
	/**
	 * Reports "nothing found" in the requested format. For "html", toHtml returns the fixed text
	 * "<br>weight = 0<br>" for an empty list without reading the template.
	 */
	protected void createEmptyResult(String resultType)
	{
		if (resultType == null || resultType.equals("serialize"))
			responseMessage.setData(new ArrayList());
		else if (resultType.equals("html"))
		{
			responseMessage.setData(toHtml(new ArrayList()));
			responseMessage.setResultType(resultType);
		}		
	}
	
	/**
	 * Queries metadata by host and/or application, leaving out whichever is null. Each returned id
	 * is cast to String and prefixed, so id "42" becomes "Application-42". Returns null when both
	 * arguments are null or the query finds nothing.
	 */
	protected HashSet getMetaDatasByIpAndApp(String ip, String app)
	{
		if (ip == null && app == null)
			return null;						
				
		Properties props = new Properties();
		
		if (ip != null)
			props.setProperty("host", ip);
		
		if (app != null)
			props.setProperty("application", app);
		
		MetaDataSearchQuery query = new MetaDataSearchQuery(props);
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();			
		HashSet metaDatas = metaDataMgr.getMetaDatasByQuery(query, true);
		if (metaDatas == null || metaDatas.isEmpty())
			return null;
		
		HashSet result = new HashSet();
		Iterator it = metaDatas.iterator();
		while (it.hasNext())
		{
			String mdId = (String)it.next();
			result.add("Application-" + mdId);
		}
		
		return result;				
	}
	
	/**
	 * Rewrites each comma-separated name that is a key in prop and keeps the others as they are.
	 * For example, "a,b" with a mapped to x gives "x,b". Names are not trimmed, so " b" does not
	 * match a key "b".
	 */
	protected String updateApps(String apps, Properties prop)
	{
		if (apps == null || prop == null || prop.isEmpty())
			return apps;
		
		StringBuffer sb = new StringBuffer();
		String[] applications = apps.split(",");
		for (int i=0; i<applications.length; i++)
		{		
			if (i > 0)
				sb.append(",");
				
			if (prop.getProperty(applications[i]) != null)
				sb.append(prop.getProperty(applications[i]));
			else
				sb.append(applications[i]);					
		}		
		
		return sb.toString();
	}
	
	/**
	 * Returns true for a null or empty list. Otherwise it returns false as soon as one
	 * comma-separated name has no metadata entry.
	 */
	protected boolean checkApps(String apps)
	{
		if (apps != null && apps.length() > 0)
		{
			
			String[] applications = apps.split(",");
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();			
			for (int i=0; i<applications.length; i++)
			{
				if (metaDataMgr.getMetaData(applications[i]) == null)
				{
					return false;
				}
			}
		}
		
		return true;		
	}
	
	/**
	 * Returns the union of ids over all listed applications, with duplicates collapsed by the
	 * HashSet. Each name is looked up in appNames once more, so a name that updateApps already
	 * converted changes again only if the converted name is itself a key.
	 */
	protected HashSet getMetaDataIdsListFromIpAndApps(String apps, String ip)
	{				
		HashSet metaDatasSet = new HashSet();		
				
		if (apps != null && apps.length() > 0)
		{			
			String[] applications = apps.split(",");			
			for (int i=0; i<applications.length; i++)
			{
				String app = appNames.getProperty(applications[i]);
				if (app == null)
					app = applications[i];
				
				HashSet set = null;
				if ((set = getMetaDatasByIpAndApp(ip, app)) != null)
					metaDatasSet.addAll(set);
			}
			
			return metaDatasSet;			
		}
		
		return null;
	}
	
	/**
	 * Copies template lines outside the repeat block with a newline and buffers the lines inside
	 * it. At the end marker, it emits the buffered block once per result, replacing the link tag
	 * with the escaped link and the weight tag with String.valueOf(weight), so 3 is rendered as
	 * "3.0". A block with no end marker is never emitted.
	 */
	protected String toHtml(ArrayList results)
	{
		if (results == null || results.size() == 0)
			return "<br>weight = 0<br>";
		
		boolean inLoop = false;
		StringBuffer sb = new StringBuffer();
		StringBuffer resultBuffer = new StringBuffer();
		File f = new File(PR_RESULT_TEMPLATE_FILE);
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				if (!inLoop)
				{
					if (line.indexOf(ZALMERIO_REPEAT_START) == -1)
						sb.append(line + "\n");
					else
					{
						inLoop = true;
						continue;
					}
				}
				else
				{				
					if (line.indexOf(ZALMERIO_REPEAT_END) != -1)
					{
						inLoop = false;
						String tmp = resultBuffer.toString();
						for (int i=0; i<results.size(); i++)
						{
							PRAggResult result = (PRAggResult)results.get(i);
							String link = escapeHtml(result.getReturnLink());
							double weight = result.getWeight();
							String entry = ZalmerioUtil.replaceAll(tmp, ZALMERIO_LINK_TAG, link);
							entry = ZalmerioUtil.replaceAll(entry, ZALMERIO_WEIGHT_TAG, String.valueOf(weight));
							
							sb.append(entry);
						}
					}
					else				
						resultBuffer.append(line + "\n");
				}
			}
			
			return sb.toString();				
		}
		catch (Exception e)
		{
			for (int i=0; i<results.size(); i++)
			{
				PRAggResult result = (PRAggResult)results.get(i);
				String link = escapeHtml(result.getReturnLink());
				sb.append("Aggregation PR result:<br>");
				sb.append("weight = " + result.getWeight() + "<br>");
				sb.append("link = <a href=\"" + link + "\">" + link + "</a><br>");			
			}
							
			return sb.toString();
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception e)
			{				
				log.error("Failed to create html result", e);
				return null;
			}			
		}				
	}
	
	/**
	 * Fills the error template. Lines outside the repeat block get the link tag replaced by the
	 * escaped root.html link and the weight tag replaced by "-1". The block is repeated once per
	 * parameter line with the message tag, and the password is never among those lines. A read
	 * failure returns whatever was built so far.
	 */
	protected String createErrorHtml(String ips, String apps, Properties prop)
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer resultBuffer = new StringBuffer();
		File f = new File(ERROR_TEMPLATE_FILE);
		boolean inLoop = false;
		BufferedReader br = null;
		
		String zalmerioUrl = prop.getProperty("zalmerioURL", null);
		String user = prop.getProperty("authuser", null);
		String appPathsList = prop.getProperty("applicationpath", null);
		String ip = prop.getProperty("ip", null);
		
		// The whole apps string is used as one key, so a comma-separated list maps to a wizard id
		// only when an entry's from attribute equals the entire list.
		String wizardId = (appNamesToWizardNames == null ? null : appNamesToWizardNames.getProperty(apps));
		if (wizardId == null)
			wizardId = apps;
		
		List params = new LinkedList();
		if (wizardId != null)
			params.add("application: " + wizardId);
		if (ip != null)
			params.add("ip: " + ip);
		if (appPathsList != null)
			params.add("application path: " + appPathsList);
		if (user != null)
			params.add("user: " + user);
		
		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				if (!inLoop)
				{
					if (line.indexOf(ZALMERIO_REPEAT_START) == -1)
					{
						if (line.indexOf(ZALMERIO_LINK_TAG) != -1)
						{
							String link = escapeHtml(updateLink("root.html", zalmerioUrl)); 
							if (line.indexOf(ZALMERIO_LINK_TAG) != -1)
								line = ZalmerioUtil.replaceAll(line, ZALMERIO_LINK_TAG, link);
						}
						
						if (line.indexOf(ZALMERIO_WEIGHT_TAG) != -1)
						{
							line = ZalmerioUtil.replaceAll(line, ZALMERIO_WEIGHT_TAG, "-1");
						}
						sb.append(line + "\n");
					}
					else
					{
						inLoop = true;
						continue;
					}
						
				}
				else
				{				
					if (line.indexOf(ZALMERIO_REPEAT_END) != -1)
					{						
						inLoop = false;
						String tmp = resultBuffer.toString();
						for (int i=0; i<params.size(); i++)
						{
							String param = escapeHtml((String)params.get(i));
							String s = ZalmerioUtil.replaceAll(tmp, ZALMERIO_MESSAGE_TAG, param);
							sb.append(s);
						}
					}
					else				
						resultBuffer.append(line + "\n");
				}
			}
			
			return sb.toString();
		}
		catch (Exception e)
		{
			return sb.toString();
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (Exception e)
			{				
				log.error("Failed to create error html", e);
				return null;
			}			
		}
		
	}
	
	/**
	 * Prefixes base to each link that is non-empty and does not start with "http", adding a "/"
	 * first if needed. For example, base "B" turns "componentAction.jsp?..." into
	 * "B/componentAction.jsp?...". The results are changed in place.
	 */
	protected void updateResultsLink(ArrayList results, String base)
	{
		if (results == null || results.size() == 0 || base == null || base.length() == 0)
			return;
		
		if (base.length() > 0 && !base.endsWith("/"))
			base += "/";
		
		for (int i=0; i<results.size(); i++)
		{
			PRAggResult result = (PRAggResult)results.get(i);
			String link = result.getReturnLink();
			if (link != null && link.length() > 0 && !link.startsWith("http"))
			{
				link = base + link;
				result.setReturnLink(link);
			}
		}
	}
	
	/**
	 * Applies the same rule as updateResultsLink to a single link. Unlike that method, it returns
	 * null when base is missing, instead of leaving the link unchanged.
	 */
	protected String updateLink(String link, String base)
	{
		if (base == null || base.length() == 0)
			return null;
		
		if (base.length() > 0 && !base.endsWith("/"))
			base += "/";
		
		if (link != null && link.length() > 0 && !link.startsWith("http"))
			link = base + link;
		
		return link;
	}
	
	/**
	 * Returns null when neither time is positive. Otherwise it sets only the bounds that are
	 * positive, so a zero start gives a filter with only a maximum date.
	 */
	protected DateFilter createDateFilter(long startTime, long endTime) {
		if (startTime <= 0 && endTime <= 0)
			return null;
		
		DateFilter df = new DateFilter();
		df.setColInd(0);
		if (startTime > 0)
			df.setMinDate(new Date(startTime));
		if (endTime > 0)
			df.setMaxDate(new Date(endTime));
		df.setTimeOpType(1);
		
		return df;		
	}
	
	/**
	 * A separate path that is not the messageArrived override. It collects the computation results
	 * of the "HealthSummary" report runtime for the window under a root MultiComputationResults
	 * with a "global" maxWeight logic definition, then builds PRAggResult entries without id
	 * filtering. Early exits leave the response unset, and exceptions are only printed.
	 */
	public void messageArrived_(ZalmeRioMessage message) {
		
		if (!verify(message, null))
			return;						
		
		try {
			long startTime = Long.parseLong(message.getPropertyStr("startTime", "0"));
			long endTime = Long.parseLong(message.getPropertyStr("endTime", "0"));
			long period = Long.parseLong(message.getPropertyStr("period", "0"));
			
			HealthReport report = (HealthReport) ReportsManager.getInstance().getReportById("HealthSummary", true);
			if (report == null) {
				return;
			}
			HealthReportRuntime reportRuntime = (HealthReportRuntime) report.getReportRunimteByTime(startTime, endTime);
			if (reportRuntime == null) {
				return;
			}
			HealthSubReportRuntime subRuntime = reportRuntime.getHealthSubReportRuntime();
			if (subRuntime == null)
			{
				return;
			}
			
			MultiComputationResults multiResult = new MultiComputationResults();
			multiResult.setId("root");
			multiResult.setName("root");
			multiResult.setType("root");
			multiResult.setStartTime(startTime);
			multiResult.setEndTime(endTime);
			ComputationResults[] results = subRuntime.getComputationResults();
			long maxSteps = 0L;
			if (results != null)
			{
				for (int i=0; i<results.length; i++)
				{
					// Each member's steps are read after its updateData call, and the largest
					// value is kept for the period check below.
					results[i].updateData();
					if (results[i].getSteps() > maxSteps)
						maxSteps = results[i].getSteps();
					multiResult.addMemeberResult(results[i]);
				}
			}
			
			// When the finest member step is larger than the requested period, nothing is
			// returned.
			if (period > 0 && maxSteps > period)
				return;
			
			multiResult.setSteps(period);
			LogicDefData logicDef = new LogicDefData("global", "maxWeight");
			multiResult.setLogicDef("global", logicDef);
			multiResult.updateData();
			
			ComputationResult r = multiResult.getAllResult();
			if (r == null) {
				return;
			}
			
			ArrayList list = new ArrayList();
			if (period <= 0)
			{				
				PRAggResult result = getPRResult(multiResult, null);
				if (result != null)
					list.add(result);
			}
			else
			{
				ComputationResults[] compResults = multiResult.getResultsOverTime(period);
				if (compResults != null)
				{
					for (int i=0; i<compResults.length; i++)
					{
						PRAggResult result = getPRResult(compResults[i], null);
						if (result != null)
							list.add(result);
					}
				}
			}
			
			responseMessage.setData(list);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}	
	
	/**
	 * Copies start, end and weight from the aggregate result and builds a relative dashboard link.
	 * With no times and no id set, the link points at the plain dashboard page. Otherwise it adds
	 * the date range and, when ids are given, the ids joined with "|" in HashSet iteration order.
	 */
	protected PRAggResult getPRResult(ComputationResults results, HashSet metaDataIds)
	{
		ComputationResult r = results.getAllResult();
		if (r == null)
			return null;
		
		PRAggResult result = new PRAggResult();
		result.setStartTime(r.getStartTime());
		result.setEndTime(r.getEndTime());
		result.setWeight(r.getWeight());
		
		// The current time is added as a timestamp parameter, so two calls never build the same
		// link text unless they fall in the same millisecond.
		String link = "componentAction.jsp?selectedCompId=Dashboard&timestamp=" + System.currentTimeMillis() + "&forward=root.jsp?mainPage=";
		if (r.getStartTime() <= 0 && r.getEndTime() <= 0 && metaDataIds == null)
			link += "dashboard/sysHealth/dashboardAction.jsp";
		else
		{
			String l = "dashboard/sysHealth/dashboardAction.jsp&allTypes=true&Dates=true&quickDateFilter=true&DateMinimum=" + dateFormat.format(new Date(r.getStartTime())) +
						"&DateMaximum=" + dateFormat.format(new Date(r.getEndTime()));
			if (metaDataIds != null)
			{
				StringBuffer metaDataIdsList = new StringBuffer();
				Iterator it = metaDataIds.iterator();
				while (it.hasNext())
				{
					if (metaDataIdsList.length() > 0)
						metaDataIdsList.append("|");
					metaDataIdsList.append((String)it.next());
				}
				l = l + "&" + "apps" + "=" + metaDataIdsList.toString(); 					
			}			
			// "%" is escaped before "&". The reverse order would turn each "%26" into "%2526".
			// Together the two replacements make the whole inner path one value of the outer
			// mainPage parameter.
			l = ZalmerioUtil.replaceAll(l, "%", "%25");			
			l = ZalmerioUtil.replaceAll(l, "&", "%26");
			link += l;
		}
		
		result.setReturnLink(link);
		return result;			
	}
	
	/**
	 * Fresh Properties objects are built on every call, so entries removed from a file disappear
	 * on the next message. A file that yields no parsed document leaves its map empty.
	 */
	protected void loadConverters()
	{
		appNames = new Properties();
		loadNamesConverter(appNames, APPS_NAMES_CONVERTER_FILE);
		
		appNamesToWizardNames = new Properties();
		loadNamesConverter(appNamesToWizardNames, APPS_WIZARD_NAMES_CONVERTER_FILE);		
	}
	
	/**
	 * Reads only the first NamesConverter element. Entries missing either attribute are skipped,
	 * and a repeated from value overwrites the earlier one.
	 */
	protected void loadNamesConverter(Properties prop, String fileName)
	{
		Document doc = XMLUtil.parseXML(fileName);
		if (doc == null)
			return;
		
		NodeList nl = doc.getElementsByTagName(NAMES_CONVERTER_TAG);
		Element elem = (Element)nl.item(0);
		if (elem != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(elem,
					NAME_CONVERTER_TAG);
			for (int i=0; i<list.size(); i++)
			{
				Element e = (Element)list.get(i);
				if (e != null)
				{
					String from = XMLUtil.getAttribute(e, FROM_ATT, null);
					String to = XMLUtil.getAttribute(e, TO_ATT, null);
					if (from != null && to != null)
						prop.setProperty(from, to);
				}
			}
		}						
	}
	
	/**
	 * Pairs applications and paths by index. For example, "a,b" with "/x,/y" runs the wizard for a
	 * with /x, then for b with /y. The counts must match, and the method stops at the first
	 * failure without undoing earlier creations. String.split drops trailing empty pieces, so
	 * "a,b," counts as two names.
	 */
	private boolean createLogs(String appsList, String host, String user, String pwd, String appPathsList)
	{
		if (appsList == null || appPathsList == null)
			return false;
		
		String[] apps = appsList.split(",");
		String[] paths = appPathsList.split(",");
		
		if (apps.length == 0 || paths.length == 0 || apps.length != paths.length)
			return false;
		
		boolean suc = true;
		for (int i=0; i<apps.length; i++)
		{
			suc = createFromWizard(apps[i], host, user, pwd, paths[i]);
			if (!suc)
				return false;						
		}
		
		return suc;
	}
	
	/**
	 * Runs a wizard only when no metadata exists yet for this application on this host. Otherwise
	 * it returns false. The account may be null when credentials are missing, and the wizard is
	 * still run. createAccount may rewrite appPath into a share path.
	 */
	private boolean createFromWizard(String application, String host, String user, String pwd, String appPath)
	{
		if (application == null || appPath == null || host == null)
			return false;
		
		Properties props = new Properties();
		props.setProperty("application", application);
		props.setProperty("host", host);
		
		MetaDataSearchQuery mdQuery = new MetaDataSearchQuery(props);
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();			
		
		HashSet metaDatas = metaDataMgr.getMetaDatasByQuery(mdQuery, false);
		if (metaDatas == null || metaDatas.size() == 0)
		{
			AccountWrapper wrapper = createAccount(host, user, pwd, appPath);
			Account acc = null;
			if (wrapper != null)
			{
				acc = wrapper.acc;
				appPath = wrapper.appPath;
			}
			
			ApplicationWizardExecutionQuery query = new ApplicationWizardExecutionQuery();
			String wizardId = (appNamesToWizardNames == null ? null : appNamesToWizardNames.getProperty(application)); 
			if (wizardId == null)
				wizardId = application;
			query.setWizardId(wizardId != null ? wizardId : application);
			query.setHost(host);
			query.setAppRoot(appPath);
			query.setWizardsBaseDirectory(Configuration.ZALMERIO_SITE_ROOT);
			query.setAccount(acc);
			ApplicationWizardRunner runner = new ApplicationWizardRunner();
			runner.setQuery(query);
			try
			{
				return runner.run();
			}
			catch (Throwable e)
			{
				log.error("Failed to create wizard " + query.toString(), e);
				return false;
			}			
		}
		else
			return false;
		
	}
	
	/**
	 * Carries the chosen account together with the application path, which createAccount may have
	 * rewritten.
	 */
	class AccountWrapper
	{
		Account acc;
		String appPath;
	}
	
	/**
	 * A path starting with "/" needs an SSH account on the host. An existing telnet-type account
	 * matching host, user and password is reused, and otherwise a new SSH account on port 22 is
	 * added to the address book. Other paths get a Windows authentication account matched by user
	 * and password only. Returns null when path, user or password is missing.
	 */
	protected AccountWrapper createAccount(String host, String user, String pwd, String appPath)
	{
		if (appPath == null || user == null || pwd == null)
			return null;

		AddressBook addBook = AddressBook.getInstance();
				
		if (appPath.startsWith("/"))
		{
			// ssh
			if (host != null)
			{
				List list = addBook.getAccountsByFilter(new TelnetAccountFilter());
				for (int i=0; list != null && i<list.size(); i++)
				{
					TelnetAccount acc = (TelnetAccount)list.get(i);
					if (acc != null && host.equals(acc.getNetAddress()) &&
							user.equals(acc.getUserName()) && pwd.equals(acc.getPassword()))
					{
						AccountWrapper result = new AccountWrapper();
						result.acc = acc;
						result.appPath = appPath;
						return result;
					}
				}
				
				TelnetAccount acc = new TelnetAccount();
				acc.setUserName(user);
				acc.setPassword(pwd);
				acc.setIsSsh(true);
				acc.setNetAddress(host);
				acc.setPort(22);
				acc.setAccountName("ssh " + host);
				addBook.addAccount(acc);
				AccountWrapper result = new AccountWrapper();
				result.acc = acc;
				result.appPath = appPath;
				return result;				
			}
			else
				return null;
		}
		else
		{
			// windows path, needs a windows authentication account
			Pattern p = Pattern.compile("\\w+:.+");
			Matcher m = p.matcher(appPath);
			if (m.matches()) {
				// Every ":" becomes "$" and the host is put in front. For example, "C:\app" on
				// host h becomes "\\h\C$\app". Paths that do not match the pattern are kept as
				// given.
				appPath = ZalmerioUtil.replaceAll(appPath, ":", "$");
				appPath = "\\\\" + host + "\\" + appPath;
			}
			
			List list = addBook.getAccountsByFilter(new WinAuthenticationAccountFilter());
			for (int i=0; list != null && i<list.size(); i++)
			{
				WinAuthenticationAccount acc = (WinAuthenticationAccount)list.get(i);
				if (acc != null && user.equals(acc.getUser()) && pwd.equals(acc.getPassword()))
				{
					AccountWrapper result = new AccountWrapper();
					result.acc = acc;
					result.appPath = appPath;
					return result;
				}
			}
			
			WinAuthenticationAccount acc = new WinAuthenticationAccount();
			acc.setUser(user);
			acc.setPassword(pwd);
			acc.setAccountName("auth " + user);
			addBook.addAccount(acc);
			AccountWrapper result = new AccountWrapper();
			result.acc = acc;
			result.appPath = appPath;
			return result;
		}		
	}
	
	/**
	 * Returns a copy without the "authpwd" key, so the message's own properties keep the password
	 * for later use.
	 */
	private static Properties withoutPassword(Properties props)
	{
		if (props == null)
			return null;
		Properties copy = new Properties();
		copy.putAll(props);
		copy.remove("authpwd");
		return copy;
	}
	
	/**
	 * Escapes the five HTML-special characters. For example, "a&b<c" becomes "a&amp;b&lt;c". Null
	 * stays null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	

}
