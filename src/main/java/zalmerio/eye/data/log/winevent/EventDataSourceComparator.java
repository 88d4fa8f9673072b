/*
 * Orders event references by event ID and falls back to line numbers when either ID is -1. The
 * same reference compares equal, and null sorts before any non-null reference.
 */
package zalmerio.eye.data.log.winevent;

import java.io.Serializable;
import java.util.Comparator;

public class EventDataSourceComparator implements Comparator, Serializable {

   private static final long serialVersionUID = -8613559292760171360L;

   public int compare(Object o1, Object o2) {
      if (o1 == o2) {
         return 0;
      } else if (o2 == null) {
         return 1;
      } else if (o1 == null) {
         return -1;
      } else {
         AbstractWinEventDataReference ref1 = (AbstractWinEventDataReference) o1;
         AbstractWinEventDataReference ref2 = (AbstractWinEventDataReference) o2;
         // The result is reduced to its sign rather than cast to int, so large long differences
         // keep their sign.
         long diff = ref1.getEventID() - ref2.getEventID();
         if (ref1.getEventID() == -1 || ref2.getEventID() == -1) {
            diff = ref1.getLineNumber() - ref2.getLineNumber();
         }
         return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
      }
   }

}
