/*
 * Persistence contract for atomic routine paradigms: save and delete a routine, save the function
 * edges of any node paradigm, and build a routine descriptor object against a DOM Document.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;

public interface BrainRoutineConfigBuilder
{
	public void saveRoutine(AtomicRoutineParadigm routine);

	public void deleteRoutineParadigm(AtomicRoutineParadigm routine);

	public void saveFunctionEdges(NodeModelParadigm routineParadigm);

	public Object getRoutineParadigmDescriptor(Document doc, AtomicRoutineParadigm routine);
}
