/*
 * Marks table-row events as slot events, serializable, adding no fields or methods of its own.
 */
package zalmerio.eye.search.ui.model;

import java.io.Serializable;

/**
 * Wrapper for slot events.
 */
public class UISearchDataModelSlotEventWrapper extends UISearchDataModelTableRowEventWrapper implements Serializable
{
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -5215014794390457756L;
}
