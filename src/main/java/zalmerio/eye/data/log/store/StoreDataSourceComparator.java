/*
 * Orders stored file references by block id, then internal block id, then event id. The data
 * version, uid and segment id play no part. A null sorts before any reference, and any other type
 * fails the cast with a ClassCastException.
 */
package zalmerio.eye.data.log.store;

import java.io.Serializable;
import java.util.Comparator;

public class StoreDataSourceComparator implements Comparator, Serializable {
  private static final long serialVersionUID = 8004424988117189659L;

  /**
   * The comparator keeps no state, so this one instance can be shared.
   */
  public static final StoreDataSourceComparator DEFAULT_COMP = new StoreDataSourceComparator();

  public int compare(Object o1, Object o2) {
    if (o1 == o2) {
      return 0;
    } else if (o2 == null) {
      return 1;
    } else if (o1 == null) {
      return -1;
    }

    StoreFileDataReference ref1 = (StoreFileDataReference)o1;
    StoreFileDataReference ref2 = (StoreFileDataReference)o2;

    long blockId1 = ref1.getBlockId();
    long blockId2 = ref2.getBlockId();
    if (blockId1 > blockId2) {
      return 1;
    } else if (blockId1 < blockId2) {
      return -1;
    }

    int internalBlockId1 = ref1.getInternalBlockId();
    int internalBlockId2 = ref2.getInternalBlockId();
    if (internalBlockId1 > internalBlockId2) {
      return 1;
    } else if (internalBlockId1 < internalBlockId2) {
      return -1;
    }

    int eventId1 = ref1.getEventId();
    int eventId2 = ref2.getEventId();
    if (eventId1 > eventId2) {
      return 1;
    } else if (eventId1 < eventId2) {
      return -1;
    }
    return 0;
  }
}
