package zalmerio.eye.data.util.transformers.mapping;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Zalmerio environment variables message mapper
 * <p>Transform log message format by using the environment variables table configured mapping values.
 * @see zalmerio.config.env.ZalmerioEnvironmentManager#getEnvironmentVariablesTableData(String, String[])
 */
public class EnvironmentVariablesMessageMapping extends DefaultMessageMapping {
	/**
	 * environment variable info tag attribute name to set
	 */
	public static final String ENVIRONMENT_VARIABLES_INFO_ATT = "environmentVariablesInfo";
	protected static Logger log = Logger.getLogger(EnvironmentVariablesMessageMapping.class);
	protected String environmentVariablesInfo;

	/**
	 * Construct EnvironmentVariablesMessageMapping
	 */
	public EnvironmentVariablesMessageMapping() {
		
	}
	/**
	 * Construct EnvironmentVariablesMessageMapping with the environment variables table info to use
	 * @param environmentVariablesInfo string contains the table name and access settings data. 
	 *  @see zalmerio.config.env.ZalmerioEnvironmentManager#parseEnvironmentVariablesInfo(String)
	 */
	public EnvironmentVariablesMessageMapping(String environmentVariablesInfo) {
		setEnvironmentVariablesInfo(environmentVariablesInfo);
	}
	/**
	 * Set the environment variables table info to use
	 * @param environmentVariablesInfo string contains the table name and access settings data. 
	 * @see zalmerio.config.env.ZalmerioEnvironmentManager#parseEnvironmentVariablesInfo(String)
	 */
	public void setEnvironmentVariablesInfo(String environmentVariablesInfo) {
		
		this.environmentVariablesInfo = environmentVariablesInfo;
		Properties map = new Properties();
		// Every call rebuilds the map from the current table data and replaces the previous one.
		// If the info cannot be parsed, the mapping becomes empty.
		String[] parsedInfo = ZalmerioEnvironmentManager.parseEnvironmentVariablesInfo(environmentVariablesInfo);
		if(parsedInfo!=null){
			String   tableName      = parsedInfo[0];
			// The column order is swapped relative to the parsed info: parsedInfo[2] becomes the
			// key column and parsedInfo[1] the value column. verify uses the same order.
			String[] columnsNames   = new String[]{parsedInfo[2],parsedInfo[1]};
			
			String[][] tableData = ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTableData(tableName,columnsNames);
			if(tableData!=null && tableData.length > 0){
				String[] row;
				String key;
				String value;
				for(int i=0;i<tableData.length;i++){
					row = tableData[i];
					// Rows with fewer than two cells are skipped.
					if(row.length > 1){
						key=row[0];
						value = row[1];
						// A missing value maps the key to itself.
						if(value == null){
							value = key;
						}
						// Lowercasing happens here, at load time, so setCaseSensitive must be
						// called before the info is set.
						if(!isCaseSensitive()){
							key = key.toLowerCase();
						}
						map.put(key, value);
					}
				}
			}
		}
		setProperties(map);
	}
	/**
	 * @return the environment variables table info to use
	 */
	public String getEnvironmentVariablesInfo() {
		return environmentVariablesInfo;
	}
	
	
	public void setConfiguration(String config) {
		// A blank string empties the mapping but leaves environmentVariablesInfo as it was, so
		// getConfiguration still writes the old attribute.
		if(config!=null && config.trim().length() > 0){
			setEnvironmentVariablesInfo(config);
		}else{
			setProperties(new Properties());
		}
	}
	public void setConfiguration(Element elem) {
		// The base handler first loads any Property children. If the attribute is present, the
		// table data then replaces them.
		super.setConfiguration(elem);
		String environmentVariablesInfo = XMLUtil.getAttribute(elem, ENVIRONMENT_VARIABLES_INFO_ATT,null);
		if(environmentVariablesInfo!=null){
			setEnvironmentVariablesInfo(environmentVariablesInfo);
		}
	}
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if(environmentVariablesInfo!=null){
			e.setAttribute(ENVIRONMENT_VARIABLES_INFO_ATT, getEnvironmentVariablesInfo());
		}
		return e;
	}

	/**
	 * Entries come from the table, so they are not written out as Property children; only the info
	 * attribute is saved.
	 */
	protected void appendPropertiesConfiguration(Document doc,Element e) { }
	
	public boolean verify() throws Exception {
		// With no info set there is nothing to check, so this passes.
		if(environmentVariablesInfo!=null){
			String[] parsedInfo = ZalmerioEnvironmentManager.parseEnvironmentVariablesInfo(environmentVariablesInfo);
			if(parsedInfo==null){
				log.error("Environment Variables Message Mapping Verification - Unable to use info "+environmentVariablesInfo);
				throw new Exception("Unable to find environment table data from "+environmentVariablesInfo);
			}
			String   tableName      = parsedInfo[0];
			String[] columnsNames   = new String[]{parsedInfo[2],parsedInfo[1]};
			boolean valid = ZalmerioEnvironmentManager.getInstance().isValidEnvironmentVariablesTableInfo(tableName, columnsNames);
			if(!valid){
				log.error("Environment Variables Message Mapping Verification - Unable to use info "+environmentVariablesInfo);					
				throw new Exception("Unable to find environment table data from "+environmentVariablesInfo);
			}
		}
		return true;
	}
}
