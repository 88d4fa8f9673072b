/*
 * Throttles alerts per transaction paradigm id through one shared instance. addAlertRunTimeInfo
 * creates a runtime record for an id, holding an alert counter and a time window.
 * checkTranPolicyStatus compares that record with the paradigm's alert policy, which it reads from
 * the configuration repository. An id with no runtime record or no policy is never throttled.
 */
package zalmerio.logic.alert;

import java.util.HashMap;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionsAlertManager {

	protected static TransactionsAlertManager current = new TransactionsAlertManager();
	protected HashMap alertRunTimeInfoList = new HashMap();

	public static TransactionsAlertManager getInstance() {
		return current;
	}

	public void addAlertRunTimeInfo(String tranId,TransactionAlertsPolicyInfo policyInfo)
	{
		if (tranId==null || tranId.length()==0 || policyInfo==null)
				return;

		TransactionAlertRunTimeInfo info = new  TransactionAlertRunTimeInfo();
		resetAlertRunTimeInfo(info,policyInfo);
		alertRunTimeInfoList.put(tranId,info);
	}


	public TransactionAlertsPolicyInfo getPolicyInfoFromTransaction(String tranId)
	{
		TransactionParadigm transaction =
			BrainConfigurationRepository.
					getRepository()
					.getTransactionParadigmById(tranId);

		if (transaction==null || transaction.getTransactionInfo()==null)
				return null;

		return transaction.getTransactionInfo().getAlertPolicyInfo();
	}


	/**
	 * Each call counts as one alert. Example with max 3 and sleep 1: call one gives counter 1,
	 * which is at most 1, so it is suppressed. Calls two and three fire. Call four gives 4, which
	 * is above 3, so it is suppressed. This holds until the window ends and the count restarts at
	 * 1.
	 */
	public boolean checkTranPolicyStatus(String tranId)
	{
		boolean ok = true;

		TransactionAlertsPolicyInfo policyInfo = getPolicyInfoFromTransaction(tranId);
		TransactionAlertRunTimeInfo runTimePolicyInfo =
				(TransactionAlertRunTimeInfo)alertRunTimeInfoList.get(tranId);


		if (policyInfo!=null &&
			runTimePolicyInfo!=null)
		{
			// An inactive policy, or one with both limits below 1, always allows firing and leaves
			// the counter untouched.
			if (!policyInfo.isActive  ||
				(policyInfo.getMaxAlertsPolicy()<1 &&
				policyInfo.getSleepAlertsPolicy()<1)
				)
				return ok;


			 runTimePolicyInfo.setCurrentAlertCntr(runTimePolicyInfo.getCurrentAlertCntr()+1);
			 long currentTime = System.currentTimeMillis();

			// Once the window has ended, a new window starts now, and this call counts as its
			// first alert.
			if (currentTime>runTimePolicyInfo.getTranEndTimeFramPolicy())
			{
				resetAlertRunTimeInfo(runTimePolicyInfo,policyInfo);
				runTimePolicyInfo.setCurrentAlertCntr(runTimePolicyInfo.getCurrentAlertCntr()+1);
				currentTime = System.currentTimeMillis();
			}


			if (policyInfo.maxAlertsPolicy>0 &&
				runTimePolicyInfo.getCurrentAlertCntr()>policyInfo.maxAlertsPolicy)
			   return false;

			if (runTimePolicyInfo.getCurrentAlertCntr()<=policyInfo.sleepAlertsPolicy)
				return false;

		}

		return ok;
	}




	/**
	 * Starts a window at the current time that ends after the policy's time frame in milliseconds,
	 * and zeroes the counter. policyInfo must not be null.
	 */
	protected void resetAlertRunTimeInfo
	(TransactionAlertRunTimeInfo runTimeInfo,
	TransactionAlertsPolicyInfo policyInfo)
	{
		if (runTimeInfo==null)
			runTimeInfo = new TransactionAlertRunTimeInfo();

		long currentTime = System.currentTimeMillis();
		runTimeInfo.setTranStartTimeFramPolicy(currentTime);
		runTimeInfo.setTranEndTimeFramPolicy(currentTime + policyInfo.getTranTimeFramPolicy());
		runTimeInfo.setCurrentAlertCntr(0);
	}

}
