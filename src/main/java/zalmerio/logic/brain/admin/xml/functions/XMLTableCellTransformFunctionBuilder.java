/*
 * Converts one table cell computation to and from a TableCell element: four integer attributes
 * hold the source and target row and column indexes, and a nested OP element describes the
 * operation. Reading instantiates the OP builder class named in that element, which then
 * instantiates the operation class. Writing always uses XMLOPBuilder, so that is the builder class
 * the element records. XMLTableModelTransformFunctionBuilder calls both methods once per cell.
 */
package zalmerio.logic.brain.admin.xml.functions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.functions.transform.TableCellComputation;

public class XMLTableCellTransformFunctionBuilder  {
	
	public static final String TABLE_CELL_ELE="TableCell";
	public static final String SRC_ROW_ATT="srcRow";
	public static final String SRC_COL_ATT="srcCol";
	public static final String DST_ROW_ATT="dstRow";
	public static final String DST_COL_ATT="dstCol";
	
	
	/**
	 * Creates a table cell computation from an XML descriptor, with its source and
	 * target indexes and its operation.
	 * @param elem the table cell elem
	 * @return the table cell computation created
	 */
	public TableCellComputation createFunction(Element elem) {
		TableCellComputation cell = new TableCellComputation();
		// Each index attribute must hold a decimal integer; a missing attribute reads as an empty
		// string, parseInt throws NumberFormatException and no cell is returned.
		cell.setSourceRowIndex( Integer.parseInt(elem.getAttribute(SRC_ROW_ATT)) );
		cell.setSourceColumnIndex( Integer.parseInt(elem.getAttribute(SRC_COL_ATT)) );
		cell.setTargetRowIndex( Integer.parseInt(elem.getAttribute(DST_ROW_ATT)) );
		cell.setTargetColumnIndex( Integer.parseInt(elem.getAttribute(DST_COL_ATT)) );
		Element e = XMLUtil.getFirstElementByTagName(elem, XMLOPBuilder.OP_ELE);
		String className = e.getAttribute(XMLOPBuilder.BUILDER_KEY_ATT);
		if( className!=null ) {
			// The builder is created by class name, so any XMLOPBuilder subclass named in the OP
			// element decides how the operation is read.
			XMLOPBuilder builder = (XMLOPBuilder) ClassResourceManager.createObject(className);
			cell.setOperation( builder.createOperation(e) );
		}
		return cell;
	}

	public Element getElementForCell(Document doc, TableCellComputation cell) {
		if( doc==null ) return null;
		Element elem = doc.createElement(TABLE_CELL_ELE);
		// Indexes are written as plain decimal text so createFunction can parse them back, e.g.
		// source row 2, column 3 gives srcRow="2" srcCol="3".
		elem.setAttribute(SRC_ROW_ATT, String.valueOf(cell.getSourceRowIndex()));
		elem.setAttribute(SRC_COL_ATT, String.valueOf(cell.getSourceColumnIndex()));
		elem.setAttribute(DST_ROW_ATT, String.valueOf(cell.getTargetRowIndex()));
		elem.setAttribute(DST_COL_ATT, String.valueOf(cell.getTargetColumnIndex()));
		XMLOPBuilder builder = new XMLOPBuilder();
		Element funcElem = builder.getElementForOperation(doc, cell.getOperation());
		// The operation element is nested inside the cell, where createFunction looks for it.
		if( funcElem!=null ) elem.appendChild(funcElem);
		
		return elem;
	}

}
