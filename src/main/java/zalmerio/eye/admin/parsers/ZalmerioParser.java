/*
 * Base class for parsers that build a singly linked chain of converters from a pattern. A shared
 * static map ties each lower-case type name to a converter class name. Subclasses implement parse
 * and call addToList to append converters. getConverterByKey resolves a name through the map, and
 * getConverterByClass loads and instantiates the class reflectively. convertPattern runs parse and
 * then joins each converter's pattern, following the chain from head.
 */
package zalmerio.eye.admin.parsers;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.converters.ZalmerioConverter;

public abstract class ZalmerioParser {
	static Logger log = Logger.getLogger(ZalmerioParser.class);
	/**
	 * One static map shared by every parser, keyed by lower-case type name; it is filled once, in
	 * the static block below, before any instance exists.
	 */
	protected static HashMap convertsMap = new HashMap();
	protected ZalmerioConverter head;
	protected ZalmerioConverter tail;
	
	public ZalmerioParser(){}
	
	static{
		convertsMap.put("string","zalmerio.eye.admin.converters.StringZalmerioConverter");
		convertsMap.put("text","zalmerio.eye.admin.converters.TextZalmerioConverter");
		convertsMap.put("literal","zalmerio.eye.admin.converters.LiteralZalmerioConverter");
		convertsMap.put("class","zalmerio.eye.admin.converters.ClassZalmerioConverter");
		convertsMap.put("date","zalmerio.eye.admin.converters.DateZalmerioConverter");
		convertsMap.put("timestamp","zalmerio.eye.admin.converters.TimestampZalmerioConverter");
		convertsMap.put("ip","zalmerio.eye.admin.converters.IPZalmerioConverter");
		convertsMap.put("number","zalmerio.eye.admin.converters.NumberZalmerioConverter");
		convertsMap.put("priority","zalmerio.eye.admin.converters.PriorityZalmerioConverter");
		convertsMap.put("choice","zalmerio.eye.admin.converters.ChoiceZalmerioConverter");
		convertsMap.put("tab","zalmerio.eye.admin.converters.TabZalmerioConverter");
		convertsMap.put("eol","zalmerio.eye.admin.converters.EOLZalmerioConverter");
		convertsMap.put("eoe","zalmerio.eye.admin.converters.EOEZalmerioConverter");
		convertsMap.put("block","zalmerio.eye.admin.converters.BlockZalmerioConverter");
		convertsMap.put("map","zalmerio.eye.admin.converters.MapZalmerioConverter");
		convertsMap.put("freetext","zalmerio.eye.admin.converters.FreeTextZalmerioConverter");
		convertsMap.put("term","zalmerio.eye.admin.converters.TermZalmerioConverter");
		convertsMap.put("properties","zalmerio.eye.admin.converters.PropertiesZalmerioConverter");	
		convertsMap.put("json","zalmerio.eye.admin.converters.JsonZalmerioConverter");
		convertsMap.put("retalix","zalmerio.ext.retalix.RetalixZalmerioConverter");
		convertsMap.put("sql","zalmerio.eye.admin.converters.SqlZalmerioConverter");
		convertsMap.put("regexp","zalmerio.eye.admin.converters.RegExpZalmerioConverter");	
		convertsMap.put("sourceip","zalmerio.eye.admin.converters.SourceIPZalmeRioConverter");	
		convertsMap.put("targetip","zalmerio.eye.admin.converters.TargetIPZalmeRioConverter");
		convertsMap.put("expression","zalmerio.eye.admin.converters.ExpressionZalmerioConverter");
		convertsMap.put("id","zalmerio.eye.admin.converters.IDZalmerioConverter");	
		convertsMap.put("thread","zalmerio.eye.admin.converters.ThreadZalmerioConverter");
		convertsMap.put("method","zalmerio.eye.admin.converters.MethodZalmerioConverter");	
		convertsMap.put("linenumber","zalmerio.eye.admin.converters.LineNumberZalmerioConverter");	
		convertsMap.put("geoip","zalmerio.eye.admin.converters.GeoIPZalmerioConverter");
		convertsMap.put("filename","zalmerio.eye.admin.converters.FileNameZalmerioConverter");
		convertsMap.put("logpath","zalmerio.eye.admin.converters.LogPathZalmerioConverter");
		convertsMap.put("gae","zalmerio.eye.admin.converters.GAEZalmerioConverter");
		convertsMap.put("source","zalmerio.eye.admin.converters.SourceZalmeRioConverter");	
		convertsMap.put("audit","zalmerio.eye.admin.converters.AuditZalmeRioConverter");
		convertsMap.put("url","zalmerio.eye.admin.converters.URLZalmerioConverter");
	}
	
	/**
	 * Builds a comma-separated list of the registered type names, for example "string,text,...".
	 * The order is whatever the HashMap iteration gives, not the order in which the names were
	 * registered.
	 */
	protected String getKeysListStr(){
		StringBuffer result = new StringBuffer();
		Iterator iter = convertsMap.keySet().iterator();
		while(iter.hasNext()){
			result.append(iter.next().toString());
			if(iter.hasNext()){
				result.append(",");
			}
		}
		return result.toString();
		
	}

	/**
	 * When the list is empty, head and tail both point to the first converter. After that, each
	 * converter is linked from the previous tail through setNext, so the chain keeps the order of
	 * the calls.
	 */
	protected void addToList(ZalmerioConverter xc){
    	if (head == null){
    		tail = xc;
    		head = xc;
    	}
    	else{
    		tail.setNext(xc);
    		tail = xc;
    	}
    }	
	
	public ZalmerioConverter getHead(){
		return head;
	}
	
	public ZalmerioConverter getTail(){
		return tail;
	}
	
	abstract public void parse() throws ZalmerioParserException;
	
	/**
	 * Calls parse itself before walking the chain, and each converter's pattern is followed by a
	 * space, including the last one.
	 */
	public String convertPattern() throws ZalmerioParserException{
		parse();
		ZalmerioConverter converter = getHead();
		StringBuffer buffer = new StringBuffer();
		while(converter != null){
			buffer.append(converter.getPattern());
			buffer.append(" ");
			converter = converter.getNext();
		}
		return buffer.toString();
	}
	
	/**
	 * Names are lowercased before the lookup, so "Date" finds the date converter. A name that is
	 * not in the map, such as a full class name, is passed on unchanged to be loaded as a class.
	 */
	public ZalmerioConverter getConverterByKey(String key){
		String className = (String)convertsMap.get(key.toLowerCase());
		if(className==null){
			className = key;
		}
		return getConverterByClass(className);
	}
	
	/**
	 * Returns null instead of throwing when the class cannot be loaded, is not a
	 * ZalmerioConverter, or cannot be created through its no-argument constructor; callers must
	 * check for null.
	 */
	public ZalmerioConverter getConverterByClass(String className){
		try{
			Class<?> converterClass = getClass().getClassLoader().loadClass(className);
			if(!ZalmerioConverter.class.isAssignableFrom(converterClass)){
				log.error("Class " + className + " is not a converter");
				return null;
			}
			Object obj = converterClass.newInstance();
			if(obj == null || !(obj instanceof ZalmerioConverter)){
				return null;
			}
			else{
				return (ZalmerioConverter)obj;
			}		
		}catch(Exception e){
			log.error("Failed to load class " + className);
			return null;
		}
	}	
}
