package zalmerio.logic.brain.admin.xml.functions;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLBrainBuilder;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.RoutineFunctionEdge;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * Builds and reads the XML for a function and its function edges. The builder and class names
 * written to each element are what the readers instantiate by reflection, so subclasses change
 * which builder reloads an element.
 */
public class XMLFunctionBuilder extends XMLBrainBuilder {
	
	public static final String FUNCTION_ID_ATT="id";
	public static final String FUNCTION_TYPE_ATT="type";
	public static final String FUNCTION_SYSTEM_STATE_ATT="systemState";
	public static final String FUNCTION_ELE="Function";
	public static final String FUNCTION_CLASS_KEY="functionKey";
	public static final String FUNCTION_BUILDER_KEY="functionBuilderKey";
	/**
	 * ID_ATT and FUNCTION_EDGE_ID_ATT share the function id attribute name, so functions, edges
	 * and incoming edge references all use the same "id" key.
	 */
	public static final String ID_ATT=FUNCTION_ID_ATT;
	
	public static final String FUNCTION_EDGE_ELE="FunctionEdge";
	public static final String FUNCTION_EDGE_CLASS_KEY="functionEdgeKey";
	public static final String FUNCTION_EDGE_ID_ATT=ID_ATT;
	public static final String FUNCTION_EDGE_NAME_ATT="name";
	public static final String FUNCTION_EDGE_DESCRIPTION_ATT="description";
	public static final String FUNCTION_EDGE_TRANSACTION_PARADIGM_ID_ATT="transactionParadigmId";
	public static final String FUNCTION_EDGE_SOURCE_PARADIGM_ID_ATT="sourceParadigmId";
	public static final String FUNCTION_EDGE_TARGET_PARADIGM_ID_ATT="targetParadigmId";
	/**
	 * Same attribute name as FUNCTION_TYPE_ATT; functions and edges store their type under one key
	 * on different elements.
	 */
	public static final String FUNCTION_EDGE_TYPE_ATT="type";
	public static final String FUNCTION_EDGE_FUNCTION_ID_ATT="functionId";
	
	public static final String EDGE_FUNCTION_ELE="EdgeFunction";
	public static final String EDGE_FUNCTION_FUNCTION_ID_ATT="functionId";
	public static final String EDGE_FUNCTION_EDGE_ID_ATT="edgeParadigmId";
	public static final String INCOMING_FUNCTION_EDGE_ELE="IncomingFunctionEdge";

	protected static final Logger log = Logger.getLogger(XMLFunctionBuilder.class); 

	/**
	 * Creates a function from an XML descriptor. Only the function type is created, additional 
	 * function parameters are not initialized.
	 * @param elem
	 * @return the function created
	 */	
	public Function createFunction(Element elem){
		// The functionKey attribute names the class to instantiate, so the element must come from
		// getElementForFunction or carry the same key.
		String funcKey = elem.getAttribute(XMLFunctionBuilder.FUNCTION_CLASS_KEY);
		Function function = (Function) ClassResourceManager.createObject(funcKey);
		if( function!=null ){
			String id = elem.getAttribute(XMLFunctionBuilder.FUNCTION_ID_ATT);
			// A DOM getAttribute returns an empty string, not null, for a missing attribute, so a
			// missing id is set as empty here.
			if( id!=null ) function.setId(id);
		}
		return function;
	}

	/**
	 * Creates an xml element for a function. Only the function type is included in the xml element
	 * @param doc
	 * @param func
	 * @return the xml element generated for the function
	 */	
	public Element getElementForFunction(Document doc, Function func) {
		// With no document a fresh one is built; the element is then created in that document but
		// not attached to it.
		if( doc==null ){
			try {
				doc = XMLUtil.buildXml();
			}catch(Exception e) {
				e.printStackTrace();
			}
			if( doc==null ) return null;
		}
		Element elem = doc.createElement(XMLFunctionBuilder.FUNCTION_ELE);
		// The builder class is recorded so XMLFunctionsBuilder can pick this same builder, or a
		// subclass, when reading it back.
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_BUILDER_KEY, this.getClass().getName());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_CLASS_KEY, func.getClass().getName());
		if( func.getId()!=null ){
			elem.setAttribute(XMLFunctionBuilder.FUNCTION_ID_ATT, func.getId());
		}
		
		return elem;
	}

	/**
	 * Generates the element for a function and adds its type and system state
	 * @param doc
	 * @param function
	 * @return the xml element generated for the function
	 */
	public Element getFunctionDescriptor(Document doc, Function function) {
		// Returns null when no document could be built, and the next line then throws.
		Element elem = getElementForFunction(doc, function);
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_TYPE_ATT, function.getType());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_SYSTEM_STATE_ATT, String.valueOf(function.getSystemState()));
		return elem;
	}

	/**
	 * Creates a function from the input element and sets its id and system state
	 * @param elem
	 * @return the function built for the element
	 */	
	public Function createFunctionFromDescriptor(Element elem) {
		Function function = createFunction(elem);
		// Sets the id again after createFunction, always overwriting it with the attribute value,
		// empty if missing.
		function.setId(elem.getAttribute(XMLFunctionBuilder.FUNCTION_ID_ATT));
		String systemStateStr = elem.getAttribute(XMLFunctionBuilder.FUNCTION_SYSTEM_STATE_ATT);
		// An absent or empty systemState leaves the function's own default; a non-numeric value
		// throws NumberFormatException.
		if( systemStateStr!=null && systemStateStr.length()>0 ){
			int systemState = Integer.parseInt(systemStateStr); 
			function.setSystemState(systemState);
		}
		return function;		
	}

	/**
	 * Generates a list of function edge elements for the incoming function edges of a routine.
	 * @param doc
	 * @param routine
	 * @return the element holding the function edge elements
	 */
	public Element getFunctionEdgesDescriptor(Document doc, RoutineParadigm routine) {
		Element elem = doc.createElement("FunctionEdges");
		// The incoming edges are cast to RoutineFunctionEdge[]; a differently typed array from the
		// routine throws ClassCastException.
		RoutineFunctionEdge[] funcEdges = (RoutineFunctionEdge[])routine.getIncomingRoutineFunctionEdge();
		for(int i=0; i<funcEdges.length; ++i) {
			Element e = getFunctionEdgeDescriptor(doc, funcEdges[i]);
			if( e!=null ) elem.appendChild(e);
		}
		return elem;	
	}

	/**
	 * Generates a function edge descriptor XML element into the given document.
	 * The function edge must have a function already associated
	 * @param doc the XML document to store the functin edge
	 * @param funcEdge the function edge to be converted to XML
	 * @return the XML element for the function edge
	 */
	public Element getFunctionEdgeDescriptor(Document doc, NodeFunctionEdge funcEdge) {
		// Requires a source, target and function to be set on the edge, since each is dereferenced
		// without a null check.
		Element elem = doc.createElement(XMLFunctionBuilder.FUNCTION_EDGE_ELE);
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_BUILDER_KEY, this.getClass().getName());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_CLASS_KEY, funcEdge.getClass().getName());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_ID_ATT, funcEdge.getId());
		if( funcEdge.getName()!=null )
			elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_NAME_ATT, funcEdge.getName());
		if( funcEdge.getDescription()!=null )
			elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_DESCRIPTION_ATT, funcEdge.getDescription());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TRANSACTION_PARADIGM_ID_ATT, funcEdge.getSourceParadigm().getTransactionParadigmId());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_SOURCE_PARADIGM_ID_ATT, funcEdge.getSourceParadigm().getId());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TARGET_PARADIGM_ID_ATT, funcEdge.getTargetParadigm().getId());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TYPE_ATT, funcEdge.getType());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_EDGE_FUNCTION_ID_ATT, funcEdge.getFunction().getId());
		elem.setAttribute(XMLFunctionBuilder.FUNCTION_SYSTEM_STATE_ATT, String.valueOf(funcEdge.getSystemState()));

		return elem;
	}
	
	/**
	 * Generates a routine function edge Id descriptor 
	 * @param doc the XML document to store the functin edge
	 * @param funcEdge the function edge to be converted to XML
	 * @return the XML element for the function edge
	 */
	public Element getRoutineFunctionEdgeDescriptor(Document doc, NodeFunctionEdge funcEdge) {
		// Writes only the edge id, as a reference to an edge described elsewhere.
		Element elem = doc.createElement(XMLFunctionBuilder.INCOMING_FUNCTION_EDGE_ELE);
		elem.setAttribute(XMLFunctionBuilder.ID_ATT, funcEdge.getId());
		return elem;
	}
	
	/**
	 * Creates a function edge form an xml descriptor
	 * @param brainRep the brain repository
	 * @param elem the xml element descriptor
	 * @return the function edge instance created, or null if its transaction paradigm is unknown
	 */	
	public FunctionEdge createFunctionEdgeFromDescriptor(BrainConfigurationRepository brainRep, Element elem) {
		// A null repository falls back to the global one.
		if( brainRep==null )
			brainRep = BrainConfigurationRepository.getRepository();
		NodeFunctionEdge functionEdge = new NodeFunctionEdge();
		String tranId = elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TRANSACTION_PARADIGM_ID_ATT);
		// Edges whose transaction paradigm is not in the repository are dropped by returning null;
		// callers must skip nulls.
		if( brainRep.getTransactionParadigmById(tranId)==null ) return null;
		functionEdge.setId(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_ID_ATT));
		String name = elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_NAME_ATT);
		// getAttribute gives an empty string for a missing name, so this default applies only if
		// null is returned.
		if( name==null ) name = "name";
		functionEdge.setName(name);
		String desc = elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_DESCRIPTION_ATT);
		if( desc==null ) desc = "";
		functionEdge.setDescription(desc);
		functionEdge.setTransactionParadigmId(tranId);
		functionEdge.setType(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TYPE_ATT));
		
		// The type decides whether each end is looked up as a transaction or a routine paradigm;
		// an unknown type leaves both ends unset.
		if( functionEdge.getType().equals("subTranToSubTran") ) {
			functionEdge.setSourceParadigm( brainRep.getTransactionParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_SOURCE_PARADIGM_ID_ATT)) );
			functionEdge.setTargetParadigm( brainRep.getTransactionParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TARGET_PARADIGM_ID_ATT)) );
		}else if( functionEdge.getType().equals("subTranToRoutine") ) {
			functionEdge.setSourceParadigm( brainRep.getTransactionParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_SOURCE_PARADIGM_ID_ATT)) );
			functionEdge.setTargetParadigm( brainRep.getRoutineParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TARGET_PARADIGM_ID_ATT)) );
		}else if( functionEdge.getType().equals("routineToSubTran") ) {
			functionEdge.setSourceParadigm( brainRep.getRoutineParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_SOURCE_PARADIGM_ID_ATT)) );
			functionEdge.setTargetParadigm( brainRep.getTransactionParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TARGET_PARADIGM_ID_ATT)) );
		}else if( functionEdge.getType().equals("routineToRoutine") ) {
			functionEdge.setSourceParadigm( brainRep.getRoutineParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_SOURCE_PARADIGM_ID_ATT)) );
			functionEdge.setTargetParadigm( brainRep.getRoutineParadigmById(elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_TARGET_PARADIGM_ID_ATT)) );			
		}
		
		// Reads the systemState attribute written by getFunctionEdgeDescriptor; when it is absent
		// the edge keeps its default state.
		String systemStateStr = elem.getAttribute(XMLFunctionBuilder.FUNCTION_SYSTEM_STATE_ATT);
		int systemState = 0;
		if( systemStateStr!=null && systemStateStr.length()>0 ){
			systemState = Integer.parseInt(systemStateStr); 
			functionEdge.setSystemState(systemState);
		}
		String functionId = elem.getAttribute(XMLFunctionBuilder.FUNCTION_EDGE_FUNCTION_ID_ATT);
		// A function not in the repository leaves the edge without a function, so functions must
		// be loaded before edges.
		Function func = brainRep.getFunction( String.valueOf(functionId) );
		if( func!=null ) functionEdge.setFunction(func);
		return functionEdge;	
	}


	/**
	 * Returns null if building the element fails, after logging the edge.
	 */
	protected static org.w3c.dom.Element getEdgeFunctionDescriptor(Document doc, RoutineFunctionEdge funcEdge, Function function) {
		Element elem = null;
		try {
			elem = doc.createElement(EDGE_FUNCTION_ELE);
			elem.setAttribute(EDGE_FUNCTION_FUNCTION_ID_ATT, function.getId());
			elem.setAttribute(EDGE_FUNCTION_EDGE_ID_ATT, funcEdge.getId());
		} catch (Exception e) {
			log.error("failed to create edge function element for function edge "+funcEdge);
		}
		return elem;
	}
	

}
