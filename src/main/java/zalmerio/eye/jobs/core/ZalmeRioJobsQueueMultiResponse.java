/*
 * Queue response that also carries an array of nested responses, which stays null until it is set.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobsQueueMultiResponse extends ZalmeRioJobsQueueResponse{

	private static final long serialVersionUID = 1082867725276711926L;

	protected ZalmeRioJobsQueueResponse[] levelsResponse = null;

	public ZalmeRioJobsQueueResponse[] getLevelsResponse() {
		return levelsResponse;
	}

	public void setLevelsResponse(ZalmeRioJobsQueueResponse[] levelsResponse) {
		this.levelsResponse = levelsResponse;
	};
	
	
	
}
