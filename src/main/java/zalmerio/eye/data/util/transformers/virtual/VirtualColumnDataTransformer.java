/*
 * Fills one slot of a data row with the result of a VirtualFunction applied to values taken from
 * other slots of the same row. The target slot comes from the virtualIndex attribute and the
 * source slots from the comma-separated dataCols attribute. The function comes from a nested
 * VirtualFunction element built by VirtualFunction.createFunction. getConfiguration writes all
 * three back, so setConfiguration can restore them. getExtraColumns reports one, which
 * ElementPatternsParser adds to its row width.
 */
package zalmerio.eye.data.util.transformers.virtual;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

public class VirtualColumnDataTransformer extends DataPatternTransformer {

	public static final String VIRTUAL_INDEX_ATT = "virtualIndex";
	public static final String DATA_COLS_ATT = "dataCols";

	protected int virtualIndex;
	protected int[] dataCols = new int[0];
	protected VirtualFunction virtualFunction;

	public VirtualColumnDataTransformer()
	{
	}
	
	public VirtualColumnDataTransformer(int virtualIndex, int[] dataCols, VirtualFunction virtualFunction) 
	{
		this.virtualIndex = virtualIndex;
		this.dataCols = dataCols;
		setVirtualFunction(virtualFunction);
	}

	//------------------- Configuration ----------------------
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing attribute gives -1, and then transformDataPattern returns rows unchanged.
		setVirtualIndex(XMLUtil.getAttribute(elem,VIRTUAL_INDEX_ATT,-1));
		setDataColumns(XMLUtil.getAttribute(elem,DATA_COLS_ATT,(String)null));
		Element e = XMLUtil.getFirstElementByTagName(elem,VirtualFunction.VIRTUAL_FUNCTION_ELE);
		if (e != null) {
			setVirtualFunction(VirtualFunction.createFunction(e));
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		e.setAttribute(VIRTUAL_INDEX_ATT,String.valueOf(getVirtualIndex()));
		StringBuffer dataColsStr = new StringBuffer();
		for (int i=0; i<dataCols.length; i++) {
			if (i>0) {
				dataColsStr.append(",");
			}
			dataColsStr.append(dataCols[i]);
		}
		e.setAttribute(DATA_COLS_ATT,dataColsStr.toString());
		if (virtualFunction != null) {
			e.appendChild(virtualFunction.getConfiguration(doc));
		}
		return e;
	}

	/**
	 * For example, "0,abc,2" becomes {0, -1, 2}: a token that is not an integer is stored as -1,
	 * and its slot is skipped later. Null gives an empty array.
	 */
	public void setDataColumns(String dataColsStr) {
		if (dataColsStr != null) {
			StringTokenizer tokens = new StringTokenizer(dataColsStr,",");
			dataCols = new int[tokens.countTokens()];
			for (int i=0; i<dataCols.length; i++) {
				try {
					dataCols[i] = Integer.parseInt(tokens.nextToken());
				} catch (Exception e) {
					dataCols[i] = -1;
				}
			}
		} else {
			dataCols = new int[0];
		}
	}

	public int getExtraColumns() {
		return 1;
	}

    /**
     * The row is changed in place and also returned. With dataCols {0,2}, virtualIndex 3 and row
     * {a,b,c,null}, the function receives {a,c} and its result goes into slot 3. A column marked
     * -1 passes null to the function, and with no function the row comes back unchanged.
     */
    public Object[] transformDataPattern(Object[] data) {
        if (virtualIndex >= 0 && dataCols != null) {
            Object[] realData = new Object[dataCols.length];
            for (int i=0; i<realData.length; i++) {
                if (dataCols[i] >= 0) {
                    realData[i] = data[dataCols[i]];
                }
            }
            if (virtualFunction != null) {
                data[virtualIndex] = virtualFunction.doOperation(realData);
            }
            return data;
        } else {
            return data;
        }
    }

	//--------------- getter and setter ---------------------
	public int getVirtualIndex() {
		return virtualIndex;
	}

	public void setVirtualIndex(int virtualIndex) {
		this.virtualIndex = virtualIndex;
	}

	public int[] getDataCoulumns() {
		return dataCols;
	}

	public VirtualFunction getVirtualFunction() {
		return virtualFunction;
	}

	public void setVirtualFunction(VirtualFunction virtualFunction) {
		this.virtualFunction = virtualFunction;
	}
}
