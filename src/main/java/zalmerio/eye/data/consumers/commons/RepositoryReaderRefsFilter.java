/*
 * Describes a filter on stored references: an optional lower and upper bound on plain refs and on
 * index refs, plus two flags that select which kinds of refs to use. Callers compare filters by
 * content with equalsInfo rather than equals, and copy them with clone. EMPTY_FILTER is a shared
 * instance whose bound setters ignore their input, so its four bounds stay null.
 */
package zalmerio.eye.data.consumers.commons;

import zalmerio.eye.util.StringUtil;

public class RepositoryReaderRefsFilter implements Cloneable {
	
	/**
	 * Only the four bound setters are overridden, so setUseComplexRefs and setUseIndexRefs still
	 * change this shared instance for every holder.
	 */
	public static final RepositoryReaderRefsFilter EMPTY_FILTER = new RepositoryReaderEmptyRefsFilter();
	
	/**
	 * A null bound means the bound is unset. All four start null, and toString prints null as an
	 * empty string.
	 */
	protected String minRef = null;
	protected String maxRef = null;

	protected String minIndexRef = null;
	protected String maxIndexRef = null;
	
	protected boolean useComplexRefs = true;
	protected boolean useIndexRefs = false;

	public RepositoryReaderRefsFilter() {
	}
	
	public RepositoryReaderRefsFilter (String minRef, String maxRef) {
		this.minRef = minRef;
		this.maxRef = maxRef;
	}

	public RepositoryReaderRefsFilter(String minRef, String maxRef,
			String minIndexRef, String maxIndexRef) {
		this.minRef = minRef;
		this.maxRef = maxRef;
		this.minIndexRef = minIndexRef;
		this.maxIndexRef = maxIndexRef;
	}

	public String getMinRef() {
		return minRef;
	}

	public void setMinRef(String minRef) {
		this.minRef = minRef;
	}

	public String getMaxRef() {
		return maxRef;
	}

	public void setMaxRef(String maxRef) {
		this.maxRef = maxRef;
	}
	
	public String getMinIndexRef() {
		return minIndexRef;
	}

	public void setMinIndexRef(String minIndexRef) {
		this.minIndexRef = minIndexRef;
	}

	public String getMaxIndexRef() {
		return maxIndexRef;
	}

	public void setMaxIndexRef(String maxIndexRef) {
		this.maxIndexRef = maxIndexRef;
	}

	/**
	 * Compares all six fields: the four bounds through StringUtil.equals, then the two flags. The
	 * first difference returns false.
	 */
	public boolean equalsInfo(RepositoryReaderRefsFilter filter) {
		if (this == filter)
			return true;
		if (filter == null)
			return false;
		if (!StringUtil.equals(this.minRef, filter.minRef))
			return false;
		if (!StringUtil.equals(this.maxRef, filter.maxRef))
			return false;
		
		if (!StringUtil.equals(this.minIndexRef, filter.minIndexRef))
			return false;
		if (!StringUtil.equals(this.maxIndexRef, filter.maxIndexRef))
			return false;
		
		if (this.useComplexRefs != filter.useComplexRefs) {
			return false;
		}
		if (this.useIndexRefs != filter.useIndexRefs) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The setter overrides have empty bodies, so calls on this type leave the bounds at their
	 * constructor values, which are null for the no-argument constructor.
	 */
	public static class RepositoryReaderEmptyRefsFilter extends RepositoryReaderRefsFilter {

		@Override
		public void setMinRef(String minRef) {
		}

		@Override
		public void setMaxRef(String maxRef) {
		}

		@Override
		public void setMinIndexRef(String minIndexRef) {
		}

		@Override
		public void setMaxIndexRef(String maxIndexRef) {
		}
		
		
	}

	/**
	 * Uses Object.clone, so the copy keeps the runtime class. Cloning EMPTY_FILTER gives another
	 * RepositoryReaderEmptyRefsFilter. Every field is a String or a boolean, so the copy shares no
	 * mutable state with the original.
	 */
	@Override
	public RepositoryReaderRefsFilter clone() throws CloneNotSupportedException {
		
		return (RepositoryReaderRefsFilter)super.clone();
	}

	public boolean isUseComplexRefs() {
		return useComplexRefs;
	}

	public void setUseComplexRefs(boolean useComplexRefs) {
		this.useComplexRefs = useComplexRefs;
	}

	public boolean isUseIndexRefs() {
		return useIndexRefs;
	}

	public void setUseIndexRefs(boolean useIndexRefs) {
		this.useIndexRefs = useIndexRefs;
	}
	
	@Override
	public String toString() {
		// Builds JSON-like text by concatenation, so a null bound and an empty-string bound print
		// the same way. The two flags print unquoted.
		return "{\"minRef\":\""+(minRef==null?"":minRef) +"\", \"maxRef\":\""+(maxRef==null?"":maxRef) +"\", \"minIndexRef\":\""+(minIndexRef==null?"":minIndexRef) +"\", \"maxIndexRef\":\""+(maxIndexRef==null?"":maxIndexRef) +
				"\", \"useComplexRefs\":"+useComplexRefs+", \"useIndexRefs\":"+useIndexRefs+"}";
	}
	
}
