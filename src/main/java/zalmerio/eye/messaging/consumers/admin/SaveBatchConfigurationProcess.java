/*
 * Applies a batch of configuration edits, sent as a JSON object, to the XML browser definitions of
 * many logs as a cancellable Runnable. run reads the change type and changesList and, inside the
 * administrator's module-storing callback, locks the modules when clustered. It then applies each
 * change through saveChanges and refreshes the modules and the column-name cache. saveChanges fans
 * one change out to every selected and unselected log id, and updateLogChanges edits that log's
 * sourceTypes or a column's fieldTypes, rewrites matching field patterns and saves the element to
 * the log's own file.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.patterns.FieldBuilder;
import zalmerio.eye.admin.patterns.PatternBuilder;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ModuleStorer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class SaveBatchConfigurationProcess implements Runnable {
	
	protected Logger log = Logger.getLogger(getClass());
	protected JSONObject rootObj = null;
	/**
	 * Set by stop and read between changes and between log ids, so a log already being rewritten
	 * is finished before the flag is seen.
	 */
	protected boolean isCancel = false;
	/**
	 * Filled from the root object's "key" by init and only exposed through the accessors; it is
	 * not the change type that run passes to updateLogChanges as its key.
	 */
	protected String key = null;
	protected String error = null;
	
	public SaveBatchConfigurationProcess(){}
	
	public SaveBatchConfigurationProcess(JSONObject rootObj) {
		this.rootObj = rootObj;
	}

	/**
	 * Needs a non-null root object, so it must follow the constructor or setRootObj that supplies
	 * one.
	 */
	public void init(){
		setKey((String)rootObj.get("key"));
	}
	
	public void run() {
		try {
			// The finally below clears the root object, so a second run does nothing until
			// setRootObj supplies a new batch.
			if(rootObj == null){
				return;
			}
			final String type = (String)rootObj.get("type");
			final JSONArray arr = (JSONArray)rootObj.get("changesList");
			if(arr != null){
				// A missing changesList skips the whole save, including the module refresh.
				SiteManagment.getAdminInstance().saveModuleTree(null, new ModuleStorer() {
					public void storeModuleTree(UserContext userContext) throws Exception {
						SiteAdministrator admin = SiteManagment.getAdminInstance();
						ZalmerioFileLock lock = null;
						try{
							// In a cluster the modules stay locked for the whole batch, and the
							// finally releases the lock even when a change throws.
							if(Configuration.getInstance().isCluster()){
								lock = admin.lockModules("merge configuration lock");
							}
							for (int i = 0; i < arr.size() && !isCancel(); i++) {
								JSONObject rootChangeObj = (JSONObject) arr.get(i);
								saveChanges(admin,type,rootChangeObj);
							}
							// Outside a cluster the conf/modules timestamp is pushed forward by
							// one millisecond so a check of its modification time sees a newer
							// value.
							if(!Configuration.getInstance().isCluster()){
								File f = new File(Configuration.ZALMERIO_ROOT_PATH,"conf/modules");
								f.setLastModified(f.lastModified()+1);
							}
							// The refresh also runs when the loop stopped early on cancel, so
							// changes already written are picked up.
							SiteManagment.getInstance().refreshModules();
							LogColumnNamesCache.getIntsance().checkForUpdate(true);
						}finally{
							if(Configuration.getInstance().isCluster() && lock != null){
								admin.releaseLockModules(lock);
							}
						}
					}
				});
			}
		} catch (Throwable e) {
			log.error("Failed to save batch Configration",e);
			error = "Failed to save batch Configration";
		}finally {
			rootObj = null;
		}
	}

	/**
	 * A change applies only when value or newValue is non-empty; isNew is true for a Boolean true
	 * or any case of the string "true". Ids in resultSelectedList are updated with checked set and
	 * ids in resultUnSelectedList without it.
	 */
	protected void saveChanges(SiteAdministrator admin, String type,
			JSONObject rootChangeObj) throws Exception {
		String value = (String) rootChangeObj.get("value");
		String newValue = (String) rootChangeObj.get("newValue");
		Object isNewValue = rootChangeObj.get("isNew");
		boolean isNew = (isNewValue != null && isNewValue.toString().equalsIgnoreCase("true") ? true : false);
		if ((value != null && value.length() > 0)  || (newValue != null && newValue.length() > 0) ) {
			SiteManagment mgmt = SiteManagment.getInstance();
			JSONArray arr = (JSONArray) rootChangeObj.get("resultSelectedList");
			for (int i = 0; i < arr.size() && !isCancel(); i++) {
				String logId = (String) arr.get(i);
				updateLogChanges(mgmt,admin,type, logId, value, newValue,isNew, true);
			}
			arr = (JSONArray) rootChangeObj.get("resultUnSelectedList");
			for (int i = 0; i < arr.size() && !isCancel(); i++) {
				String logId = (String) arr.get(i);
				updateLogChanges(mgmt,admin,type, logId, value, newValue,isNew, false);
			}
		}
	}

	/**
	 * key is the change type; any key other than logType or fieldType still re-saves the element
	 * and resets the log. An empty newValue falls back to value. updateOldValue is false only for
	 * a checked log with no new value: if the value is already present the method returns without
	 * saving, otherwise it is appended. An unchecked log has the value removed, and a checked one
	 * with a new value has the old one replaced.
	 */
	protected void updateLogChanges(SiteManagment mgmt,SiteAdministrator admin, String key, String logId,
			String value, String newValue, boolean isNew,boolean checked) throws Exception {
		final boolean hasNewValue = (newValue != null && newValue.length() > 0);
		if(!hasNewValue){
			newValue = value;
		} 
		final boolean updateOldValue = (!checked || hasNewValue);
		String filePath = mgmt.getLogBrowserManagerFile(logId);
		if (filePath != null) 
		{
			File file = new File(filePath);
			Element lbmElem = mgmt.getBrowserElem(logId, false);
			if (lbmElem != null) 
			{
				if(key.equalsIgnoreCase("logType")){
					
					String type = lbmElem.getAttribute("sourceTypes");
					if(type == null){
						type = "";
					}
					// indexOf is only a loose substring test; the split loop decides exactly.
					// Example: sourceTypes "a, b,c", value "b", newValue "x", checked: the loop
					// keeps "a" and "c", giving "a,c", and the append makes "a,c,x"; unchecked it
					// stays "a,c".
					if (value != null && type.toLowerCase().indexOf(value.toLowerCase()) >= 0) 
					{
						String[] keys = type.split(",");
						StringBuffer buffer = new StringBuffer();
						for (int i = 0; i < keys.length; i++) 
						{
							if (keys[i].trim().equalsIgnoreCase(value)) 
							{
								if(!updateOldValue){
									return; //old and new are the same , nothing to do
								}
							} 
							else
							{
								if(updateOldValue){ //add only if needs to update old value
									if(buffer.length() > 0){
										buffer.append(",");
									}
									buffer.append(keys[i].trim());
								}
							}
						}
						if(updateOldValue){
							type = buffer.toString();
						}
					}
					if(checked){
						if(type.length() > 0){
							type +=",";
						}
						type += newValue.trim();
					}
					lbmElem.setAttribute("sourceTypes", type);
				}
				else if (key.equalsIgnoreCase("fieldType") && value != null) {

					// value is "<field type>^<column name>"
					int index = value.indexOf("^");
					// With isNew a leading '^' gives an empty field type, so nothing is removed
					// and a checked log simply gets newValue appended to the column's fieldTypes.
					if(index > 0 || isNew){
						String ftype = value.substring(0,index);
						String colName = value.substring(index+1);
						if(colName != null && colName.length() > 0){
							Element recordMaskElem = XMLUtil.getElementByTagName(lbmElem, "RecordMask");
							if(recordMaskElem != null){
								List<Element> list = XMLUtil.getChildsElementsByTagName(recordMaskElem, "Column");
								if(list != null){
									for (int i = 0; i < list.size(); i++) {
										Element element = list.get(i);
										String name = XMLUtil.getAttribute(element, "name", "");
										if(name != null && name.equals(colName)){
											String ftypes = XMLUtil.getAttribute(element, "fieldTypes", "");
											// This presence test is case-sensitive while the token
											// match below ignores case; the rebuild and append
											// follow the same rules as sourceTypes above.
											if (ftype.length() > 0 && ftypes.indexOf(ftype) >= 0) 
											{
												String[] keys = ftypes.split(",");
												StringBuffer buffer = new StringBuffer();
												for (int j = 0; j < keys.length; j++) 
												{
													if (keys[j].trim().equalsIgnoreCase(ftype)) 
													{
														if(!updateOldValue){
															return; //old and new are the same , nothing to do
														}
													} 
													else
													{
														if(updateOldValue){ //add only if needs to update old value
															if(buffer.length() > 0){
																buffer.append(",");
															}
															buffer.append(keys[j].trim());
														}
													}
												}
												if(updateOldValue){
													ftypes = buffer.toString();
												}
											}
											if(checked){
												if(ftypes.length() > 0){
													ftypes +=",";
												}
												ftypes += newValue.trim();
											}
											element.setAttribute("fieldTypes", ftypes);
											
											// Every stored pattern is parsed and each field named
											// like the column is given the new fieldTypes list,
											// keeping the patterns in line with the RecordMask
											// column.
											Element multiPatternsParserElem = XMLUtil.getElementByTagName(lbmElem, "MultiPatternsParser");
											if(multiPatternsParserElem != null){
												List<Element> patternsList = XMLUtil.getChildsElementsByTagName(multiPatternsParserElem, "PatternsParser");
												for (int j = 0; j < patternsList.size(); j++) {
													Element patternParserElem = patternsList.get(j);
													String pattern = XMLUtil.getAttribute(patternParserElem, "zalmerioPattern","");
													if(pattern != null && pattern.length() > 0){
														try {
															DefaultZalmerioParser parser = new DefaultZalmerioParser(
																	pattern);
															parser.parse();
															ZalmerioConverter head = parser.getHead();
															if (head != null) {
																PatternBuilder patternBuilder = new PatternBuilder();
																patternBuilder.init(head);
																List<FieldBuilder> fields = patternBuilder.getFieldBuilders();
																boolean found = false;
																for (int k = 0; k < fields.size(); k++) {
																	FieldBuilder fieldBuilder = fields.get(k);
																	if(fieldBuilder.getName() != null && fieldBuilder.getName().equals(colName)){
																		Map<String,Object> map =new HashMap<String,Object>();
																		map.put("fieldType", ftypes.split(","));
																		fieldBuilder.updatePatternFromMap(map);
																		found = true;
																	}
																}
																if(found){
																	patternBuilder.updatePattern();
																	pattern = patternBuilder.getPatternAsString();
																	patternParserElem.setAttribute("zalmerioPattern", pattern);
																}
															}
														} catch (Exception e) {
															log.error("Failed to save field pattern for log " + logId + " with field types " + ftypes + " and pattern " + pattern,e);
														} 
													
													}
												}
											}
											// Only the first column with the matching name is
											// changed.
											break;
										}
									}
								}
							}
						}
					}
				
				  }
				// The browser element belongs to another document, so it must be imported before
				// it is wrapped in the administrator's root element; the DOM rejects appending a
				// node from a foreign document.
				Document doc = XMLUtil.buildXml();
				Element elem = admin.createZalmerioElement(doc);
				Element imported = (Element) doc.importNode(lbmElem, true);
				elem.appendChild(imported);
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, file);
				
				LogManager lm = LogsManager.getInstance().getLogManager(logId);
				if(lm != null){
					lm.reset();
				}
			}
		}
	}

	/**
	 * Only raises the flag; run stops at its next check of isCancel, not immediately.
	 */
	public void stop() {
		setCancel(true);
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getError() {
		return error;
	}
	
	public void setError(String error){
		this.error = error;
	}

	public JSONObject getRootObj() {
		return rootObj;
	}

	public void setRootObj(JSONObject rootObj) {
		this.rootObj = rootObj;
	}

}
