package zalmerio.logic.detect;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.log.LogRecord;

/**
 * Treats the events registered under one key (the values of the key columns, such as a session or
 * transaction id) as one transaction, in time order. The first event of each transaction becomes a
 * first-level event under the results root and each following event a child of the one before it,
 * so transactions that go through the same events share one path and raise its fuzzy counts, and
 * each edge sums the time gaps seen between its two events. Events of the same type that follow
 * each other are counted as iterations of one event.
 */
public class DefaultDetectionAlgorithm implements DetectionAlgorithm {

	public DefaultDetectionAlgorithm (){
	}

	public void runDetection (TXDetector detector , TXDetectedResults results){
		EventsRepository repository = detector.getRepository();
		if (repository == null)
			return ;

		Set ids = repository.getAllregisteredIds();
		Iterator iter = ids.iterator();
		while (iter.hasNext()){
			String key = (String)iter.next();
			List events = repository.getEventsById(key);
			if (events == null || events.size() == 0)
				continue ;

			detectTransaction(events, results);
		}
	}

	/**
	 * Adds one transaction, given as its events sorted by time.
	 */
	protected void detectTransaction (List events , TXDetectedResults results){
		TXDetectedEvt current = null ;
		EventWrapper prevWrapper = null ;
		int iterations = 1 ;

		for (int i = 0 ; i < events.size() ; i++){
			EventWrapper wrapper = (EventWrapper)events.get(i);
			TXDetectedEvt evt = wrapper.createDetectedEvt();

			if (current == null){
				evt.setStart(true);
				current = results.addTXDetectedEvt(evt);
			}else if (current.getId().equals(evt.getId())){
				iterations++ ;
				updateIterations(current, iterations);
			}else {
				long timeGap = getTimeGap(prevWrapper, wrapper);
				current = results.addTXDetectedEvt(current, evt, timeGap);
				iterations = 1 ;
			}
			prevWrapper = wrapper ;
		}

		if (current != null)
			current.setEnd(true);
	}

	protected void updateIterations (TXDetectedEvt evt , int iterations){
		if (iterations > evt.getIterationNumber())
			evt.setIterationNumber(iterations);
		evt.setSingle(false);
	}

	/**
	 * Milliseconds between the two records, 0 when either has no date.
	 */
	protected long getTimeGap (EventWrapper from , EventWrapper to){
		if (from == null || to == null)
			return 0 ;

		LogRecord r1 = from.getRecord();
		LogRecord r2 = to.getRecord();
		if (r1 == null || r2 == null)
			return 0 ;

		long d1 = r1.getRecordDate();
		long d2 = r2.getRecordDate();
		if (d1 == -1 || d2 == -1 || d2 < d1)
			return 0 ;

		return d2 - d1 ;
	}
}
