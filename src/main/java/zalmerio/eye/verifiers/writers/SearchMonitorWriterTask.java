/*
 * Builds the extra key/value data for an alert from a search verifier result and hands it to an
 * AlertMonitorWriter. Column filters are read once from configuration into the static sets.
 * execute then fills one map in this order: risk and message, then task-data properties chosen by
 * those sets and the writer configuration, then start and end times, then alert tags, then the
 * entity JSON and result id. Keys written later replace earlier ones with the same name, so this
 * order decides which value wins.
 */
package zalmerio.eye.verifiers.writers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.verifiers.SearchVerifierResult;
import zalmerio.eye.verifiers.VerifierManager;

public class SearchMonitorWriterTask extends MonitorWriterTask
{
	/**
	 * Holds bracketed names such as "[host]". This matches the "[name]" form of the task-data
	 * property keys compared against it, as addExtraDataColumn shows when it looks up "[" + col +
	 * "]".
	 */
	public static final HashSet<String> ignoreColumnsSet = new HashSet<>();
	public static final HashSet<String> includeColumnsSet = new HashSet<>();
	public static final HashSet<String> ignoreAutoColumnsSet = new HashSet<>();
	
	/**
	 * Each property is split on commas and empty pieces are dropped. Pieces are not trimmed, so
	 * "a,,b" gives "[a]" and "[b]", but "a, b" gives "[a]" and "[ b]".
	 */
	static
	{
		String ignoreColumns = Configuration.getInstance().getPropertiesManager().getProperty("monitor.alerts.writer.ignoreColumns", "");
		if(ignoreColumns != null && ignoreColumns.length() > 0)
		{
			String[] cols = ignoreColumns.split(",");
			if(cols != null)
			{
				for(String col : cols)
				{
					if(col.length() > 0)
					{
						ignoreColumnsSet.add("[" + col + "]");
					}
				}
			}
		}
		
		String ignoreAutoColumns = Configuration.getInstance().getPropertiesManager().getProperty("monitor.alerts.writer.auto.ignoreColumns", "");
		if(ignoreAutoColumns != null && ignoreAutoColumns.length() > 0)
		{
			String[] cols = ignoreAutoColumns.split(",");
			if(cols != null)
			{
				for(String col : cols)
				{
					if(col.length() > 0)
					{
						ignoreAutoColumnsSet.add("[" + col + "]");
					}
				}
			}
		}
		
		String includeColumns = Configuration.getInstance().getPropertiesManager().getProperty("monitor.alerts.writer.includeColumns", "");
		if(includeColumns != null && includeColumns.length() > 0)
		{
			String[] cols = includeColumns.split(",");
			if(cols != null)
			{
				for(String col : cols)
				{
					if(col.length() > 0)
					{
						includeColumnsSet.add("[" + col + "]");
					}
				}
			}
		}
	}
	
	protected AlertMonitorWriter writer = null;
	
	@Override
	public void execute()
	{
		// Only a SearchVerifierResult is handled; any other result type makes this method do
		// nothing.
		if(getVerifier() != null && getVerifierResult() instanceof SearchVerifierResult)
		{
			MonitorWriterConfiguration writerConfiguration = getVerifier().getWriterConfiguration();
			
			TaskData data = getTaskData();
			if(data == null)
			{
				return;
			}
			
			SearchVerifierResult searchResult = (SearchVerifierResult)getVerifierResult();
			searchResult.getEvent();

			Map<String, Object> extraData = new HashMap<String, Object>();
			
			boolean addStartTime = true, addEndTime = true;
			
			if(writerConfiguration != null)
			{
				int alertRisk = writerConfiguration.getAlertRisk();
				// -1 in the writer configuration means no alert-specific risk was set, so the
				// verifier's own risk is used.
				if(alertRisk == -1) alertRisk = getVerifier().getRisk();
				
				extraData.put("monitorRisk", String.valueOf(alertRisk));
				extraData.put("monitorRiskTitle", String.valueOf(alertRisk));
				
				if(writerConfiguration.getAlertMessage() != null)
				{
					String message = replaceStringfromProps(writerConfiguration.getAlertMessage());
					extraData.put("monitorMessage", message);
				}
				
				if(data.getTaskDataProperties() != null)
				{
					boolean isAuto = writerConfiguration.isAutoColumns();
					
					Properties prop = data.getTaskDataProperties();
					if(prop != null)
					{
						for(Map.Entry<Object, Object> entry : prop.entrySet())
						{
							String key = entry.getKey().toString();
							
							// An included column is copied unless auto columns are on and it is
							// also in the auto-ignore set. The brackets are then stripped, so
							// "[host]" is stored as "host".
							if(!(isAuto && ignoreAutoColumnsSet.contains(key)) && includeColumnsSet.contains(key))
							{
								if(key.startsWith("["))
								{
									key = key.substring(1, key.length() - 1);
								}
								extraData.put(key, getValueString(entry.getValue()));
							}
						}
					}
					
					if(isAuto)
					{
						if(prop != null)
						{
							for(Map.Entry<Object, Object> entry : prop.entrySet())
							{
								String key = entry.getKey().toString();
								// In auto mode every remaining property goes in unless it is
								// ignored. Included columns are skipped here because the loop
								// above already handled them.
								if(!ignoreColumnsSet.contains(key) && !includeColumnsSet.contains(key))
								{
									if(key.startsWith("["))
									{
										key = key.substring(1, key.length() - 1);
									}
									extraData.put(key, getValueString(entry.getValue()));
								}
							}
						}
					}
					else
					{
						if(writerConfiguration.getAlertColumns() != null)
						{
							String[] cols = writerConfiguration.getAlertColumns();
							if(cols != null)
							{
								// Names starting with "predefined." are collected and resolved
								// through VerifierManager after the plain columns. That way their
								// values are written last and replace any plain column with the
								// same key.
								List<String> predefinedList = new ArrayList<String>();
								for(String col : cols)
								{
									if(col.startsWith("predefined."))
									{
										predefinedList.add(col);
									} 
									else
									{
										addExtraDataColumn(col, extraData, prop);
									}
								}
								
								if(!predefinedList.isEmpty())
								{
									predefinedList = VerifierManager.getInstance().getPredefinedColumns(predefinedList);
									if(predefinedList != null)
									{
										for(String col : predefinedList)
										{
											addExtraDataColumn(col, extraData, prop);
										}
									}
								}
							}
						}
					}
					
					String startTime = prop.getProperty("monitorStartTime");
					// A start time from the task data is used only if no column has already put
					// that key. When it is used, addStartTime turns false so the search result's
					// own start time does not replace it below.
					if(startTime != null && !extraData.containsKey("monitorStartTime"))
					{
						extraData.put("monitorStartTime", startTime);
						addStartTime = false;
					}
					String endTime = prop.getProperty("monitorEndTime");
					if(endTime != null && !extraData.containsKey("monitorEndTime"))
					{
						extraData.put("monitorEndTime", endTime);
						addEndTime = false;
					}
				}
				
				// Alert tags are applied after all columns, so a tag replaces a column with the
				// same key.
				Properties prop = writerConfiguration.getAlertTagsAsProperties();
				if(prop != null)
				{
					for(Map.Entry<Object, Object> entry: prop.entrySet())
					{
						String key = entry.getKey().toString();
						String value = getValueString(entry.getValue());
						extraData.put(key, value);
					}
				}
			}

			if(addStartTime && searchResult.getStartTime() > 0)
			{
				extraData.put("monitorStartTime", String.valueOf(searchResult.getStartTime()));
			}
			if(addEndTime && searchResult.getEndTime() > 0)
			{
				extraData.put("monitorEndTime", String.valueOf(searchResult.getEndTime()));
			}
			
			Map<String, Object> entetiesMap = searchResult.getEntetiesMap();
			if(writerConfiguration != null && entetiesMap != null && !entetiesMap.isEmpty())
			{
				// Entity columns come from the writer configuration, so entities are only written
				// when a writer configuration is present.
				String[] entetiesColumnsOrColumnsToCollect = writerConfiguration.getEntetiesColumnsOrColumnsToCollect();
				if(entetiesColumnsOrColumnsToCollect != null && entetiesColumnsOrColumnsToCollect.length > 0)
				{
					JSONArray arr = new JSONArray();
					
					// Each entity value longer than max + 3 characters is cut to max characters
					// plus "...". With the default 100, a 150-character value becomes 103
					// characters, while a 102-character value is kept whole. A max of 0 or less
					// turns the cut off.
					int max = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.alerts.writer.aentities.maxValueLength", 100);
					
					for(int i = 0; i < entetiesColumnsOrColumnsToCollect.length; i++)
					{
						String title = entetiesColumnsOrColumnsToCollect[i];
						JSONObject obj = new JSONObject();
						obj.put("title", title);
						Object o1 = entetiesMap.get(title);
						// An entity whose value is not a Collection still gets an entry, with a
						// title and no items.
						if(o1 instanceof Collection)
						{
							JSONArray colArr = new JSONArray();
							Collection col = (Collection)o1;
							for(Object value : col)
							{
								String str = value.toString();
								if(max > 0 && str.length() > max  + 3)
								{
									str = str.substring(0, max) + "...";
								}
								colArr.add(str);
							}

							obj.put("items", colArr);
						}
						arr.add(obj);
					}
					extraData.put("monitorEntities", arr.toJSONString());
				}
			}

			
			extraData.put("resultId", searchResult.getResultId());

			// A writer set through setWriter is used and left open for its owner to close. When
			// none is set, a writer is made just for this call and closed right after writing.
			AlertMonitorWriter writer = getWriter();
			boolean created = false;
			if(writer == null)
			{
				writer = new AlertMonitorWriter(getVerifier());
				created = true;
			}
			writer.writeResult(getVerifierResult(), extraData);
			if(created)
			{
				writer.close();
			}
		}
	}
	
	/**
	 * Looks up the column under its bracketed property key and stores the value under the bare
	 * name. It does nothing when col is itself in includeColumnsSet or the property is missing.
	 */
	protected void addExtraDataColumn(String col, Map<String, Object> extraData, Properties prop)
	{
		if(includeColumnsSet.contains(col))
		{
			return;
		}
		String value = prop.getProperty("[" + col + "]");
		if(value != null)
		{
			extraData.put(col, getValueString(value));
		}
	}
	
	/**
	 * Null gives an empty string. A List is joined with commas and its null elements are skipped,
	 * so ["a", null, "b"] gives "a,b".
	 */
	protected String getValueString(Object obj)
	{
		if(obj == null) return "";
		if(obj instanceof List)
		{
			List list = (List)obj;
			StringBuilder builder = new StringBuilder();
			for(Object o : list)
			{
				if(o == null) continue;
				String str = o.toString();
				if(builder.length() > 0) builder.append(",");
				builder.append(str);
			}
			
			return builder.toString();
		}
		return obj.toString();
	}
	
	public AlertMonitorWriter getWriter()
	{
		return writer;
	}

	public void setWriter(AlertMonitorWriter writer)
	{
		this.writer = writer;
	}
}
