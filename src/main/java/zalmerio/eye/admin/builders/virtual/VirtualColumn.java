/*
 * Describes one virtual column: the index it occupies, the source column indexes it reads, the
 * function that computes it, and the mask column at that index. buildFromDataTransformer fills
 * these fields from a transformer and a record mask. equals compares the index, the reference
 * columns and the function name, and ignores the mask column.
 */
package zalmerio.eye.admin.builders.virtual;

import java.util.Arrays;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.transformers.virtual.VirtualColumnDataTransformer;
import zalmerio.eye.data.util.transformers.virtual.VirtualFunction;

public class VirtualColumn {

	protected VirtualFunction virtualFunction;
	protected int virtulaIndex;
	protected int[] refColumns;
	protected MaskColumn maskColumn;
	
	

	/**
	 * With a null transformer the column is reset to index -1, no reference columns and no
	 * function, but any mask column already set is kept.
	 */
	protected void buildFromDataTransformer(VirtualColumnDataTransformer trans, RecordMask mask)
	{
		if (trans == null)
		{
			virtualFunction = null;
			virtulaIndex = -1;
			refColumns = new int[0];
			return;
		}
		setVirtualIndex(trans.getVirtualIndex());
		setRefColumns(trans.getDataCoulumns());
		setVirtualFunction(trans.getVirtualFunction());
	
		// The mask column is copied only when the index lies inside the mask; with a 5-column
		// mask, index 4 is taken and index 5 is skipped, leaving maskColumn unchanged.
		if ((trans.getVirtualIndex()>=0)&&(mask!=null)&&(trans.getVirtualIndex()<mask.getCulomnsNumber()))
			setMaskColumn(mask.getMaskColumn(trans.getVirtualIndex()));
	}
	
	/**
	 * @return Returns the refColumns.
	 */
	public int[] getRefColumns() {
		return refColumns;
	}
	/**
	 * @param refColumns The refColumns to set.
	 */
	public void setRefColumns(int[] refColumns) {
		this.refColumns = refColumns;
	}
	/**
	 * @return Returns the virtualFunction.
	 */
	public VirtualFunction getVirtualFunction() {
		return virtualFunction;
	}
	/**
	 * @param virtualFunction The virtualFunction to set.
	 */
	public void setVirtualFunction(VirtualFunction virtualFunction) {
		this.virtualFunction = virtualFunction;
	}
	/**
	 * @return Returns the virtulaIndex.
	 */
	public int getVirtualIndex() {
		return virtulaIndex;
	}
	/**
	 * @param virtulaIndex The virtulaIndex to set.
	 */
	public void setVirtualIndex(int virtulaIndex) {
		this.virtulaIndex = virtulaIndex;
	}



	public MaskColumn getMaskColumn() {
		return maskColumn;
	}



	public void setMaskColumn(MaskColumn maskColumn) {
		this.maskColumn = maskColumn;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj instanceof VirtualColumn)
		{
			VirtualColumn vir = (VirtualColumn)obj;
			if (vir.getVirtualIndex() != getVirtualIndex())
				return false;
			if (!Arrays.equals(vir.getRefColumns(), getRefColumns()))
				return false;
			VirtualFunction virFunc =  vir.getVirtualFunction();
			VirtualFunction func =  getVirtualFunction();
			// Functions match when they are the same reference (including both null) or both are
			// non-null with equal names; exactly one null is a mismatch.
			if ((virFunc != func)&&((virFunc == null)||(func==null)||(!virFunc.getName().equals(func.getName()))))
				return false;
			
			return true;
		}
		else
			return false;
	}
	
}
