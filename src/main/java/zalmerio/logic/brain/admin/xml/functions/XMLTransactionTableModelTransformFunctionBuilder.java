/*
 * Extends the table model transform format with the ids of the source and target routine
 * paradigms, kept as two optional attributes. Each method runs the parent's logic first, so sizes
 * and cells are handled there. It then casts the function to
 * TransactionTableModelTransformFunction and reads or writes the two ids.
 */
package zalmerio.logic.brain.admin.xml.functions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;

public class XMLTransactionTableModelTransformFunctionBuilder extends XMLTableModelTransformFunctionBuilder { 

	public static final String SRC_ROUTINE_PARADIGM_ID_ATT="srcRoutineParadigmId";
	public static final String DST_ROUTINE_PARADIGM_ID_ATT="dstRoutineParadigmId";
	
	public Function createFunction(Element elem) {
		TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction)super.createFunction(elem);
		// null is passed as the default because getElementForFunction writes these attributes only
		// for non-null ids.
		func.setSourceRoutineParadigmId( XMLUtil.getAttribute(elem, SRC_ROUTINE_PARADIGM_ID_ATT, null ) );
		func.setTargetRoutineParadigmId( XMLUtil.getAttribute(elem, DST_ROUTINE_PARADIGM_ID_ATT, null) );

		return func;
	}

	public Element getElementForFunction(Document doc, Function function) {
		TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction)function;
		// A document is built here so that this method and the parent both write into the same
		// one.
		if( doc==null ) {
			try {
				doc = XMLUtil.buildXml();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		Element elem = super.getElementForFunction(doc, func);
		if( elem==null ) return elem;
		// A null id is left out rather than written as an attribute.
		if( func.getSourceRoutineParadigmId()!=null ) 
			elem.setAttribute(SRC_ROUTINE_PARADIGM_ID_ATT, func.getSourceRoutineParadigmId());
		if( func.getTargetRoutineParadigmId()!=null )
			elem.setAttribute(DST_ROUTINE_PARADIGM_ID_ATT, func.getTargetRoutineParadigmId());
		
		return elem;
	}

}
