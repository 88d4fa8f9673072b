/*
 * Lists accounts from AccountsHandler as a table view, then adjusts the view's actions.
 * buildViewModel lets the superclass build the view and, for table views, limits the account
 * actions to the account type ids the handler knows. It fills the new-account group with general
 * actions followed by plugin actions sorted by name, and drops the verifyDebug action unless
 * isShowVerifyDebugMode allows it. The filter, detailed and excludeListeners fields are passed
 * unchanged to listAccounts.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

/**
 * <pre>
 * 
 * Creates a view list of accounts available.
 * 
 * Furthermore, this executer sets the actions available on the view,
 * including the list of new account types.
 * </pre>
 *
 */
public class AccountsViewBEExecuter extends ListViewBEExecuter
{

	protected String filterType = null;
	
	protected boolean detailed = false;
	
	protected boolean excludeListeners = false;

	/**
	 * Read from configuration when each executer instance is created, defaulting to false when the
	 * property is absent.
	 */
	protected boolean showVerifyDebugModeProperty = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("showVerifyDebugMode", false);

	/**
	 * The debug verify action is shown only when the property is on and the request has no user
	 * context, has a context with no user, or comes from an admin. A non-admin user always has it
	 * hidden.
	 */
	private boolean isShowVerifyDebugMode() {
		UserContext userContext = getUserContext();
		return showVerifyDebugModeProperty && (userContext == null || (userContext != null && (userContext.getUser() == null || userContext.getUser().isAdmin())));
	}

	/**
	 * Orders plugin new-account actions by display name in natural String order, so uppercase
	 * initials sort before lowercase ones.
	 */
	protected static Comparator<Action> accountNameComparator = Comparator.comparing(Action::getDisplayName);
	
	@Override
	public AuditMessage getAuditMessage(){
		return new AuditMessage("View accounts detailed: " + detailed,AuditActionType.VIEW,AuditActionContext.ACCOUNTS);
	}

	@Override
	protected List<Object> getListModel() throws Exception 
	{
		AccountsHandler handler = new AccountsHandler();
		return convert(handler.listAccounts(getUserContext(), getFilterTypes(), isDetailed(), excludeListeners),new Object());
	}
	
	public String getFilterTypes() {
		return filterType;
	}

	public void setFilterTypes(String filterType) {
		this.filterType = filterType;
	}
	
	
	@Override
	protected Object buildViewModel(Object model) throws Exception 
	{
		Object o = super.buildViewModel(model);
		/*
		 * Check which action to disable on this view and hide it
		 */
		AccountsHandler handler = new AccountsHandler();
		
		//get the list of availabe account ids (i.e. plugins, allmailbox etc)
		List<String> accountTypesIds = new ArrayList<String>(handler.getAccountIdToName().keySet());//These are the only types that can be added/edited

		if(o instanceof TableView)
		{
			TableView view = (TableView)o;
			Action[] tableActions = view.getTableActionResponses();
			for(int i=0;i<tableActions.length;i++){
				Action action = tableActions[i];
				if("accountActions".equals(action.getActionType()))
				{
					// Ties the account actions to the type ids read above from the handler's
					// id-to-name map.
					action.setNodeTypesInAction(accountTypesIds);

					if (action instanceof ActionGroup) {
						ActionGroup group = (ActionGroup)action;

						// The group's array is copied into an ArrayList because a list from
						// Arrays.asList alone cannot remove elements. The group gets a new array
						// only when the size change shows that something was removed.
						List<Action> modifyingActions = new ArrayList<>(Arrays.asList(group.getActions()));
						if (modifyingActions != null) {
							int initialLength = modifyingActions.size();

							Iterator<Action> iterator = modifyingActions.iterator();
							while (iterator.hasNext()) {
								Action modifyAction = iterator.next();

								if ("verifyDebug".equals(modifyAction.getActionType()) && !isShowVerifyDebugMode()) {
									// remove it
									iterator.remove();
									// The search stops at the first verifyDebug action, so at most
									// one is removed from each group.
									break;
								}
							}

							if (initialLength != modifyingActions.size()) {
								group.setActions(modifyingActions.toArray(new Action[modifyingActions.size()]));
							}
						}
					}
				}
				
				// In case the action to be set is the new account, set all account
				// available
				
				if("newAccounts".equals(action.getActionType()) && action instanceof ActionGroup)
				{
					ActionGroup group = (ActionGroup)action;

					// Any actions already in the group are replaced. General account actions come
					// first, in handler order, then plugin actions sorted by display name, and a
					// null plugin list leaves only the general ones.
					List<Action> result = new ArrayList<>();

					List<Action> generalAccountsActions = handler.getGeneralAccountsActions();
					result.addAll(generalAccountsActions);

					List<Action> pluginAccountsActions = handler.getPluginAccountsActions();
					if (pluginAccountsActions != null) {
						pluginAccountsActions.sort(accountNameComparator);
						result.addAll(pluginAccountsActions);
					}

					group.setActions(result.toArray(new Action[0]));
				}
			}

			// Item actions are filtered through the iterator of the list the view returns, using
			// the same rule and the same stop after the first match.
			List<Action> itemActions = view.getItemActionResponses();
			if (itemActions != null) {
				Iterator<Action> iterator = itemActions.iterator();
				while (iterator.hasNext()) {
					Action modifyAction = iterator.next();

					if ("verifyDebug".equals(modifyAction.getActionType()) && !isShowVerifyDebugMode()) {
						// remove it
						iterator.remove();
						break;
					}
				}
			}
		}
		
		return o;
	}

	@Override
	protected String getObjectType() 
	{
		return "Account";
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public boolean isExcludeListeners() {
		return excludeListeners;
	}

	public void setExcludeListeners(boolean excludeListeners) {
		this.excludeListeners = excludeListeners;
	}
	
}
