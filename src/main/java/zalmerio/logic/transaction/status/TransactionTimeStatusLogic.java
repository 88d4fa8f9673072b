/*
 * Drives the time-based status of transactions from rule events. updateTransactionStatusByRule
 * sends admin events (finish or remove) to doAdminRule and maps time-limit events to a warning or
 * a failure, then repeats the call on the parent of a sub-transaction. Changes are written through
 * the data repository's transaction handler under TYPE_TRANSACTION_TIME, and a
 * TransactionTimeStatusInfo is stored in the transaction's status info map under the same key. In
 * the rule, finish and remove paths the handler is skipped when checkForCloseTransaction finds
 * that the node graph below the transaction already reached a closing node. Admin events also run
 * the time rules of inner edges, and a failed edge can mark the transaction as warned when a
 * property enables it.
 */
package zalmerio.logic.transaction.status;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.status.EdgeRulesStatusLogic;
import zalmerio.logic.rules.AdminRule;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.rules.RuleResult;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.rules.TransactionTimeRule;

public class TransactionTimeStatusLogic extends RulesStatusLogic {
	
	
	@Override
	public int updateTransactionStatusByRule(Transaction transaction, RuleEvent event, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		// The source is cast without a check, so a source that is not a Rule throws
		// ClassCastException. A null source skips both group branches and only propagates to the
		// parent.
		Rule rule = (Rule)event.getSource();
		if(rule!=null && "adminGroup".equals(rule.getRuleGroup())) {
			// For admin events the parent is handled before this transaction, while time events
			// reach the parent after this transaction's own update.
			if(transaction.isSubTransaction() && transaction.getParentTransaction()!=null) {
				updateTransactionStatusByRule(transaction.getParentTransaction(), event, dataRep, configRep);
			}
			return doAdminRule(transaction, (AdminRule) rule, dataRep, configRep);
		}
		
		if(rule!=null && "timeGroup".equals(rule.getRuleGroup())) {
			// Only results with status 2 change anything; any other result just propagates to the
			// parent and returns NONE.
			if (event.getResult().getStatus() == 2) {
				TransactionStatus formerStatus = transaction.getStatusByType(TYPE_TRANSACTION_TIME);
				TransactionStatus newStatus = null;
				String type = rule.getRuleType();
				if(type.equals("TransactionLifeCycle")) {
					newStatus = getStatusForErrorEvent(transaction, formerStatus);
					
				} else if(type.equals("TransactionWarnLifeCycle")) {
					newStatus = getStatusForWarnEvent(transaction, formerStatus);
				}
	
				if (newStatus != null) {
					
					// When the graph below already reached a closing node, the violation is
					// reported to listeners as FAILED to SUCCESS, nothing is written to the
					// handler, and the result is NONE.
					if(checkForCloseTransaction(transaction, dataRep, configRep)) {
						
						if(type.equals("TransactionLifeCycle")) {
							TransactionTimeStatusInfo timeStatusInfo = new TransactionTimeStatusInfo();
							timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE_CREATED_TIME", DateUtil.formatTime2(transaction.getCreatedTimeStamp()));
							
							setTimeAlertInfoToTran(transaction, dataRep);
							fireRuleStatusChanged(FAILED_STATUS, SUCCESS_STATUS, transaction, TYPE_TRANSACTION_TIME, event);
						} 
						
						if(transaction.isSubTransaction() && transaction.getParentTransaction()!=null) {
							updateTransactionStatusByRule(transaction.getParentTransaction(), event, dataRep, configRep);
						}
						return NONE;
					}
					// The handler receives FAILED_STATUS for both rule types, and the last
					// argument is true when no time status existed before. Listeners are then told
					// UNKNOWN to the computed status, WARN or FAILED.
					dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_TRANSACTION_TIME, FAILED_STATUS, formerStatus==null);
					
					
					setTimeAlertInfoToTran(transaction, dataRep);
					fireRuleStatusChanged(UNKNOWN_STATUS, newStatus, transaction, TYPE_TRANSACTION_TIME, event);
					
					if(transaction.isSubTransaction() && transaction.getParentTransaction()!=null) {
						updateTransactionStatusByRule(transaction.getParentTransaction(), event, dataRep, configRep);
					}
					return CLOSE;
				}
			}
			
			if(transaction.isSubTransaction() && transaction.getParentTransaction()!=null) {
				updateTransactionStatusByRule(transaction.getParentTransaction(), event, dataRep, configRep);
			}
			
			return NONE;
		}
		
		if(transaction.isSubTransaction() && transaction.getParentTransaction()!=null) {
			updateTransactionStatusByRule(transaction.getParentTransaction(), event, dataRep, configRep);
		}
		return NONE;
	}

	@Override
	public int updateTransactionStatus(Transaction transaction, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		return NONE;
	}
	
	/**
	 * Returns WARN only when the transaction has no time status yet; null means keep the current
	 * status, so a warning never replaces an earlier status.
	 */
	protected TransactionStatus getStatusForWarnEvent(Transaction transaction, TransactionStatus formerStatus) {
		if(formerStatus==null) {
			return WARN_STATUS;
		}
		return null;
	}
	
	/**
	 * A prior WARN blocks the step to FAILED and null is returned; any other prior status,
	 * including none, yields FAILED.
	 */
	protected TransactionStatus getStatusForErrorEvent(Transaction transaction, TransactionStatus formerStatus) {
		if(formerStatus!=null && formerStatus.equals(WARN_STATUS)) {
			return null;
		}
		return FAILED_STATUS;
	}
	
	/**
	 * Admin type 1 finishes the transaction and 2 removes it; both then run the time rules of the
	 * inner edges reachable from it. Any other type returns NONE and leaves the edges alone.
	 */
	protected int doAdminRule(Transaction transaction, AdminRule adminRule, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		int adminType = adminRule.getAdminType();
		
		int result = NONE;
		
		boolean bFailed = false;
		
		// 1 = finished, 2 = removed
		switch (adminType) {
		case 1:
			result = doFinished(transaction, adminRule, dataRep, configRep);
			bFailed = doEdgesFinished(transaction, dataRep, configRep);
			
			break;
		case 2:
			result = doRemoved(transaction, adminRule, dataRep, configRep);
			bFailed = doEdgesFinished(transaction, dataRep, configRep);
			
			break;
		default:
			break;
		}
		
		if(bFailed) {
			TransactionStatus formerStatus = transaction.getStatusByType(TYPE_TRANSACTION_TIME);
			
			// These are identity comparisons (==), so only an absent status or these exact UNKNOWN
			// or SUCCESS instances can be turned into a warning by a failed edge.
			if(formerStatus==null || formerStatus==UNKNOWN_STATUS ||
					formerStatus==SUCCESS_STATUS) {
				
				// The edge-driven warning stays off unless the property
				// logic.status.showTranTimeForEdge is exactly "true".
				boolean updateTransactionStatus = Configuration.getInstance().
					getPropertiesManager().getProperty("logic.status.showTranTimeForEdge", "false").
					equals("true");
				
				if(updateTransactionStatus) {
					dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_TRANSACTION_TIME, FAILED_STATUS, formerStatus==null);
					// A synthetic warn-type rule and a status-2 result exist only to carry the
					// event. The handler still records FAILED while listeners are told UNKNOWN to
					// WARN.
					TransactionTimeRule timeRule = new TransactionTimeRule();
					timeRule.setName("");
					timeRule.setLifeCycle(-1L);
										
					
					timeRule.setRuleType("TransactionWarnLifeCycle");
					RuleResult ruleResult = new RuleResult();
					ruleResult.setStatus(2);
					ruleResult.setSource(timeRule);
					ruleResult.setContextSource(transaction);
					
					RuleEvent event = new RuleEvent(timeRule);
					event.setResult(ruleResult);
					
					fireRuleStatusChanged(UNKNOWN_STATUS, WARN_STATUS, transaction, TYPE_TRANSACTION_TIME, event);
					result = CLOSE;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Acts only when the paradigm has time rules and the transaction has no time status or
	 * UNKNOWN; otherwise it returns NONE. Past that point it returns CLOSE, even when the graph
	 * below was already closed and nothing was recorded.
	 */
	protected int doRemoved(Transaction transaction, AdminRule adminRule, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		TransactionParadigm paradigm = transaction.getTransactionParadigm();
		TransactionRuleCollection col = dataRep.getTransactionParadigmRules(paradigm);
		if(col==null) return NONE;
		TransactionRule[] rules = col.getRulesByGroup("timeGroup");
		
		if(rules==null || rules.length==0) return NONE;
		
		TransactionStatus formerStatus = transaction.getStatusByType(TYPE_TRANSACTION_TIME);
		if(formerStatus!=null && formerStatus!=UNKNOWN_STATUS) return NONE;
		
		
		if(!checkForCloseTransaction(transaction, dataRep, configRep)) {
			dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_TRANSACTION_TIME, FAILED_STATUS, formerStatus==null);
			
			// The failure event and the parent propagation happen only when the data session
			// runtime id is "0"; any other session only records FAILED through the handler.
			if(dataRep.getDataSessionRuntime().getId().equals("0")) {

				TransactionTimeRule timeRule = new TransactionTimeRule();
				timeRule.setName("");
				timeRule.setLifeCycle(-1L);
									
				
				{
					timeRule.setRuleType("TransactionLifeCycle");
					RuleResult result = new RuleResult();
					result.setStatus(2);
					result.setSource(adminRule);
					result.setContextSource(transaction);
					
					RuleEvent event = new RuleEvent(timeRule);
					event.setResult(result);
					setTimeAlertInfoToTran(transaction, dataRep);
					fireRuleStatusChanged(formerStatus==null?UNKNOWN_STATUS:formerStatus, FAILED_STATUS, transaction, TYPE_TRANSACTION_TIME, event);
					
					if(transaction.isSubTransaction() && transaction.getParentTransaction()!=null) {
						updateTransactionStatusByRule(transaction.getParentTransaction(), event, dataRep, configRep);
					}
				}
			}
		}
		
		return CLOSE;
	}
	
	/**
	 * A zero admin timestamp means now. Elapsed time is checked against each time rule's life
	 * cycle in array order, and that order decides the outcome. Example: created 1000 and finished
	 * 6000 give 5000 elapsed. A warn rule of 3000 before an error rule of 4000 sets WARN, then the
	 * error check returns null, so WARN stays. With the error rule first, FAILED is set and the
	 * warn check keeps it.
	 */
	protected int doFinished(Transaction transaction, AdminRule adminRule, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		long timestamp = adminRule.getTimestamp();
		if(timestamp==0) timestamp = System.currentTimeMillis();
		
		TransactionStatus formerStatus = transaction.getStatusByType(TYPE_TRANSACTION_TIME);
		
		long created = transaction.getCreatedTimeStamp();
		
		TransactionParadigm paradigm = transaction.getTransactionParadigm();
		TransactionRuleCollection col = dataRep.getTransactionParadigmRules(paradigm);
		if(col==null) return NONE;
		TransactionRule[] rules = col.getRulesByGroup("timeGroup");
		
		
		if(rules==null || rules.length==0) return NONE;
		TransactionStatus newStatus = formerStatus;
		TransactionTimeStatusInfo timeStatusInfo = new TransactionTimeStatusInfo();
		timeStatusInfo.addInfo("TIME_INFO", "STATUS_INFO", "Transaction was finished.\n");
		timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE_CREATED_TIME", DateUtil.formatTime2(transaction.getCreatedTimeStamp()));
		timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE_ACTUAL_TIME", DateUtil.formatTime2(timestamp-transaction.getCreatedTimeStamp()));
		for(int i=0; i<rules.length; i++) {
			String type = rules[i].getRuleType();
			if(type.equals("TransactionLifeCycle")) {
				long diff = ((LifeCycleRule)rules[i]).getLifeCycle();
				// A rule counts only when the transaction finished later than its life cycle;
				// earlier finishes change nothing here.
				if ((timestamp - created) > diff) {
					
					TransactionStatus status = getStatusForErrorEvent(transaction, newStatus);
					if(status!=null) newStatus=status;
					timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE", 
							DateUtil.formatTime2(((LifeCycleRule)rules[i]).getLifeCycle()));
				}
			} else if(type.equals("TransactionWarnLifeCycle")) {
				long diff = ((LifeCycleRule)rules[i]).getLifeCycle();
				
				if ((timestamp - created) > diff) {
					TransactionStatus status = getStatusForWarnEvent(transaction, newStatus);
					if(status!=null) newStatus=status;
				}
				
				// NORMAL_LIFE_CYCLE is written for every warn rule, exceeded or not, while
				// LIFE_CYCLE is written only for exceeded error rules.
				timeStatusInfo.addInfo("TIME_INFO", "NORMAL_LIFE_CYCLE", 
						DateUtil.formatTime2(((LifeCycleRule)rules[i]).getLifeCycle()));
			}
			
		}
		
		// The finish info replaces any earlier time info, even when the status ends up unchanged.
		transaction.getStatusInfoMap().put(TYPE_TRANSACTION_TIME, timeStatusInfo);
		
		// NONE is returned when no rule moved the status (identity check). Otherwise FAILED is
		// written unless the graph below was closed, and CLOSE is returned in both cases.
		if(newStatus==formerStatus) return NONE;
		
		if(!checkForCloseTransaction(transaction, dataRep, configRep)) {
			dataRep.getTransactionHandler().updateTransactionStatus(transaction, TYPE_TRANSACTION_TIME, FAILED_STATUS, formerStatus==null);
		}
		
		return CLOSE;
	}
	
	/**
	 * True when an inner edge below the transaction's start edges ends with a failed edge status.
	 * Because || short-circuits, once a failure is found the remaining subtrees are not visited
	 * and their edge rules are not executed.
	 */
	protected boolean doEdgesFinished(Transaction tran, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		if(tran.isDummy()) return false;
		
		boolean result = false;
		List list = dataRep.outgoingEdgesOf(tran);
		
		NodeLogicEdge nodeEdge = null;
		for(int i=0; i<list.size(); i++) {
			nodeEdge = (NodeLogicEdge) list.get(i);
			if(nodeEdge instanceof StartLogicEdge) {
				StartLogicEdge edge = (StartLogicEdge) nodeEdge;
				NodeRuntimeInstance node = edge.getTargetNode();
				result = result || doEdgesFinished(node, dataRep);
			}
		}
		
		return result;
	}
	
	protected boolean doEdgesFinished(NodeRuntimeInstance node, BrainSessionDataRepository dataRep) {
		
		boolean result = false;
		List list = dataRep.outgoingEdgesOf(node);
		
		NodeLogicEdge nodeEdge = null;
		for(int i=0; i<list.size(); i++) {
			nodeEdge = (NodeLogicEdge) list.get(i);
			if(nodeEdge instanceof InnerLogicEdge) {
				InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
				// The edge's own rules run before its target's subtree, so the walk is
				// depth-first.
				result = result || doEdgesFinished(edge, dataRep);
				
				NodeRuntimeInstance target = edge.getTargetNode();
				result = result || doEdgesFinished(target, dataRep);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Executes every time rule of the edge's paradigm on the edge, then compares the numeric
	 * status stored under type "3" with the edge logic's FAILED status. A missing collection or an
	 * empty rule set gives false.
	 */
	protected boolean doEdgesFinished(InnerLogicEdge edge, BrainSessionDataRepository dataRep) {
		InnerEdgeParadigm paradigm = edge.getParadigm();
		EdgeRuleCollections col = dataRep.getEdgeParadigmRules(paradigm);
		if(col==null) return false;
		EdgeRule[] rules = col.getRulesByGroup("timeGroup");
		
		if(rules==null || rules.length==0) return false;
		
		for(int i=0; i<rules.length; i++) {
			rules[i].execute(edge);
		}
		
		LogicEdgeStatus formerStatus = edge.getStatusByType("3");
		if(formerStatus!=null && formerStatus.getStatus()==EdgeRulesStatusLogic.FAILED_STATUS.getStatus()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A dummy transaction never counts as closed. Only a search result of CLOSE (1) gives true, so
	 * the value 2 from a top-level non-closer node also gives false.
	 */
	protected boolean checkForCloseTransaction(Transaction transaction, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		if(transaction.isDummy()) return false;
		int result = checkForCloseTransaction0(transaction, dataRep, configRep);
		
		return (result==1);
	}
	
	/**
	 * Searches each start edge's target in list order; the first answer that is not NONE wins and
	 * ends the search.
	 */
	protected int checkForCloseTransaction0(Transaction tran, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
		List list = dataRep.outgoingEdgesOf(tran);
		for(int i=0; i<list.size(); i++) {
			NodeLogicEdge nodeEdge = (NodeLogicEdge) list.get(i);
			if(nodeEdge instanceof StartLogicEdge) {
				StartLogicEdge edge = (StartLogicEdge) nodeEdge;
				NodeRuntimeInstance target = edge.getTargetNode();
				int result = checkForCloseTransactionByNode(target, dataRep, configRep);
				if(result!=NONE) return result;
			}
		}
		
		return NONE;
	}
	
	/**
	 * A nested transaction's own start edges are searched first. A leaf is CLOSE only if it is not
	 * dummy and its configured paradigm is a transaction closer. Otherwise inner-edge targets are
	 * searched depth-first. If none of them decides, a non-dummy node returns CLOSE when it is a
	 * closer; if not, it returns 2 in a top-level transaction, which ends the search, or NONE in a
	 * nested one. Example: start edge to non-closer A, A to leaf B; a closer B gives CLOSE,
	 * otherwise B gives NONE and A answers 2.
	 */
	protected int checkForCloseTransactionByNode(NodeRuntimeInstance node, BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository configRep) {
						
		if(node.getNodeType().equals("Transaction")) {
			int result = checkForCloseTransaction0((Transaction)node, dataRep, configRep);
			if(result!=NONE) return result;
		}
				
		NodeModelParadigm p = node.getParadigm();
		// The configured paradigm is looked up by the runtime paradigm's type and id, and its
		// closer flag drives every answer below.
		NodeModelParadigm nodeModelParadigm = configRep.getNodeModelParadigmByTypeAndId(p.getNodeType(), p.getId());
		
		boolean isDummy = node.isDummy();
		List list = dataRep.outgoingEdgesOf(node);
		
		if(list.size()==0) {
			return ((!isDummy && nodeModelParadigm.isTransactionCloser())?CLOSE:NONE);
		}
		
		for(int i=0; i<list.size(); i++) {
			NodeLogicEdge nodeEdge = (NodeLogicEdge) list.get(i);
			if(nodeEdge instanceof InnerLogicEdge) {
				InnerLogicEdge edge = (InnerLogicEdge) nodeEdge;
				NodeRuntimeInstance target = edge.getTargetNode();
								
				int result = checkForCloseTransactionByNode(target, dataRep, configRep);
				if(result!=NONE) return result;
			}
		}
		
		if(!isDummy) {
			Transaction tran = node.getParentTransaction();
			// The node's parent transaction is dereferenced here, so it must be non-null; whether
			// that transaction has its own parent selects between 2 and NONE.
			if(tran.getParentTransaction()==null) {
				return (nodeModelParadigm.isTransactionCloser()?CLOSE:2);
			}
			
			return (nodeModelParadigm.isTransactionCloser()?CLOSE:NONE);
			
		}
		
		return NONE;
	}
	
		
	/**
	 * Fills the time info for a transaction that missed its time limit. Life cycles come from the
	 * paradigm's time rules through formatTime, or are N/A when there are none, and the actual
	 * time is N/A. The result replaces the transaction's previous time info.
	 */
	protected void setTimeAlertInfoToTran(Transaction transaction, BrainSessionDataRepository dataRep) {
		transaction.getCreatedTimeStamp();
		TransactionTimeStatusInfo timeStatusInfo = new TransactionTimeStatusInfo();

		
		timeStatusInfo.addInfo("TIME_INFO", "STATUS_INFO", "The transaction did not complete.\n");
		timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE_CREATED_TIME", 
				DateUtil.formatTime2(transaction.getCreatedTimeStamp()));
		
		
		TransactionParadigm paradigm = transaction.getTransactionParadigm();
		TransactionRuleCollection col = dataRep.getTransactionParadigmRules(paradigm);
		if(col==null) {
			timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE", "N/A");
			timeStatusInfo.addInfo("TIME_INFO", "NORMAL_LIFE_CYCLE", "N/A");
		} else {
			TransactionRule[] rules = col.getRulesByGroup("timeGroup");
			
			if(rules==null || rules.length==0) {
				timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE", "N/A");
				timeStatusInfo.addInfo("TIME_INFO", "NORMAL_LIFE_CYCLE", "N/A");
			} else {
					
				for(int i=0; i<rules.length; i++) {
					String type = rules[i].getRuleType();
					if(type.equals("TransactionLifeCycle")) {
						timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE", 
								DateUtil.formatTime(((LifeCycleRule)rules[i]).getLifeCycle()));
					} else if(type.equals("TransactionWarnLifeCycle")) {
						timeStatusInfo.addInfo("TIME_INFO", "NORMAL_LIFE_CYCLE", 
								DateUtil.formatTime(((LifeCycleRule)rules[i]).getLifeCycle()));
					}
				}
			}
		}
		
		
		timeStatusInfo.addInfo("TIME_INFO", "LIFE_CYCLE_ACTUAL_TIME", "N/A");
		
		
		transaction.getStatusInfoMap().put(TYPE_TRANSACTION_TIME, timeStatusInfo);
	}
	
	/**
	 * Several checks compare time statuses with these constants by identity (==), so they match
	 * only these exact instances.
	 */
	public static final TransactionStatus UNKNOWN_STATUS = new TransactionStatus(0);
	public static final TransactionStatus SUCCESS_STATUS = new TransactionStatus(1);
	public static final TransactionStatus FAILED_STATUS = new TransactionStatus(2);
	public static final TransactionStatus WARN_STATUS = new TransactionStatus(3);
	/**
	 * Key for the handler's time status, getStatusByType and the status info map entry.
	 */
	public static final String TYPE_TRANSACTION_TIME = "2";
	
	/**
	 * Results of the update methods and of the closure search; OPEN's value 2 appears as a literal
	 * in checkForCloseTransactionByNode.
	 */
	private static final int NONE = 0;
	private static final int CLOSE = 1;
	private static final int OPEN = 2;
}
