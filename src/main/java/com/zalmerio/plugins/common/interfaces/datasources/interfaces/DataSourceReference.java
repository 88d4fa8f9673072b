package com.zalmerio.plugins.common.interfaces.datasources.interfaces;

import java.io.Serializable;

/**
 * A place in the data of a plug-in data source, as the source writes it.
 */
public class DataSourceReference implements Serializable {
	private static final long serialVersionUID = 1L;

	private String reference;

	public DataSourceReference() {
	}

	public DataSourceReference(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	@Override
	public int hashCode() {
		return reference == null ? 0 : reference.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DataSourceReference)) {
			return false;
		}
		String other = ((DataSourceReference) obj).reference;
		return reference == null ? other == null : reference.equals(other);
	}

	@Override
	public String toString() {
		return "DataSourceReference [" + reference + "]";
	}
}
