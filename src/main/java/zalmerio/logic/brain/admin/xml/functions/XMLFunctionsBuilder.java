package zalmerio.logic.brain.admin.xml.functions;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;

/**
 * Creates the functions defined in the "Functions" elements and their function edges
 * defined in the "FunctionEdges" elements, read either from a given element or from
 * an xml file.
 */
public class XMLFunctionsBuilder {
	
	public static final String FUNCTIONS_BUILDER_ELE="FunctionsBuilder";
	public static final String XML_FILE_ATT="xmlFile";
	public static final String FUNCTIONS_ELE="Functions";
	public static final String FUNCTION_EDGES_ELE="FunctionEdges";
	
	/** holds the file path, relative to the ZalmeRio root, to load a function list configuration from */
	protected String filePath;
	
	/**
	 * creates an instance without a file path
	 */
	public XMLFunctionsBuilder() {}
	
	/**
	 * creates an instance and initializes the file path for the 
	 * function list configuration
	 */
	public XMLFunctionsBuilder(String filePath) {
		this();
		this.filePath = filePath;
	}

	public Element getConfiguration(Document doc) {
		return null;
	}
	
	/**
	 * Sets the file path from the xmlFile attribute of the element;
	 * an empty value clears the file path
	 * @param configElement
	 */
	public void setConfiguration(Element configElement) {
		filePath = configElement.getAttribute(XMLFunctionsBuilder.XML_FILE_ATT);
		// A blank path is treated as none, so createFunctions and createFunctionEdges then return
		// null.
		if( filePath!=null && filePath.trim().length()==0 ) filePath = null; 
	}

	/**
	 * Loads the functions and function edges into the global repository
	 */
	public void loadConfiguration() {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		loadConfiguration(repository);
	}

	public void loadConfiguration(BrainConfigurationRepository repository) {
		loadConfiguration(repository, null);
	}
	
	public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
		// Functions are added first because edge creation looks up each edge's function in the
		// repository.
		HashSet set = createFunctions(elem);
		Function[] functions = set==null ? null : (Function[])set.toArray(new Function[set.size()]);
		if( functions!=null ) {
			for(int i=0; i<functions.length; ++i) {
				repository.addFunction(functions[i]);
			}
		}
		set = createFunctionEdges(repository, elem);
		NodeFunctionEdge[] functionEdges = set==null ? null : (NodeFunctionEdge[])set.toArray(new NodeFunctionEdge[set.size()]);
		if( functionEdges!=null ) {
			for(int i=0; i<functionEdges.length; ++i) {
				// edges whose transaction paradigm is unknown are not created
				if( functionEdges[i]==null ) continue;
				repository.addRoutineFunctionEdge(functionEdges[i]);
				// Each edge is linked into both of its paradigms so it can be walked from either
				// end.
				if( functionEdges[i].getSourceParadigm()!=null ) functionEdges[i].getSourceParadigm().addOutgoingRoutineFunctionEdge( functionEdges[i]);
				if( functionEdges[i].getTargetParadigm()!=null ) functionEdges[i].getTargetParadigm().addIncomingRoutineFunctionEdge( functionEdges[i]);
			}
		}
	}

	public void saveConfiguration() {
	}
	
	public HashSet createFunctions() {
		return createFunctions(null);
	}
	
	public HashSet createFunctions(Element elem) {
		HashSet result = new HashSet();
		if( elem!=null ) {
			NodeList nl = elem.getElementsByTagName(XMLFunctionsBuilder.FUNCTIONS_ELE);
			for(int i=0; i<nl.getLength(); ++i) {
				Element e = (Element)nl.item(i);
				result.addAll( createFunctionsFromElement(e) );
			}
		}else if( filePath!=null ) {
			// The file path is appended to the ZalmeRio root path as is, so it must be relative with
			// any separator it needs.
			Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH+filePath);
			Element docElem = doc.getDocumentElement();
			NodeList nl = docElem.getElementsByTagName(XMLFunctionsBuilder.FUNCTIONS_ELE);
			for(int i=0; i<nl.getLength(); ++i) {
				Element e = (Element)nl.item(i);
				result.addAll( createFunctionsFromElement(e) );
			}
		}else return null;
		return result;
	}

	public HashSet createFunctionsFromElement(Element elem) {
		HashSet set = new HashSet();
		List l = XMLUtil.getChildsElementsByTagName(elem, XMLFunctionBuilder.FUNCTION_ELE);
		Element e = null;
		XMLFunctionBuilder builder = null;
		for(int i=0; i<l.size(); ++i) {
			e = (Element)l.get(i);
			String className = e.getAttribute(XMLFunctionBuilder.FUNCTION_BUILDER_KEY);
			if( className!=null ) {
				// Each function names its own builder class, so subclass builders read their extra
				// attributes.
				builder = (XMLFunctionBuilder) ClassResourceManager.createObject(className);
				set.add(builder.createFunctionFromDescriptor(e));
			}
		}
		
		return set;
	}
	
	
	/**
	 * Creates a function builder for a function and calls it to generate the element
	 * @param doc
	 * @param function
	 * @return the xml element generated for the function
	 */
	public Object getFunctionDescriptor(Document doc, Function function) {
		// The type picks the builder so table transform functions keep their extra attributes and
		// cells.
		if( function.getType().equals("tableTransform") ) {
			return (new XMLTableModelTransformFunctionBuilder()).getFunctionDescriptor(doc, function);
		}
		if( function.getType().equals("transactionTableTransform") ) {
			return (new XMLTransactionTableModelTransformFunctionBuilder()).getFunctionDescriptor(doc, function);
		}
		return (new XMLFunctionBuilder()).getFunctionDescriptor(doc, function);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Function Edges
	//////////////////////////////////////////////////////////////////////////////////////
	
	public HashSet createFunctionEdges(BrainConfigurationRepository brainRep) {
		return createFunctionEdges(brainRep, null);
	}
	
	public HashSet createFunctionEdges(BrainConfigurationRepository brainRep, Element elem) {
		HashSet result = new HashSet();
		if( elem!=null ) {
			NodeList nl = elem.getElementsByTagName(XMLFunctionsBuilder.FUNCTION_EDGES_ELE);
			for(int i=0; i<nl.getLength(); ++i) {
				Element e = (Element)nl.item(i);
				result.addAll( createFunctionEdgesFromElement(brainRep, e) );
			}
		}else if( filePath!=null ) {
			Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH+filePath);
			Element docElem = doc.getDocumentElement();
			NodeList nl = docElem.getElementsByTagName(XMLFunctionsBuilder.FUNCTION_EDGES_ELE);
			for(int i=0; i<nl.getLength(); ++i) {
				Element e = (Element)nl.item(i);
				result.addAll( createFunctionEdgesFromElement(brainRep, e) );
			}
		}else return null;
		return result;
	}

	public HashSet createFunctionEdgesFromElement(BrainConfigurationRepository brainRep, Element elem) {
		HashSet set = new HashSet();
		List l = XMLUtil.getChildsElementsByTagName(elem, XMLFunctionBuilder.FUNCTION_EDGE_ELE);
		Element e = null;
		XMLFunctionBuilder builder = null;
		for(int i=0; i<l.size(); ++i) {
			e = (Element)l.get(i);
			String className = e.getAttribute(XMLFunctionBuilder.FUNCTION_BUILDER_KEY);
			builder = (XMLFunctionBuilder) ClassResourceManager.createObject(className);
			// The set may hold one null entry for edges with an unknown transaction paradigm;
			// loadConfiguration skips it.
			set.add((NodeFunctionEdge)builder.createFunctionEdgeFromDescriptor(brainRep, e));
		}
		
		return set;
	}

}
