/*
 * Runs a search through the "searchAPI" widget action and returns its result as parsed JSON. The
 * request's query, interval, record limit and extra parameters are passed to the action, together
 * with the user context and application root. When the action writes its result to a file, the
 * file size is checked against a limit. That limit comes from a share of the JVM's maximum heap
 * and an absolute byte size. Too large a file yields a message string; otherwise the file is read
 * line by line, XML declaration lines are dropped, and the text is parsed as JSON. Any other
 * outcome returns null.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.actions.WidgetActionExecuter;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.computationDataModel.pojo.ComputationDataModelGetter;
import zalmerio.middleware.bl.search.pojo.DirectSearchAPIRequest;

public class DirectSearchAPIBEExecuter extends BEExecuter {

	protected String modelKey;
	protected ComputationDataModelGetter computationDataModelGetter;
	private HttpServletRequest request;
	DirectSearchAPIRequest directSearchAPIRequest;

	public DirectSearchAPIBEExecuter(HttpServletRequest request, DirectSearchAPIRequest directSearchAPIRequest) {
		this.request = request;
		this.directSearchAPIRequest = directSearchAPIRequest;
	}

	@Override
	protected Object executeProcess() throws Exception {

		WidgetActionExecuter executer = ZalmeRioWidgetsManager.getIntsance().createActionExecuter("searchAPI");
		WidgetActionRequest req = new WidgetActionRequest();
		// putAll comes last, so entries in the request's own params replace these three named keys
		// when they share a name.
		req.getParams().put("searchQuery", directSearchAPIRequest.getSearchQuery());
		req.getParams().put("fixedInterval", directSearchAPIRequest.getFixedInterval());
		req.getParams().put("maxNumOfRecords", String.valueOf(directSearchAPIRequest.getMaxNumOfRecords()));
		req.getParams().putAll(directSearchAPIRequest.getParams());
		req.setResultType("json");
		req.setResultFormat("json");
		req.setAbortOn(-1);
		req.setContext(UserEnvironment.getUserContext(request));
		req.setBaseUrl(SiteUtil.getApplicationRoot(request));
		UserEnvironment.getUserEnvironment(request);

		try {
			// A null response gives null to the caller.
			WidgetActionResponse res = executer.executeAction(req, -1L);
			if (res == null) {
				return null;
			}
			res.getNumberOfResults();
			// Only file results are handled; data of any other type, or a file that no longer
			// exists, falls through to the final null.
			if (res.getData() != null) {
				if (res.getData() instanceof File) {
					File f = (File) res.getData();
					if (f.exists()) {
						long resultSize = f.length();
						long resultSizeLimit = -1;
						
						long resultMaxSizePercentage = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.API.resultMaxSizePercentage",1);
						long resultMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.API.resultMaxSize", 10485760);
						// A positive per-request size in megabytes overrides the configured
						// absolute limit, e.g. 50 gives 50*1024*1024 = 52428800 bytes.
						if(directSearchAPIRequest.getMaxSizeInMb() > 0) {
							resultMaxSize = directSearchAPIRequest.getMaxSizeInMb()*1024*1024L;
						}
						boolean memoryPercentageOverflow = false;
						// the effective limit is the smaller of the memory percentage limit and the absolute size limit
						if((resultMaxSizePercentage >0 && resultMaxSizePercentage < 100) || resultMaxSize > 0 ) 	{	
							long resultSizeLimitPercentage = -1;
							// A percentage of 0, 100 or more disables the heap-based limit.
							if(resultMaxSizePercentage >0 && resultMaxSizePercentage < 100) {
								long maxMemory =  Runtime.getRuntime().maxMemory(); 
								resultSizeLimitPercentage = maxMemory * resultMaxSizePercentage / 100;
							}
							
							long resultSizeLimitMax = -1;
							if(resultMaxSize > 0) {
								resultSizeLimitMax = resultMaxSize;
							}
						
							if(resultSizeLimitPercentage != -1 && resultSizeLimitMax != -1) {
								if(resultSizeLimitPercentage < resultSizeLimitMax) {
									memoryPercentageOverflow = true;
								}
								resultSizeLimit = Math.min(resultSizeLimitPercentage, resultSizeLimitMax);
							}
							else if(resultSizeLimitPercentage != -1) {
								resultSizeLimit = resultSizeLimitPercentage;
							}
							else {
								resultSizeLimit = resultSizeLimitMax;
							}						
						}						
						// A limit of zero or less means no size check; an oversized result comes
						// back as a plain message string, not JSON.
						if(resultSizeLimit > 0 && resultSize > resultSizeLimit) {
							return "Result size is larger than the limit of "+resultSizeLimit+" bytes; "+(memoryPercentageOverflow?" Consider adjusting widgets.API.resultMaxSizePercentage":"");
						}
						
						// The file type is judged only by the name ending; newlines are kept only
						// for non-XML output, and a property can turn them off.
						boolean isXml = f.getName().endsWith("xml");
						boolean addNewLineCharacter = !isXml && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.API.csv.addNewLineCharacter", true);
						StringBuffer buffer = new StringBuffer();						
						BufferedReader reader = null;
						try {
							reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
							String line = null;
							while ((line = reader.readLine()) != null) {
								// XML declaration lines are skipped, so the remaining text can be
								// handed to the JSON parser.
								if(line.startsWith("<?xml")) {
									continue;
								}
								buffer.append(line);
								if(addNewLineCharacter) {
									buffer.append("\n");
								}
							}
						} catch (Exception e) {
							// Read errors are only printed; whatever was read up to the failure is
							// still parsed below.
							e.printStackTrace();
						} finally {
							if (reader != null) {
								reader.close();
							}
						}
						
						String data = buffer.toString();
						// An empty file yields an empty JSON array rather than null.
						if(StringUtil.isEmpty(data)) {
							return new JSONArray();
						}
						else {
							// Invalid JSON makes the parser throw, and the exception is passed to
							// the caller.
							return (new JSONParser()).parse(data);
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, including a JSON parse error, is passed on to the caller.
			throw e;
		}

		return null;
	}

	public String getModelKey() {
		return modelKey;
	}

	public void setModelKey(String modelKey) {
		this.modelKey = modelKey;
	}

	public ComputationDataModelGetter getComputationDataModelGetter() {
		return computationDataModelGetter;
	}

	public void setComputationDataModelGetter(ComputationDataModelGetter computationDataModelGetter) {
		this.computationDataModelGetter = computationDataModelGetter;
	}

}
