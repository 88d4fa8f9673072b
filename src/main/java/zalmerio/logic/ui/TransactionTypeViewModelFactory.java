/*
 * Picks the view model by storage: a file-backed one when the brain configuration repository
 * reports file storage, otherwise the database-backed one, both built from the same data session.
 */
package zalmerio.logic.ui;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionTypeViewModelFactory {

	public static TransactionTypeViewModel createTransactionTypeViewModel(DataSessionRuntime dataSession){
		
		if ( BrainConfigurationRepository.getRepository().isFileRepository() ){
			return new FileTransactionTypeViewModel(dataSession);
		}
		
		return new DBTransactionTypeViewModel(dataSession);
	}
}
