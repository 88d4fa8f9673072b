/*
 * Reads and writes table model transform functions. On top of the base function element, it stores
 * the source and target table sizes as four integer attributes and appends one TableCell child per
 * cell computation, passing each cell to XMLTableCellTransformFunctionBuilder. createFunction lets
 * the base builder create the class named by functionKey and then casts it, so that class must be
 * a TableModelTransformFunction. getElementForFunction mirrors this on output, adding the
 * attributes and cells to the element the base class creates.
 */
package zalmerio.logic.brain.admin.xml.functions;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.transform.TableCellComputation;
import zalmerio.logic.functions.transform.TableModelTransformFunction;

public class XMLTableModelTransformFunctionBuilder extends XMLFunctionBuilder { 

	public static final String TABLE_MODEL_ELE="TableModel";
	public static final String SRC_ROWS_ATT="srcRows";
	public static final String SRC_COLS_ATT="srcCols";
	public static final String DST_ROWS_ATT="dstRows";
	public static final String DST_COLS_ATT="dstCols";
	
	/**
	 * Creates a function from an XML descriptor.
	 * @param elem the function function elem
	 * @return the function created
	 */	
	public Function createFunction(Element elem) {
		// The cast needs the functionKey class to be a TableModelTransformFunction;
		// XMLTransactionTableModelTransformFunctionBuilder calls this method and casts the result
		// again.
		TableModelTransformFunction func = (TableModelTransformFunction)super.createFunction(elem);
		func.setSourceRows(Integer.parseInt(elem.getAttribute(SRC_ROWS_ATT)));
		func.setSourceCols(Integer.parseInt(elem.getAttribute(SRC_COLS_ATT)));
		func.setTargetRows(Integer.parseInt(elem.getAttribute(DST_ROWS_ATT)));
		func.setTargetCols(Integer.parseInt(elem.getAttribute(DST_COLS_ATT)));

		// The array is sized to the number of TableCell elements and filled in list order; with no
		// such elements the function gets an empty array.
		List list = XMLUtil.getChildsElementsByTagName(elem, XMLTableCellTransformFunctionBuilder.TABLE_CELL_ELE);
		TableCellComputation[] cells = new TableCellComputation[list.size()];
		XMLTableCellTransformFunctionBuilder builder = new XMLTableCellTransformFunctionBuilder();
		for(int i=0; i<cells.length; ++i) {
			Element e = (Element)list.get(i);
			cells[i] = builder.createFunction(e);
		}
		func.setCellsTransform(cells);

		return func;
	}

	/**
	 * Because the base getFunctionDescriptor calls getElementForFunction, this override also adds
	 * sizes and cells to descriptors before type and system state are set.
	 */
	public Element getElementForFunction(Document doc, Function function) {
		TableModelTransformFunction func = (TableModelTransformFunction)function;
		// If buildXml fails, doc stays null; the base method then tries again and returns null,
		// which the check below passes on.
		if( doc==null ) {
			try {
				doc = XMLUtil.buildXml();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		Element elem = super.getElementForFunction(doc, func);
		if( elem==null ) return elem;
		// E.g. a 2x3 source mapped to a 3x2 target writes srcRows="2" srcCols="3" dstRows="3"
		// dstCols="2".
		elem.setAttribute(SRC_ROWS_ATT, String.valueOf(func.getSourceRows()));
		elem.setAttribute(SRC_COLS_ATT, String.valueOf(func.getSourceCols()));
		elem.setAttribute(DST_ROWS_ATT, String.valueOf(func.getTargetRows()));
		elem.setAttribute(DST_COLS_ATT, String.valueOf(func.getTargetCols()));
		
		XMLTableCellTransformFunctionBuilder builder = new XMLTableCellTransformFunctionBuilder();
		// The cell array must be non-null; an empty array writes no TableCell children.
		TableCellComputation[] cells = func.getCellsTransform();
		for(int i=0; i<cells.length; ++i) {
			Element cellElem = builder.getElementForCell(doc, cells[i]);
			if( cellElem!=null ) elem.appendChild(cellElem);
		}
		
		return elem;
	}

}
