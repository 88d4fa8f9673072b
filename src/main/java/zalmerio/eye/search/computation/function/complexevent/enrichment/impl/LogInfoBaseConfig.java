/*
 * Holds two lists of strings, one for routine events and one for complex events, behind plain
 * getters and setters. The setters store the given reference as is, and both lists stay null until
 * set.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment.impl;

import java.util.List;

public class LogInfoBaseConfig {

    protected List<String> eagerRoutineEvent;
    protected List<String> eagerComplexEvent;


    public void setEagerRoutineEvent(List<String> eagerRoutineEvent) {
        this.eagerRoutineEvent = eagerRoutineEvent;
    }

    public void setEagerComplexEvent(List<String> eagerComplexEvent) {
        this.eagerComplexEvent = eagerComplexEvent;
    }

    public List<String> getEagerRoutineEvent() {
        return eagerRoutineEvent;
    }

    public List<String> getEagerComplexEvent() {
        return eagerComplexEvent;
    }
}
