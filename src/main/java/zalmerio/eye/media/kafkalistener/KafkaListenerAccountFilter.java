/*
 * Accepts an account only when its type equals kafkaListener; a null account or a null type throws
 * NullPointerException.
 */
package zalmerio.eye.media.kafkalistener;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ListenerAccountFilter;

@Deprecated
public class KafkaListenerAccountFilter extends ListenerAccountFilter {

	public KafkaListenerAccountFilter() {
		super();
	}
	
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(KafkaListenerAccount.TYPE_KAFKA_LISTENER);
	}

}
