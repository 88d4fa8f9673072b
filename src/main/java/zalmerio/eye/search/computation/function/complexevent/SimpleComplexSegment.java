/*
 * A transactions segment whose wrapper factory yields complex-event wrappers, so its transactions
 * are held in wrappers that also write and read complex metadata.
 */
package zalmerio.eye.search.computation.function.complexevent;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleSegementTransactionsWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsSegment;

public class SimpleComplexSegment extends SimpleTransactionsSegment {

    private static final long serialVersionUID = 7608383627026861902L;

    public SimpleComplexSegment() {

    }

    /**
     * Returns a fresh, empty wrapper on each call.
     */
    public SimpleSegementTransactionsWrapper createSegmentTransactionsWrapper() {
        SimpleSegmentComplexWrapper result = new SimpleSegmentComplexWrapper();
        return result;

    }
}
