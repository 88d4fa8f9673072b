package zalmerio.logic.brain.admin.xml.routine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * Class in charge of building routine paradigm from xml descriptor
 *
 * @pattern Factory
 */
public class XMLAtomicRoutineParadigmBuilder extends XMLRoutineParadigmBuilder {

    public static final String ROUTINE_ATOMIC_PARADIGM_ID_ATT = "atomicParadigmId";

    public RoutineParadigm createRoutineParadigm(Element elem) {
        // The base class creates the instance from the routineKey attribute and fills the shared
        // attributes; only the atomic id is added here.
        RoutineParadigm paradigm = super.createRoutineParadigm(elem);

        // Guards against routineKey naming a class that is not atomic, or creation yielding null.
        if (paradigm instanceof AtomicRoutineParadigm) {
            ((AtomicRoutineParadigm) paradigm).setAtomicParadigmID(elem.
                    getAttribute(XMLAtomicRoutineParadigmBuilder.ROUTINE_ATOMIC_PARADIGM_ID_ATT));
        }

        return paradigm;
    }

    /**
     * Gather the xml descritor for routine paradigm
     *
     * @param doc     the xml document used to create the xml descriptor
     * @return the xml descriptor for routinne
     */
    public Element getRoutineParadigmDescriptor(Document doc, RoutineParadigm paradigm) {
        // The base builder writes this class's name as routineBuilderKey, so a descriptor produced
        // here is read back through this subclass.
        Element elem = super.getRoutineParadigmDescriptor(doc, paradigm);

        if (paradigm instanceof AtomicRoutineParadigm) {
            elem.setAttribute(XMLAtomicRoutineParadigmBuilder.ROUTINE_ATOMIC_PARADIGM_ID_ATT, ((AtomicRoutineParadigm) paradigm).getAtomicParadigmID());
        }

        return elem;
    }
}
