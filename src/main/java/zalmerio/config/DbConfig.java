/*
 * Keeps a comma-separated list of table types, read from and written to a DBConfigSection element,
 * and splits it into an array on request.
 */
package zalmerio.config;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DbConfig implements XmlCofingFile  {
	
	public final String DB_CONF_TAG = "DBConfigSection";
	
	public final String  TABLE_TYPES_ATT = "TableTypes";
	
	public String dbTablesTypes = null;
	
	public DbConfig(){
		
	}
	
	@Override
	public void setConfiguration(Element elem){
		// elem must contain a DBConfigSection element, and only the first one is read.
		Element cone = (Element)elem.getElementsByTagName(DB_CONF_TAG).item(0);		
		dbTablesTypes =  cone.getAttribute(TABLE_TYPES_ATT);		
	}
	
	@Override
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(DB_CONF_TAG);
		elem.setAttribute(TABLE_TYPES_ATT, getDbTablesTypes());
		return elem;
	}

	public String getDbTablesTypes() {
		return dbTablesTypes;
	}
	
	public String[] getDbTablesTypesArray(){
		// StringTokenizer drops empty tokens and keeps spaces, so "A,,B" gives {"A","B"} and "A,
		// B" gives {"A"," B"}.
		if (dbTablesTypes == null) return null;
		ArrayList list = new ArrayList();
		StringTokenizer token = new StringTokenizer(dbTablesTypes, ",");
		while (token.hasMoreTokens()){
			list.add(token.nextToken());
		}
		String[] arr = new String[list.size()];
		for (int i = 0; i < list.size();i++){
			arr[i] = (String)list.get(i);
		}
		
		return arr;
	}

	public void setDbTablesTypes(String _dbTablesTypes) {
		this.dbTablesTypes = _dbTablesTypes;
	}	

}
