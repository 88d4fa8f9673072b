/*
 * A table record that also carries a data reference and takes its key from that reference.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.TableRecord;
import zalmerio.eye.data.source.DataReference;

public class LinearRecord extends TableRecord {

	private static final long serialVersionUID = -8383904095701811315L;

	protected DataReference df;

	public LinearRecord() {
		// Starts with an empty field array rather than null.
		this(new Object[0]);
	}

	public LinearRecord(Object[] fields) {
		super(fields);
	}

	public void setDataReference(DataReference df) {
		this.df = df;
	}

	public DataReference getDataReference() {
		return df;
	}

	@Override
	public String getKey() {
		// Without a data reference the key is the empty string.
		return this.df == null ? "" : this.df.getKey();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		LinearRecord rec = (LinearRecord) super.clone();
		return rec;
	}
}
