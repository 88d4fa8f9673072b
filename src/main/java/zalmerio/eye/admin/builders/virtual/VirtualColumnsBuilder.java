/*
 * Collects VirtualColumn descriptions from a transformer tree and turns them back into
 * transformers or mask columns. buildFromTransformer clears the list and then walks the tree:
 * virtual column transformers become columns, multi-transformers are searched through their
 * children, and other transformer types are ignored. Every array returned keeps the list order, so
 * entry i of getMaskColumns belongs to entry i of buildVirtualColumnDataTransformeres.
 */
package zalmerio.eye.admin.builders.virtual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.virtual.VirtualColumnDataTransformer;

public class VirtualColumnsBuilder {

	protected List virtualColumns = new ArrayList();

	public void buildFromTransformer(DataPatternTransformer tran, RecordMask mask) {
		virtualColumns.clear();
		buildFromTransformer0(tran, mask);	
	}
	
	/**
	 * Depth-first, children in array order: Multi[A, Multi[B], C] adds A, B, C in that order.
	 */
	protected void buildFromTransformer0(DataPatternTransformer tran, RecordMask mask)
	{
		if (tran instanceof VirtualColumnDataTransformer) {	
			addVirtualColumnDataTransformer((VirtualColumnDataTransformer)tran, mask);
		} else if (tran instanceof MultiDataTransformer) {
			MultiDataTransformer multiTran = (MultiDataTransformer)tran;
			DataPatternTransformer[] trans = multiTran.getTransformers();
			for (int i = 0; i < trans.length; i++)
				buildFromTransformer0(trans[i], mask);
		
		}
	}
	
	public void addVirtualColumnDataTransformer(VirtualColumnDataTransformer tran, RecordMask mask)
	{
		VirtualColumn virCol = new VirtualColumn();
		virCol.buildFromDataTransformer(tran, mask);
		addVirtualColumn(virCol);
	}

	public void addVirtualColumn(VirtualColumn col)
	{
		virtualColumns.add(col);
	}
	
	public VirtualColumn[] getVertualColumns()
	{
		// Returns a new array, so changing it does not change the builder's list.
		return (VirtualColumn[])virtualColumns.toArray(new VirtualColumn[virtualColumns.size()]);
	}

	public void clear() {
		virtualColumns.clear();
		
	}
	
	public VirtualColumnDataTransformer[] buildVirtualColumnDataTransformeres() {
		VirtualColumn[] columns = getVertualColumns();
		VirtualColumnDataTransformer result[] = new VirtualColumnDataTransformer[columns.length];
		for (int i = 0; i < columns.length; i++)
			result[i]= buildVirtualColumnDataTransformer(columns[i]);		
		return result;
	}

	
	public VirtualColumnDataTransformer buildVirtualColumnDataTransformer(VirtualColumn virCol) {
		// Only the index, reference columns and function are carried over; the mask column has no
		// part in the rebuilt transformer.
		return new VirtualColumnDataTransformer(virCol.getVirtualIndex(), virCol.getRefColumns(), virCol.getVirtualFunction());
	}

	public MaskColumn[] getMaskColumns() 
	{
		VirtualColumn[] columns = getVertualColumns();
		MaskColumn[] maskColumns = new MaskColumn[columns.length];
		for (int i = 0; i < columns.length; i++)
			maskColumns[i] = columns[i].getMaskColumn();
		return maskColumns;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj instanceof VirtualColumnsBuilder)
		{
			VirtualColumnsBuilder builder = (VirtualColumnsBuilder)obj;
			// Element-wise comparison with VirtualColumn.equals, so the same columns in a
			// different order are not equal.
			return Arrays.equals(builder.getVertualColumns(),getVertualColumns());
		}
		else
			return false;
		

	}
}
