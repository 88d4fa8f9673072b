/*
 * Serializes complex events and complex routine events by extending the transaction segment
 * wrapper. Each write hook first delegates to the base format and then appends one extra object
 * holding the complex metadata, and each read hook consumes the same fields in the same order. The
 * factory overrides make the base code create complex event types, which the instanceof checks in
 * the read hooks rely on. Writers and readers must stay paired, because an extra or missing object
 * shifts every later field in the stream.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleSegementTransactionsWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SimpleSegmentComplexWrapper  extends SimpleSegementTransactionsWrapper{

	private static final long serialVersionUID = -6095986544725903177L;


	public SimpleSegmentComplexWrapper() {
		super();
	}


	public SimpleSegmentComplexWrapper(List<SimpleTransactionWrapper> wrappers) {
		super(wrappers);
	}


	/**
	 * Overrides the base factory so the default transaction event is a complex event, which the
	 * instanceof checks below require.
	 */
	protected SearchDataModelTransactionEvent createDefaultTransactionEvent() {
		return new SearchDataModelComplexEvent();
	}
	
	protected void writeTransactionsBasic(ObjectOutputStream out, SearchDataModelTransactionEvent tranEvent)
			throws IOException {
		super.writeTransactionsBasic(out, tranEvent);
		if (tranEvent instanceof SearchDataModelComplexEvent) {
			SearchDataModelComplexEvent complexEvent = ((SearchDataModelComplexEvent) tranEvent);
			out.writeObject(complexEvent.getComplexInfo());
		}
	}

	protected void readTransactionsBasic(ObjectInputStream in, SearchDataModelTransactionEvent tranEvent)
			throws IOException, ClassNotFoundException {
		super.readTransactionsBasic(in, tranEvent);
		if (tranEvent instanceof SearchDataModelComplexEvent) {
			SearchDataModelComplexEvent complexEvent = ((SearchDataModelComplexEvent) tranEvent);
			// The object at this stream position must be a ComplexEventMetaInfo or null, otherwise
			// the cast throws ClassCastException.
			ComplexEventMetaInfo info = (ComplexEventMetaInfo) in.readObject();
			complexEvent.setComplexInfo(info);
		}
	}

	@Override
	protected void writeRoutineNode(ObjectOutputStream out, SearchDataModelRoutineEvent event) throws IOException {
		// Routine nodes reuse the plain transaction node format, followed by the routine metadata
		// only for complex routine events.
		writeTransactionNode(out, event);
		if (event instanceof SearchDataModelComplexRoutineEvent) {
			SearchDataModelComplexRoutineEvent complexRoutineInfo = (SearchDataModelComplexRoutineEvent) event;
			out.writeObject(complexRoutineInfo.getMetaInfo());
		}

	}

	@Override
	protected SearchDataModelRoutineEvent createRoutineEvent() {
		return new SearchDataModelComplexRoutineEvent();
	}

	@Override
	protected Object readRoutineNode(ObjectInputStream in, SearchDataModelRoutineEvent event)
			throws IOException, ClassNotFoundException {
		readTransactionNode(in, event);
		if (event instanceof SearchDataModelComplexRoutineEvent) {
			SearchDataModelComplexRoutineEvent complexRoutineInfo = (SearchDataModelComplexRoutineEvent) event;
			// If null metadata was written, it reads back as null and falls into the else branch,
			// so null is returned and nothing is set. Any other non-metadata object is handed back
			// to the caller.
			Object obj = in.readObject();
			if(obj instanceof ComplexRoutineMetaInfo) {
				ComplexRoutineMetaInfo metaInfo = (ComplexRoutineMetaInfo) obj;
				complexRoutineInfo.setMetaInfo(metaInfo);
			}else {
				return obj;
			}
		}
		return null;
	}

}
