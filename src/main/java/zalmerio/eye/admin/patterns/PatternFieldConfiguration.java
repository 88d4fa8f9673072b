/*
 * Loads the field builder definitions from the patterns XML file, keys them by builder id and
 * serves them as XML elements, so callers can instantiate a builder for a given type. getInstance
 * lazily creates the one shared instance, whose constructor does the load. getConfiguration writes
 * the definitions back out as XML.
 */
package zalmerio.eye.admin.patterns;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class PatternFieldConfiguration {

	
	static Logger log = Logger.getLogger(XpoTaskManager.class);
	
	public final String PATTERN_CONFIGURATION_TAG = "PatternsConfiguration";
	public final String PATTERN_CONFIGURATION_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/patterns/PatternsConfigurations.xml";
	
	HashMap typeToPattern = null;
	
	/**
	 * The shared instance, created on the first getInstance call.
	 */
	public static PatternFieldConfiguration current;
	
	public PatternFieldConfiguration(){
		typeToPattern = new HashMap();
		loadPatternConfiguration();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PatternFieldConfiguration getInstance(){
		if(current == null){
			current = new PatternFieldConfiguration();		
		}
		return current;
	}
	public void loadPatternConfiguration(){

		try{
			
			// A missing or unparsable file is logged rather than thrown, and the map keeps
			// whatever entries were added before the failure.
			Document doc = XMLUtil.parseXML(PATTERN_CONFIGURATION_FILE);
			NodeList nl = doc.getElementsByTagName(PATTERN_CONFIGURATION_TAG);
			// Only the first PatternsConfiguration element is used; if there is none, item(0) is
			// null and setConfiguration returns at once.
			setConfiguration((Element)nl.item(0));
		}
		catch(Exception e){
			log.error("Failed to load pattern configuration!.", e);
		}
	}
	
	public void setConfiguration(Element elem){
		
		if(elem == null){
			return;
		}
		NodeList nodes = elem.getElementsByTagName("FieldBuilder");
		Element el = null;
		
		Object obj = null;
		FieldBuilder fieldBuilder = null;
		for(int i = 0; i < nodes.getLength(); i++){
			el = (Element)nodes.item(i);
			// Each element is instantiated only to read its id; the builder is discarded and the
			// element is stored, and an element with a repeated id replaces the earlier one.
			obj = Configurator.createInstance(el);
				
			if(obj != null){
				fieldBuilder = (FieldBuilder) obj;
				fieldBuilder.setConfiguration(el);

				typeToPattern.put(fieldBuilder.getId(), el);			
			}
		}
	}

	public Element getConfiguration(Document doc) {
		
		Element e =null;
		Element elem = doc.createElement(PATTERN_CONFIGURATION_TAG);
		FieldBuilder builder;
		// Output order follows HashMap iteration, which is unspecified.
		for(Iterator it = typeToPattern.values().iterator(); it.hasNext();){
			// The map values are the builders' XML elements; each builder is recreated from its
			// element to write its configuration.
			Element el = (Element)it.next();
			builder = (FieldBuilder)Configurator.createInstance(el);
			if(builder != null){
				builder.setConfiguration(el);
				e = builder.getConfiguration(doc);
				if(e != null){
					elem.appendChild(e);				
				}
			}
		}
		return elem;
	}
	
	public Element getFieldBuilderByType(String type){
		// Keys are builder ids, so the type string must equal an id; an unknown type gives null.
		if(typeToPattern != null && typeToPattern.containsKey(type)){
			return (Element)typeToPattern.get(type);
		}
		return null;
	}
}
