/*
 * Loads a brain and atomic configuration into the builder's own repository, from a descriptor file
 * or from a DOM element, and then prepares one transaction paradigm for editing.
 * loadTransactionGraph clears the builder, finds the paradigm by id, clones its graph under a
 * temporary root and hands the clone to updateBuilderWithGraph.
 */
package zalmerio.logic.ui.admin;

import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class XMLDescriptorTransactionParadigmBuilder extends UITransactionParadigmBuilder {
	protected BrainConfigurationRepository configRep = null;
	protected AtomicConfigurationManager atomicConfMgr;
	protected XMLBrainConfigurationBuilder xmlConfigBuilder;
	protected XMLAtomicConfigurationBuilder atomicConfBuilder;
	protected HashMap atomicDataFiltersMap;
	protected static Logger log = Logger.getLogger(XMLDescriptorTransactionParadigmBuilder.class);
	

	public XMLDescriptorTransactionParadigmBuilder() {
		super();
		// A private repository is used, so loading here leaves the one from
		// BrainConfigurationRepository.getRepository() alone; that shared one is taken only if
		// configRep is null.
		configRep = new BrainConfigurationRepository();
		xmlConfigBuilder = new XMLBrainConfigurationBuilder();
	}

	public void loadTransactionGraphFromFile(String descriptorFile) {
		// The atomic configuration is created first because both calls on xmlConfigBuilder take
		// its manager.
		atomicConfBuilder = new XMLAtomicConfigurationBuilder(descriptorFile);
		atomicConfMgr = atomicConfBuilder.createAtomicConfiguration();

		xmlConfigBuilder.initBuilders(descriptorFile, atomicConfMgr);
		xmlConfigBuilder.loadConfiguration(configRep, atomicConfMgr);
	}

	public void loadConfiguration(Element elem) {
		loadConfiguration(elem, null);
	}

	/**
	 * logIdsMapping is passed straight on and is null when the one-argument overload is used.
	 */
	public void loadConfiguration(Element elem, HashMap logIdsMapping) {
		atomicConfBuilder = new XMLAtomicConfigurationBuilder();
		atomicConfMgr = atomicConfBuilder.createAtomicConfiguration(elem, logIdsMapping);
		atomicConfMgr.setConfigurationBuilder(atomicConfBuilder);
		
		// A null descriptor file is passed because the configuration comes from elem.
		xmlConfigBuilder.initBuilders(null, atomicConfMgr);
		xmlConfigBuilder.loadConfiguration(configRep, atomicConfMgr, elem);
	}

	public void loadTransactionGraph(String transactionParadigmId) {
		// Clearing first leaves the builder empty when the id is not found.
		clear();

		if (configRep == null) {
			configRep = BrainConfigurationRepository.getRepository();
		}
		tran = configRep.getTransactionParadigmById(transactionParadigmId);

		if (tran == null) return;
		
		try {
			// The clone is attached to a new Object root; the target of the first outgoing edge is
			// the copied paradigm. Removing the edge and the root leaves only paradigm nodes, and
			// tran then points at the copy. With no edges, tran stays the repository's own
			// paradigm and the root stays in the graph.
			Object root = new Object();
			transactionGraph = configRep.cloneTransactionGraph(tran, root);
			
			List edges = transactionGraph.outgoingEdgesOf(root);
			
			if (edges.size() > 0) {
				Edge edge = (Edge)edges.get(0);
				tran = (TransactionParadigm)edge.getTarget();
				transactionGraph.removeEdge(edge);
				transactionGraph.removeVertex(root);
			}
			
			updateBuilderWithGraph();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected DataFilterManager getDefaultDataFilterManager() {
		// Filters come from whichever repository this builder loaded into.
		return getConfigRep().getDataFilterManager();
	}

	public AtomicConfigurationBuilder getAtomicConfBuilder() {
		return atomicConfBuilder;
	}

	public AtomicConfigurationManager getAtomicConfMgr() {
		return atomicConfMgr;
	}

	public HashMap getAtomicDataFiltersMap() {
		return atomicDataFiltersMap;
	}

	public BrainConfigurationRepository getConfigRep() {
		return configRep;
	}

	public XMLBrainConfigurationBuilder getXmlConfigBuilder() {
		return xmlConfigBuilder;
	}

}
