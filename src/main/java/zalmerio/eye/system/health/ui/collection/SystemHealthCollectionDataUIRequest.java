/*
 * Request object for collection-data views that adds a name suffix, a children-view flag, a result
 * limit and a filter to the base health request. Its copy constructor builds one request from
 * another. It carries these extra fields over only when the source is itself of this type.
 */
package zalmerio.eye.system.health.ui.collection;

import zalmerio.eye.system.health.ui.SystemHealthUIRequest;

public class SystemHealthCollectionDataUIRequest extends SystemHealthUIRequest {
	
	public static final String SUFFIX_CHILDREN = "Children";
	
	protected String suffix = "";
	
	protected boolean	childrenView			= false;

	/**
	 * Starts at -1; this class only stores the value and never checks it.
	 */
	protected int		maxNumberOfResults		= -1;
	
	protected boolean		isGoCollectionDataFilter		= false;
	protected SystemHealthCollectionDataUIRequestFilter collectionDataFilter;

	public SystemHealthCollectionDataUIRequest() {
		this(null);
	}
	
	public SystemHealthCollectionDataUIRequest(SystemHealthUIRequest uiRequest) {
		super(uiRequest);
		
		// A fresh filter is made first, so a request built from null or from a plain base request
		// never has a null filter.
		this.collectionDataFilter = new SystemHealthCollectionDataUIRequestFilter();

		if (uiRequest instanceof SystemHealthCollectionDataUIRequest) {
			SystemHealthCollectionDataUIRequest dataUiRequest = (SystemHealthCollectionDataUIRequest) uiRequest;

			setSuffix(dataUiRequest.getSuffix());
			setChildrenView(dataUiRequest.isChildrenView());
			setMaxNumberOfResults(dataUiRequest.getMaxNumberOfResults());
			setGoCollectionDataFilter(dataUiRequest.isGoCollectionDataFilter());
			// The source's filter object itself is taken over, not copied, so both requests then
			// read and change the same filter.
			setCollectionDataFilter(dataUiRequest.getCollectionDataFilter());
		}
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public boolean isChildrenView() {
		return childrenView;
	}

	public void setChildrenView(boolean childrenView) {
		this.childrenView = childrenView;
	}

	public int getMaxNumberOfResults() {
		return maxNumberOfResults;
	}

	public void setMaxNumberOfResults(int maxNumberOfResults) {
		this.maxNumberOfResults = maxNumberOfResults;
	}

	public SystemHealthCollectionDataUIRequestFilter getCollectionDataFilter() {
		return collectionDataFilter;
	}
	
	public boolean isGoCollectionDataFilter() {
		return isGoCollectionDataFilter;
	}

	public void setGoCollectionDataFilter(boolean isGoCollectionDataFilter) {
		this.isGoCollectionDataFilter = isGoCollectionDataFilter;
	}

	public void setCollectionDataFilter(SystemHealthCollectionDataUIRequestFilter collectionDataFilter) {
		this.collectionDataFilter = collectionDataFilter;
	}
}
