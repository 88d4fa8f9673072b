/*
 * Reads the complex-event repository writer settings from configuration, overriding values
 * inherited from the transactions write policy.
 */
package zalmerio.eye.search.computation.function.complexevent;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsRepositoryWritePolicy;

public class SimpleComplexRepositoryWritePolicy extends SimpleTransactionsRepositoryWritePolicy {

    private static final long serialVersionUID = -1062432511286303498L;

    public SimpleComplexRepositoryWritePolicy() {
        this.numberOfEventsForInnerPersistency = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
                "complexQuery.computation.search.complex.repository.writer.numberOfEventsForInnerPersistency", 100
        );

        // The fallback is the inherited field's current value, so a missing property keeps the
        // parent's setting rather than forcing a fixed default.
        this.writeDataSourceBasic = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                "complexQuery.computation.search.complex.repository.writer.writeDataSourceBasic", writeDataSourceBasic
        );
    }

}
