/*
 * Life-cycle alert tied to a routine logic edge. The edge is saved in the alert data by its id,
 * and on reload AlertHelper resolves it from the session's edge handler or, failing that, from the
 * repository. Setting the edge also copies its paradigm id into the entity paradigm id, which
 * toString later uses to look up the transaction paradigm. getDataAsProperties adds the edge
 * fields, and through them the edge's transaction fields, on top of the life-cycle properties.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class EdgeTimeAlert extends LifeCycleAlert {

	protected RoutineLogicEdge edge;

	public EdgeTimeAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Edge");
	}

	public EdgeTimeAlert() {
		super();
		setEntityType("Edge");
	}

	public String getShowType() {
		return "Edge Life Cycle";
	}

	/**
	 * An edge life cycle alert properties
	 * 
	 * @return properties object with all the data unpacked, according to the set keys
	 */
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		// A null edge adds nothing beyond the life-cycle properties.
		AlertHelper.updateProperiesWithEdge(prop, edge, getBrainDataSesRep());
		return prop;
	}

	protected void addData(Properties prop) {
		super.addData(prop);
		// Needs a non-null edge, since its id is read directly.
		addData(prop, AlertHelper.EDGE_ID_DATA, edge.getId());
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		// now read the edgeId
		String id = getDataProperty(prop, AlertHelper.EDGE_ID_DATA, null);
		// A missing edgeId key yields a null id and so a null edge, which leaves the entity
		// paradigm id as it was.
		setEdge(AlertHelper.getEdge(id, getBrainDataSesRep()));
	}

	public String toString() {
		if (edge == null)
			return "Life cycle alert on edge (N/A)";
		// find the edge
		InnerEdgeParadigm paradigm = edge.getParadigm();
		// Without a paradigm the raw paradigm id is shown as the name.
		String edgeName = (paradigm == null) ? edge.getParadigmId() : paradigm.getName();
		// edge id
		String edgeId = edge.getId();
		// get the transaction
		Transaction tran = edge.getTransaction();
		// A null or blank application name becomes empty, so application null with transaction id
		// T1 gives ":T1".
		String name = tran.getApplicationName();
		if ((name == null) || (name.trim().length() == 0))
			name = "";
		name = name + ":" + tran.getId();
		// get the transaction paradigm
		TransactionParadigm tranParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(getEntityParadigmId());
		// The transaction paradigm is looked up by the entity paradigm id that setEdge copied from
		// the edge; if none is found, the id itself is shown.
		String tranName = (tranParadigm == null) ? getEntityParadigmId() : tranParadigm.getName();
		return "Life cycle alert on edge - " + edgeName + " (" + edgeId + ")" + "  from transaction - " + tranName + " (" + name + ")";
	}

	public RoutineLogicEdge getEdge() {
		return edge;
	}

	public void setEdge(RoutineLogicEdge edge) {
		this.edge = edge;
		if (edge != null)
			setEntityParadigmId(edge.getParadigmId());
	}

}
