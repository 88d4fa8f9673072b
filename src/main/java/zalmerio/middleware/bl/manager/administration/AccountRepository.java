package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.AddressBook;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.manager.administration.pojo.Account;

/**
 * The repository is created for  {@link Account} model.
 * Each ModelRepository accepts {@link UserData} object, where the user data is stored  
 */

public class AccountRepository extends ModelRepository<List<Account>>{
	
	public static final String CACHE_KEY = "accounts";

	public AccountRepository(UserData userData)
	{
		super(userData,  CACHE_KEY);
	}
	
	@Override
	public List<Account> buildModel(){
			// Returns a fresh list on every build, one converted account per address book entry in
			// the same order.
			List<Account> accounts = new ArrayList<>();
			List<zalmerio.eye.media.Account> xplgAccs = AddressBook.getInstance().getAllAccountList();
			for (zalmerio.eye.media.Account xplgAcc : xplgAccs) {
				accounts.add(convertModel(xplgAcc));
				
			}
			return accounts;
	}

	//Convert zalmerio.eye.media.Account to zalmerio.middleware.bl.manager.administration.pojo.Account model
	private Account convertModel(zalmerio.eye.media.Account xplgAccount)
	{
		// Only id, name, description and type are carried over to the API model.
		return new Account( xplgAccount.getId(), xplgAccount.getAccountName(), xplgAccount.getDescription(), xplgAccount.getType());
	}
}
