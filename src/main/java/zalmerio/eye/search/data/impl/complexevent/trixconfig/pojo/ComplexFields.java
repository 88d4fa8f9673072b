/*
 * Wraps a single fields value as a raw String with accessors.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

public class ComplexFields {
	
	protected String fields;

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

}
