/*
 * Holds one nullable page number so it can travel as a body; the no-argument constructor and the
 * setter allow bean-style population.
 */
package zalmerio.middleware.rest.resources.pojo;

import java.io.Serializable;

public class PageNumberAsBody implements Serializable{
	protected Integer pageNumber;

	public PageNumberAsBody(Integer pageNumber) {
		super();
		this.pageNumber = pageNumber;
	}
	public PageNumberAsBody() {
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	
}
