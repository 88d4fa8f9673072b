package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

/**
 * Serialized form of a simple transaction repository inside a function's state. The repository
 * writes its segments to its own cache directory, so this only marks the state as coming from a
 * simple repository, which is then filled again from that directory.
 */
public class SimpleTransactionRepositorySer implements Serializable {

	private static final long serialVersionUID = -5128735921470061427L;

}
