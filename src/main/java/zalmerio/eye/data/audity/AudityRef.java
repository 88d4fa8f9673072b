/*
 * Pairs a last-data reference key, handed to the DataConsumerRef parent, with a
 * GraphLastCommitRef; the graph reference stays null unless passed to the constructor or set
 * later.
 */
package zalmerio.eye.data.audity;

import zalmerio.eye.data.consumers.DataConsumerRef;

public class AudityRef extends DataConsumerRef {
	private GraphLastCommitRef graphLastCommitRef;
	
	public AudityRef() {
	}
	
	public AudityRef(String lastDataRefKey, GraphLastCommitRef graphLastCommitRef) {
		super(lastDataRefKey);

		this.graphLastCommitRef = graphLastCommitRef;
	}

	public GraphLastCommitRef getGraphLastCommitRef() {
		return graphLastCommitRef;
	}

	public void setGraphLastCommitRef(GraphLastCommitRef graphLastCommitRef) {
		this.graphLastCommitRef = graphLastCommitRef;
	}
}
