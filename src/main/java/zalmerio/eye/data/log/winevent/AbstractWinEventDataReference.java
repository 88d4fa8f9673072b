/*
 * Abstract reference to one log event, identified by a line number and an event ID that subclasses
 * store. Its key adds both values to the parent's key parameters, and the static factory rebuilds
 * a reference from such a key, optionally shifting its event ID.
 */
package zalmerio.eye.data.log.winevent;

import zalmerio.eye.data.source.DataReference;

public abstract class AbstractWinEventDataReference extends DataReference {

   private static final long serialVersionUID = -1089840730090521286L;

   public abstract void setEventID(long eventID);

   public abstract long getEventID();

   protected abstract int getLineNumber();

   protected abstract void setLineNumber(int line);

   protected String getInstanceKey() {
      return "EventViewerDataRef";
   }

   /**
    * Appends the line number and then the event ID after the parent's parameters, so two
    * references with the same parent parameters get different keys when either value differs.
    */
   protected String getKeyParameters() {
      StringBuffer result = new StringBuffer(super.getKeyParameters());
      addParameterToKey(result, String.valueOf(getLineNumber()));
      addParameterToKey(result, String.valueOf(getEventID()));
      return result.toString();
   }

   /**
    * Returns null when the key is null or when it rebuilds a DataReference of a different type.
    */
   public static AbstractWinEventDataReference createWinEventDataReference(String refKey, int len) {
      if (refKey == null) {
         return null;
      }
      DataReference sourceRef = DataReference.createInstanceFromKey(refKey);
      if (sourceRef instanceof AbstractWinEventDataReference) {
         AbstractWinEventDataReference wRef = (AbstractWinEventDataReference) sourceRef;
         // A len of -1 leaves the reference unchanged; for example, event ID 100 with len 5
         // becomes 105, and the line number becomes -1.
         if (len != -1) {
            wRef.setLineNumber(-1); // the stored line number no longer matches once the event id is shifted
            wRef.setEventID(wRef.getEventID() + len);
         }
         return wRef;
      } else {
         //this is not EventDataRef instance
         return null;
      }

   }
}
