package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataModelMeta;

/**
 * Meta of a transaction node (a routine): the node name on top of the common model meta. The
 * name stays null until set; SearchDataModelTransactionsMeta names unnamed nodes.
 */
public class SearchDataModelNodeMeta extends SearchDataModelMeta {

	private static final long serialVersionUID = -2210374816523947013L;

	protected String nodeName;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
}
