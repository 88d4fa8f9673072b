/*
 * Builds the Transactions branch of the menu tree. When the user's logic environment names a
 * session runtime, only the transaction paradigms linked to that runtime are added, in the order
 * the control manager returns their ids. Otherwise every paradigm in the repository is added,
 * sorted by name. Links, images and popup keys come from LogicMenuUtil.
 */
package zalmerio.logic.ui.menu;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.menu.MenuData;
import zalmerio.eye.menu.MutableCreator;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.site.LogicEnvironment;

public class TransactionExpoMenuLoader implements MutableCreator {


	/* (non-Javadoc)
	 * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity)
	 */
	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
		// Delegates with no UserEnvironment, so which branch runs depends on how LogicEnvironment
		// resolves a null environment.
		return creatMutableNodeFromElement(elem,user,null);
	}
	
	/* (non-Javadoc)
     * @see zalmerio.eye.menu.MutableCreator#creatMutableNodeFromElement(org.w3c.dom.Element, zalmerio.eye.security.UserSecurity, zalmerio.eye.site.UserEnvironment)
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {
    	MenuData md= LogicMenuUtil.getMenuDataForRootTransactionNode();
		
		ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Transactions",md.getLink(),
				md.getSlideMenuId(),"Transactions",md.getImageOpen(),md.getImageClose(),md.getPopupKey());
		LogicEnvironment logicEnv = LogicEnvironment.getLogicEnvironment(env);
		
		
		if (logicEnv != null && logicEnv.getSessionRuntimeId() != null) {
			String sessionId = logicEnv.getSessionRuntimeId();
			CtrlMgr ctrlMgr=XpoLogicInitiator.getInstance().getCtrlMgr();
			String[] transactionsIds=ctrlMgr.getTransactionIdsForSessionRuntime(sessionId);
		
			for (int i = 0; i < transactionsIds.length; i++) {
				// Ids with no paradigm in the repository are skipped instead of producing empty
				// nodes.
				TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionsIds[i]);
				if (paradigm != null) {
					ODefaultMutableTreeNode n = createFromTransaction(paradigm);
					mnode.add(n);
				}
			}
		} else {
			Collection col = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
			TransactionParadigm[] trans = (TransactionParadigm[])col.toArray(new TransactionParadigm[col.size()]);
			// Names are lower-cased before comparing, so "alpha" sorts before "Beta" even though
			// plain compareTo would place "Beta" first.
			Arrays.sort(trans, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((TransactionParadigm)o1).getName().toLowerCase().compareTo(((TransactionParadigm)o2).getName().toLowerCase());
				}
			});
			
			for (int i = 0; i < trans.length; i++) {
				ODefaultMutableTreeNode n = createFromTransaction(trans[i]);
				mnode.add(n);
			}
		}
		
        return mnode;
    }
	
	protected ODefaultMutableTreeNode createFromTransaction(TransactionParadigm node) {
		ODefaultMutableTreeNode mnode =null;
		MenuData md= LogicMenuUtil.getMenuDataForTransactionNode(node);
		String link=md.getLink();
		String imageOpen=md.getImageOpen();
		String imageClose=md.getImageClose();
		
		// The slide menu id is left empty and the paradigm id serves as the node id.
		mnode = new ODefaultMutableTreeNode(node.getName(), link,"",node.getId(),imageOpen,imageClose, md.getPopupKey());
		
		
		return mnode;

	}	
}
