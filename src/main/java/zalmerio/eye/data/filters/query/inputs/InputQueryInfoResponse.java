/*
 * Collects the inputs found in a query into mandatory and optional maps keyed by lowercased name,
 * plus a separate map of missing inputs and the original and rewritten query text. addKey routes
 * each InputQueryInfo by its mandatory flag, and updateKeysFromResponse merges another response's
 * three maps into this one. Lookups and the combined views read the mandatory and optional maps,
 * with different precedence when a name sits in both.
 */
package zalmerio.eye.data.filters.query.inputs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputQueryInfoResponse implements Serializable{


	private static final long serialVersionUID = -3999854056927092670L;
	protected Map<String , InputQueryInfo> mandatoryKeys=new HashMap<String, InputQueryInfo>();;
	protected Map<String , InputQueryInfo> optinalKeys=new HashMap<String, InputQueryInfo>();
	protected Map<String , InputQueryInfo> missingKeys=new HashMap<String, InputQueryInfo>();;
	protected String query="";
	protected String updatedQuery="";
	
	/**
	 * The array is stored and returned as given, with no copy.
	 */
	protected int dynamicInputsIndexes[][]=null;
	
	public InputQueryInfoResponse(){
	
	}
	public InputQueryInfoResponse(String query){
		this.query=query;
		// The rewritten query starts equal to the original until setUpdatedQuery replaces it.
		this.updatedQuery=query;
	
	}
	public void updateKeysFromResponse(InputQueryInfoResponse res){
		// Entries from res overwrite same-named entries here.
		mandatoryKeys.putAll(res.mandatoryKeys);
		optinalKeys.putAll(res.optinalKeys);
		missingKeys.putAll(res.missingKeys);
	}
	public void addKey(InputQueryInfo info) {
		// Inputs with a null or empty name are dropped without notice.
		if (info.getName()==null||info.getName().length()<=0){
			return;
		}
		if(info.isMandatory()){
			// Names are lowercased but not trimmed. A name added once as mandatory and once as
			// optional ends up in both maps.
			mandatoryKeys.put(info.getName().toLowerCase(), info);
		}else{
			optinalKeys.put(info.getName().toLowerCase(), info);
		}
	}
	public Map<String , InputQueryInfo> getMandatoryKeys() {
		return mandatoryKeys;
	}
	
	public Map<String , InputQueryInfo> getOptinalKeys() {
		return optinalKeys;
	}
	public Map<String , InputQueryInfo> getAllKeys(){
		Map<String , InputQueryInfo> allKeys = new HashMap<String, InputQueryInfo>();
		if (mandatoryKeys!=null && !mandatoryKeys.isEmpty()){
			// Optional entries are added last, so on a shared name the optional info wins here.
			allKeys.putAll(mandatoryKeys);
		}
		if (optinalKeys!=null && !optinalKeys.isEmpty()){
			allKeys.putAll(optinalKeys);
		}
		return allKeys;
	}
	
	public Map<String , InputQueryInfo> getMissingKeys() {
		return missingKeys;
	}
	
	public boolean hasMissingKeys(){
		return !missingKeys.isEmpty();
	}
	public void setMissingKeys(Map<String , InputQueryInfo> missingKeys) {
		this.missingKeys = missingKeys;
	}
	public void addMissingKey(String key ,InputQueryInfo info) {
		// The key is stored as given, not lowercased.
		missingKeys.put(key,info);
	}
	/**
	 * copy the map of optional keys to missing keys
	 */
	public void updateMissingKeysWithOptional(){
		missingKeys.putAll(optinalKeys);
	}
	/**
	 * returns info wrapper of key iff it contains in mandatory or optional keys of the input query, else returns null
	 */
	public InputQueryInfo getInfo(String key){
		if (key==null){
			return null;
		}
		// The mandatory map is checked first, so it wins on a shared name.
		key=key.trim().toLowerCase();
		
		InputQueryInfo result=mandatoryKeys.get(key);
		if(result==null){
			result=optinalKeys.get(key);
		}
		return  result;
		
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getUpdatedQuery() {
		return updatedQuery;
	}
	public void setUpdatedQuery(String updatedQuery) {
		this.updatedQuery = updatedQuery;
	}
	public Set<InputQueryInfo> getInputsInfo() {
		// InputQueryInfo keeps Object identity equality, so one info object held in both maps
		// appears once.
		HashSet<InputQueryInfo> result= new HashSet<InputQueryInfo>();
		result.addAll(optinalKeys.values());
		result.addAll(mandatoryKeys.values());
		return result;
	}
	public Map<String, InputQueryInfo>getInputsInfoMap() {
		HashMap<String, InputQueryInfo> result= new HashMap<String, InputQueryInfo>();
		result.putAll(optinalKeys);
		// Mandatory entries are added last, so they win on a shared name, the reverse of
		// getAllKeys.
		result.putAll(mandatoryKeys);
		return result;
	}
	public boolean haveInputs() {
		return mandatoryKeys.size()>0||optinalKeys.size()>0;
	}
	public int[][] getDynamicInputsIndexes() {
		return dynamicInputsIndexes;
	}
	public void setDynamicInputsIndexes(int dynamicInputsIndexes[][]) {
		this.dynamicInputsIndexes = dynamicInputsIndexes;
	}
}
