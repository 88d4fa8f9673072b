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
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.site.LogicEnvironment;

/**
 * 
 * File zalmerio.logic.ui.menu.XpoLogicOlapMenuLoader.java
 * 
 * It returns the menu for OLAP folder, more accurately the list of transactions
 * depending upon what transactions are visible according to UserSecurity privileges.
 * When creating the OLAP popup handler, the link of the node to link the node to a
 * transaction OLAP page.
 */
public class XpoLogicOlapMenuLoader implements MutableCreator
{

    /**
     *
     * Creates a mutable tree node from an Element.
     *
     * @param elem			The element to be converted to the menu node.
     * @param user			The user, whos permissions if any, might filter and later prove vital in the tree returned.
     *
     * @return				Mutable tree node.
     *
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user)
    {
        return creatMutableNodeFromElement(elem, user, null);
    }

    /**
     *
     * Creates a mutable tree node from an Element.
     *
     * @param elem			The element to be converted to the menu node.
     * @param user			The user, whos permissions if any, might filter and later prove vital in the tree returned.
     * @param env			The user's environment.
     *
     * @return				Mutable tree node.
     *
     */
    public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env)
    {
    	// The root node always gets built, so a user with no visible transactions still sees an
    	// empty OLAP folder rather than no node.
    	MenuData md = LogicMenuUtil.getMenuDataForRootTransactionNode();
        ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("OLAP",
        		md.getLink(),
        		md.getSlideMenuId(),
        		"OLAP",
				md.getImageOpen(),
				md.getImageClose(),
				md.getPopupKey());
        
        // When a session runtime id exists, only the transactions tied to that session are listed,
        // in the order CtrlMgr returns them; otherwise every configured paradigm is listed, sorted
        // by name.
        LogicEnvironment logicEnv = LogicEnvironment.getLogicEnvironment(env);
        if (logicEnv != null && logicEnv.getSessionRuntimeId() != null)
        {
            String sessionId = logicEnv.getSessionRuntimeId();
            String[] transactionsIds = CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm(sessionId);
            // A null id array from CtrlMgr leaves the folder empty instead of failing.
            for (int i = 0; (transactionsIds != null && i < transactionsIds.length); i++)
            {
                TransactionParadigm paradigm =
                    BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionsIds[i]);
                // Ids with no paradigm in the repository are skipped; a null user means no
                // permission filtering at all.
                if(paradigm != null && (user == null || user.isVisible(paradigm.getTransactionPermissions())))
                {
                    
                	ODefaultMutableTreeNode n = createFromTransaction(paradigm);    
                    mnode.add(n);
                }           
            }
        }
        else
        {
	    	// for each transaction paradigm, sorted by name ignoring case, create a node
	        Collection col = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
	        TransactionParadigm[] trans = (TransactionParadigm[])col.toArray(new TransactionParadigm[col.size()]);
	        // Sorting ignores case, so "alpha" comes before "Beta"; a paradigm with a null name
	        // would throw here.
	        Arrays.sort(trans, new Comparator()
                    {
                        public int compare(Object o1, Object o2)
                        {
                            return ((TransactionParadigm)o1).getName().toLowerCase().compareTo(((TransactionParadigm)o2).getName().toLowerCase());
                        }                
                    });
	        
	        // Only paradigms visible to the user are shown; a null user means no
	        // permission filtering at all.
	        for (int i = 0; i < trans.length; i++)
	        {
	            if (user != null && !user.isVisible(trans[i].getTransactionPermissions()))
	            {
	                continue;
	            }
	            ODefaultMutableTreeNode n = createFromTransaction(trans[i]);    
	            mnode.add(n);
	        }
	    }
        
        return mnode;
    }

    /**
     *
     * It returns the mutable tree node appropriate for a transaction.
     *
     * @param node								The transaction for which mutable tree node has to be obtained.
     *
     * @return									The mutable tree node obtained from the transaction.
     *
     */
    protected ODefaultMutableTreeNode createFromTransaction(TransactionParadigm node)
    {
        ODefaultMutableTreeNode mnode = null;

        MenuData md = LogicMenuUtil.getOLAPMenuDataForTransactionNode(node);
        String link = md.getLink();
        String imageOpen = md.getImageOpen();
        String imageClose = md.getImageClose();
        // The paradigm id is passed as the node's fourth argument while the slide menu id is left
        // empty, unlike the root node.
        mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose,  md.getPopupKey());

        return mnode;
    }
}
