/*
 * Abstract base for edge paradigms between node paradigms, where subclasses supply the endpoint
 * paradigms that serve as the jgrapht source and target. It adds a type string, a per-instance map
 * of display values, and created, changed and deleted notifications sent through one static
 * listener handler. A static factory picks the concrete paradigm class from an edge type string.
 */
package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.ParadigmLisenersHandler;

/**
 * Paradigm for edges which goes between nodes
 * 
 */
public abstract class NodesEdgeParadigm extends EdgeParadigm

{
	/**
	 * Paradigm Lisenrs handler
	 */
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();

	/**
	 * the type of edge
	 */
	protected String type;

	/**
	 * One UIData per paradigm, holding display values under keys such as UIData.TIME and
	 * UIData.AVERAGE_TIME.
	 */
	protected UIData uiData = new UIData();

	/**
	 * constructor
	 */
	public NodesEdgeParadigm() {
	}

	public NodesEdgeParadigm(String type) {
		setType(type);
	}

	public abstract NodeModelParadigm getSourceParadigm();

	public abstract NodeModelParadigm getTargetParadigm();

	public abstract void setSourceParadigm(NodeModelParadigm sourceParadigm);

	public abstract void setTargetParadigm(NodeModelParadigm targetParadigm);

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public Object getFromUIData(Object key) {
		return uiData.get(key);
	}

	public void putInUIData(Object key, Object value) {
		uiData.put(key, value);
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getSource()
	 */
	public Object getSource() {
		return getSourceParadigm();
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getTarget()
	 */
	public Object getTarget() {
		return getTargetParadigm();
	}

	/**
	 * Created and deleted events carry no previous paradigm; only fireParadigmChanged passes one.
	 */
	public void fireParadigmCreated() {
		// 1 - created
		this.listenersHandler.fireParadigmChanged(this, 1, null);
	}

	public void fireParadigmDeleted() {
		// 3 - deleted
		this.listenersHandler.fireParadigmChanged(this, 3, null);
	}

	/**
	 * @param oldParadigm
	 */
	public void fireParadigmChanged(ModelParadigm oldParadigm) {
		// 2 - changed
		this.listenersHandler.fireParadigmChanged(this, 2, oldParadigm);
	}

	/**
	 * @return Returns the listenersHandler.
	 */
	public static ParadigmLisenersHandler getListenersHandler() {
		return listenersHandler;
	}

	/**
	 * Uses the same type strings as NodeLogicEdge.getNodeLogicEdgeByType, so each paradigm class
	 * lines up with its runtime edge class. A null, empty or unknown type gives null. The
	 * routineToRoutine branch uses the no-argument constructor, which leaves type unset.
	 */
	public static NodesEdgeParadigm getTranEdgeParadigmByType(String type) {
		if (type == null || type.length() == 0) {
			return null;
		} else if (type.equals("tranToRoutine")) {
			return new TranToRoutineEdgeParadigm();
		} else if (type.equals("tranToSubTran")) {
			return new StartEdgeParadigm(type);
		} else if (type.equals("routineToRoutine")) {
			return new RoutineEdgeParadigm();
		} else if (type.equals("routineToSubTran")
				|| type.equals("subTranToSubTran")
				|| type.equals("subTranToRoutine")) {
			return new InnerEdgeParadigm(type);
		} else {
			return null;
		}
	}

	public class UIData {
		public static final String TIME = "time";

		public static final String AVERAGE_TIME = "averageTime";

		private HashMap data;

		public UIData() {
			data = new HashMap();
		}

		public void put(Object key, Object value) {
			data.put(key, value);
		}

		public Object get(Object key) {
			return data.get(key);
		}
	}

}
