/*
 * Choice converter for priorities with type "priority". Its mask is a PriorityMask over the
 * choices, named by the column name when that is non-empty. The default constructor starts with no
 * choices.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.PriorityMask;

public class PriorityZalmerioConverter extends ChoiceZalmerioConverter {
	public PriorityZalmerioConverter() {
		this(new String[0]);
	}
	public PriorityZalmerioConverter(String[] priorities) {
		super(priorities);
	}
	@Override
	public String getType() {
		return "priority";
	}
	@Override
	public MaskColumn getMaskColumn() {
		if ((columnName != null) && (! columnName.equals(""))) {
			return new PriorityMask(choices, columnName);
		} else {
			return new PriorityMask(choices);
		}
	}
}
