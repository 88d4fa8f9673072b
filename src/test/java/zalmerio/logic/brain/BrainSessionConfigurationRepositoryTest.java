package zalmerio.logic.brain;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

/** A transaction whose routines form a cycle is optimized and its session set up. */
public class BrainSessionConfigurationRepositoryTest {

	static AtomicRoutineParadigm routine(BrainConfigurationRepository rep, String id) {
		AtomicRoutineParadigm routine = new AtomicRoutineParadigm();
		routine.setId(id);
		routine.setTransactionParadigmId("7");
		routine.setLogicType(1L);
		rep.addRoutineParadigm(routine);
		rep.addVertex(routine);
		return routine;
	}

	@Test
	public void transactionWithCycleOfRoutinesStartsItsSession() throws Exception {
		BrainConfigurationRepository rep = new BrainConfigurationRepository();
		TransactionParadigm tran = new TransactionParadigm();
		tran.setId("7");
		rep.addTransactionParadigm(tran);
		rep.addVertex(tran);
		AtomicRoutineParadigm first = routine(rep, "11");
		AtomicRoutineParadigm second = routine(rep, "12");
		TranToRoutineEdgeParadigm start = new TranToRoutineEdgeParadigm();
		start.setSourceParadigm(tran);
		start.setTargetParadigm(first);
		rep.addEdge(start);
		RoutineEdgeParadigm forth = new RoutineEdgeParadigm();
		forth.setSourceParadigm(first);
		forth.setTargetParadigm(second);
		rep.addEdge(forth);
		RoutineEdgeParadigm back = new RoutineEdgeParadigm();
		back.setSourceParadigm(second);
		back.setTargetParadigm(first);
		rep.addEdge(back);

		rep.optimizeTransactionParadigm(tran);
		assertTrue(first.isTransactionOpener() && second.isTransactionOpener());

		BrainSessionConfigurationRepository session = new BrainSessionConfigurationRepository();
		session.configRep = rep;
		session.initTransactionParadigm("7");
		assertNotNull(session.getRoutineParadigmById("11"));
		assertNotNull(session.getRoutineParadigmById("12"));
		assertTrue(session.getRoutineParadigmById("12").isTransactionOpener());
	}
}
