package zalmerio.logic.alert.types;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Static helpers that find transactions and edges by id and copy their data into alert properties
 * under bracketed keys.
 */
public class AlertHelper {

	protected static Logger log = Logger.getLogger(AlertHelper.class);

	public static final String TRANSACTION_ID_DATA = "transactionId";

	public static final String EDGE_ID_DATA = "edgeId";

	/**
	 * Updates the properties with the atomic data of the transaction with the given id
	 */
	public static void updateProperiesWithAtomicData(Properties prop, String tranId, BrainSessionDataRepository _brainDataSesRepository) {
		// A missing id leaves the properties unchanged.
		if (tranId == null)
			return;
		// find the transaction
		Transaction tran = _brainDataSesRepository.getTransactionHandler().getTransactionById(tranId);

		updateProperiesWithAtomicData(prop, tran, _brainDataSesRepository);

	}

	/**
	 * This method update the properties of the atomic data *
	 */
	public static void updateProperiesWithAtomicData(Properties prop, Transaction tran, BrainSessionDataRepository _brainDataSesRepository) {
		try {
			if (tran == null)
				return;
			// get transaction paradigm for this transaction
			TransactionParadigm paradigm = tran.getTransactionParadigm();
			if (paradigm == null)
				return;
			// get the applicationId
			String atomicId = paradigm.getApplicationNameAtomicId();
			if (atomicId == null)
				return;
			// get all the RoutineParadigms that use this atomicId
			RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByAtomicId(atomicId);
			// find the currect routine paradigm based on transaction paradigmId
			RoutineParadigm routineParadigm = null;
			// Picks the first routine paradigm whose transaction paradigm id matches this
			// transaction's paradigm.
			for (int i = 0; i < routines.length; i++) {
				if (routines[i].getTransactionParadigmId().equals(paradigm.getId())) {
					routineParadigm = routines[i];
					break;
				}
			}
			if (routineParadigm == null) {
				return;
			}

			// now get the routine from trasnsaciton by Paradigm Id
			Routine routine = null;
			// A transaction in the session graph is resolved through the graph; otherwise the
			// routine is loaded from the repository.
			if (_brainDataSesRepository.containsVertex(tran))
				routine = (Routine) _brainDataSesRepository.getNodeForTransaction(tran, routineParadigm.getNodeType(), routineParadigm.getId());
			else
				routine = _brainDataSesRepository.getRoutineHandler().getRoutineFromRepositoryById(tran, routineParadigm.getId());
			// if routine exist
			if ((routine != null) && (routine.getAtomic() != null)) {
				updateProperiesWithAtomicData(prop, routine.getAtomic(), _brainDataSesRepository.getDataSessionRuntime());
			}
		} catch (Exception e) {
			log.error("Failed to updateProperiesWithAtomicData", e);
		}
	}

	public static void updateProperiesWithAtomicData(Properties prop, AtomicModel atomic, DataSessionRuntime dsr) {

		// The atomic model must hold an AtomicTableDataModel and its paradigm an
		// ZalmeRioAtomicParadigm, or the casts throw.
		AtomicTableDataModel dataModel = (AtomicTableDataModel) atomic.getDataModel();
		ZalmeRioAtomicParadigm atomicParadigm = (ZalmeRioAtomicParadigm) AtomicDataRepository.getRepository(dsr, false).getConfManager().getParadigmById(
				atomic.getAtomicParadigmId());
		if ((dataModel == null) || (atomicParadigm == null)) {
			return;
		}

		LinearBrowsingManager lbm = atomicParadigm.getLbm();
		if (lbm == null)
			return;
		RecordMask mask = lbm.getRecordMask();
		// go through all the columns in the mask and update properties,
		// each value is set under its column name in brackets
		for (int i = 0; i < mask.getCulomnsNumber(); i++) {
			Object obj = dataModel.getValueAt(0, i);
			if (obj != null)
				prop.setProperty('[' + mask.getMaskColumn(i).getName() + ']', obj.toString());
		}
	}

	/**
	 * get the transaction
	 * 
	 * @param tranId
	 * @param _brainDataSesRepository
	 */
	public static Transaction getTransaction(String tranId, BrainSessionDataRepository _brainDataSesRepository) {
		if (tranId == null)
			return null;

		// check if transaction exist on the visual graph
		Transaction tran = _brainDataSesRepository.getTransactionHandler().getTransactionById(tranId);

		// Falls back to the repository when the transaction is not found by the transaction
		// handler.
		if (tran == null) {
			tran = _brainDataSesRepository.getTransactionHandler().getTransactionFromRepositoryById(tranId);
		}
		return tran;
	}

	/**
	 * Updates the properties with the transaction data
	 */
	public static void updateProperiesWithTransaction(Properties prop, Transaction tran, BrainSessionDataRepository _brainDataSesRepository) {
		if (tran == null)
			return;

		// if transaction exist unpack and dump all the data
		prop.setProperty("[TRAN_ID]", tran.getId());
		TransactionParadigm paradigm = tran.getTransactionParadigm();
		if (paradigm != null) {
			prop.setProperty("[TRAN_PARADIGM_ID]", paradigm.getId());
			prop.setProperty("[TRAN_NAME]", paradigm.getName());
		}
		if (tran.getApplicationName() != null)
			prop.setProperty("[APP_NAME]", tran.getApplicationName());
		// get created date
		String tranCreatedStr = (tran.getCreatedTimeStamp() == -1) ? "UNKMOWN" : new SimpleDateFormat(AlertFormatter.dateFormat).format(new Date(tran
				.getCreatedTimeStamp()));
		prop.setProperty("[TRAN_CREATED]", tranCreatedStr);
		prop.setProperty("[TRAN_CREATED_TIMESTAMP]", String.valueOf(tran.getCreatedTimeStamp()));

		// Atomic data is added last so its column keys can overwrite the transaction keys set
		// above.
		updateProperiesWithAtomicData(prop, tran, _brainDataSesRepository);
	}

	public static RoutineLogicEdge getEdge(String edgeId, BrainSessionDataRepository _brainDataSesRepository) {
		if (edgeId == null)
			return null;
		// get the edge from the repository based on the Id
		RoutineLogicEdge edge = (RoutineLogicEdge) _brainDataSesRepository.getEdgeHandler().getInnerLogicEdgeById(edgeId);

		// When the edge is not found by id in the session, it is looked up in the repository with
		// no transaction.
		if (edge == null) {
			// try to get it from the data base
			edge = _brainDataSesRepository.getEdgeHandler().getRoutineToRoutineEdgeFromRepositoryById(null, edgeId);
		}
		return edge;

	}

	/**
	 * Updates the properties with the edge data and its transaction data
	 */
	public static void updateProperiesWithEdge(Properties prop, RoutineLogicEdge edge, BrainSessionDataRepository _brainDataSesRepository) {
		if (edge == null)
			return;

		prop.setProperty("[EDGE_ID]", edge.getId());
		InnerEdgeParadigm paradigm = edge.getParadigm();
		// Without a paradigm the edge name falls back to the paradigm id.
		String name = (paradigm == null) ? edge.getParadigmId() : paradigm.getName();
		prop.setProperty("[EDGE_NAME]", name);
		if (paradigm != null)
			prop.setProperty("[EDGE_PARADIGM_ID]", paradigm.getId());
		// add the transaction
		updateProperiesWithTransaction(prop, edge.getTransaction(), _brainDataSesRepository);
	}
}
