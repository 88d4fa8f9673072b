/*
 * Routine event standing for several routine node events. Their list is either assigned directly
 * or pulled lazily from a serializable loader. Because the list is transient, it is fetched again
 * through the loader after deserialization.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataModelRoutineMultiEvent extends SearchDataModelRoutineEvent {
	
	private static final long serialVersionUID = 2001761015114118206L;
	
	protected transient List<SearchDataModelNodeEvent> routines = null;
	
	protected SearchDataModelRoutinesEventsLoader routinesLoader = null;

	public SearchDataModelRoutineMultiEvent() {
		super();
	}

	public SearchDataModelRoutineMultiEvent(
			SearchDataModelRoutinesEventsLoader routinesLoader) {
		super();
		this.routinesLoader = routinesLoader;
	}

	public List<SearchDataModelNodeEvent> getRoutines() {
		if (routines == null) {
			updateRoutines();
		}
		return routines;
	}

	/**
	 * Resets the count to 0 and the times to -1, then takes the earliest routine time as both time
	 * and start time and the latest end time as the end; e.g. routines spanning 10–20 and 5–30
	 * give start 5, end 30, count 2.
	 */
	public void setRoutines(List<SearchDataModelNodeEvent> routines) {
		this.routines = routines;
		
		this.eventsCount = 0;
		this.startTime = -1;
		this.endTime = -1;
		this.time = -1;
		
		if (routines != null) {
			for (SearchDataModelEvent routine : routines) {
				if (startTime == -1 || routine.getTime() < startTime) {
					this.setStartTime(routine.getTime()); 
					this.setTime(routine.getTime()); 
				}
				if (endTime == -1 || routine.getEndTime() > endTime) {
					this.setEndTime(routine.getEndTime()); 
				}
				this.eventsCount++;
			}
		}
	}

	
	public SearchDataModelRoutinesEventsLoader getRoutinesLoader() {
		return routinesLoader;
	}

	public void setRoutinesLoader(
			SearchDataModelRoutinesEventsLoader routinesLoader) {
		this.routinesLoader = routinesLoader;
	}

	/**
	 * If the loader is missing, throws or returns null, the list becomes empty, so getRoutines
	 * never returns null; the list is assigned directly, without the recount done by setRoutines.
	 */
	protected void updateRoutines() {
		if (this.routinesLoader != null) {
			try {
				this.routines = routinesLoader.getRoutines();
			} catch (Exception e) {
			}
		}
		if (this.routines == null) {
			this.routines = new ArrayList<SearchDataModelNodeEvent>();
		}
	}
	
}
