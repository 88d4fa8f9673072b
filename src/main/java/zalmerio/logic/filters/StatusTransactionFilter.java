package zalmerio.logic.filters;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;

/**
 * Accepts a transaction only if every StatusInfo condition is met. Within one condition it is
 * enough that any of that condition's status types matches.
 */
public  class StatusTransactionFilter extends TransactionFilter {
	/**
	 * Used when a transaction has no status of the given type; its status value is 0.
	 */
	protected final static TransactionStatus NONE_STATUS = new TransactionStatus(0);
	static final long serialVersionUID = -8830177437823456826L;
	protected Logger log = Logger.getLogger(this.getClass());
	/**
	 * The name of this type of filter. 
	 */
	public static final String STATUS_FILTER_TYPE = "StatusFilter";
	public static final String STATUSES_ATT = "statuses";
	
	/**
	 * Status conditions which the filter accepts; a transaction must meet all of them.<br>
	 * <code>
	 * Structure of a {@link SimpleStatusInfo} key = statusType_status1_status2...<br>
	 * Structure of a {@link MultiStatusInfo} key = simple keys joined by ';'
	 * </code>
	 */
	protected StatusInfo [] statuses = new StatusInfo[0];

	
	/**
	 * Checks filter conditions.
	 * 
	 * @param transWrapper
	 * @return
	 */
	public boolean
	transWrapperAccepted (TransactionWrapper transWrapper) {
	
		Transaction t = transWrapper
		.getTransaction();
		
		// A wrapper with no transaction is always rejected.
		if (t==null ) return false;
		
		// does all statuses from filter conditions contain in transaction statuses
		for (int i = 0; i < statuses.length; i++) {
			String []types = statuses[i].getStatusTypes();
			boolean find = false;
			int j=0;
			// The loop stops at the first status type that matches.
			for (; !find && j<types.length; j++){
				TransactionStatus status = t.getStatusByType(types[j]);
				if ( status==null ) status = this.NONE_STATUS;
				find = statuses[i].isContain(types[j], status.getStatus());
			}
			if ( !find ) return false; // not all needed statuses exist in the transaction
		}
		
		return true;
		
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.filters.TransactionFilter#getRoutineParadigmId()
	 */
	public String getRoutineParadigmId() {
		return null;
	}


	/**
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Conditions are written as one attribute, with the status infos joined by ','.
		// setConfiguration splits on ',' to read them back.
		if ( statuses != null )  elem.setAttribute(STATUSES_ATT, 
									this.getStatusesAsString());
		return elem;
	}

	/**
	 * Convert the status conditions of this filter into a string,
	 * the status infos joined by ','
	 *
	 */
	protected String getStatusesAsString ()
	{
		if ( statuses != null ){
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < statuses.length; i++) {
				if ( i > 0 ) buffer.append(",");
				buffer.append(statuses[i].getInfo());
			}
			
			return buffer.toString();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.AbstractFilter#setConfiguration(org.w3c.dom.Element, zalmerio.eye.data.Indexing, zalmerio.eye.data.filters.FilterManager)
	 */
	public void setConfiguration(Element elem, Indexing indexing,  FilterManager fman)
	{
		super.setConfiguration(elem, indexing, fman);
		
		String st = XMLUtil.getAttribute(elem, STATUSES_ATT,"");
		// Each ','-separated key becomes one StatusInfo, as built by setStatuses.
		setStatuses(st.length() == 0 ? null : st.split(","));
	}

	public String getName ()
	{
		return STATUS_FILTER_TYPE;
	}	

	public String getType(){ return STATUS_FILTER_TYPE; }
	
	/**
	 * @return Returns the statuses.
	 */
	public StatusInfo[] getStatuses ()
	{
		return statuses;
	}
	/**
	 * @param statusesKeys The keys of the statuses to set.
	 */
	public void setStatuses (String statusesKeys[])
	{
		// A null key array clears all conditions, and a filter with no conditions accepts every
		// non-null transaction.
		if ( statusesKeys == null )
		{
			statuses = new StatusInfo[0];
			return;
		}
		
		statuses = new StatusInfo[statusesKeys.length];
		for(int i = 0 ; i<statusesKeys.length; i++)
		{
		// A key containing ';' is a union of simple keys and is parsed as MultiStatusInfo.
		int index = statusesKeys[i].indexOf(";");
		
		if(index<0)//SimpleInfo
			statuses[i] = new SimpleStatusInfo();
		else
			statuses[i] = new MultiStatusInfo();
		
		statuses[i].setInfo(statusesKeys[i]);
		}	
	}

	public boolean isContain ( String type, int status )
	{
		for (int i = 0; i<statuses.length; i++){
			if ( statuses[i].isContain(type, status) ) return true;
		}
		return false;
	}

	public boolean equals(Object obj){
	
	// The filter is equal if the filter's restriction statuses are equal
		
		if(obj instanceof StatusTransactionFilter)
		{
		StatusTransactionFilter other = (StatusTransactionFilter)obj;
		// Equality ignores the order of conditions: their info strings are compared as a set once
		// the two arrays have the same length.
		if(statuses==null && other.statuses==null) return true;
		if(statuses == null || other.statuses==null) return false;
		if(statuses.length!=other.statuses.length) return false;
		
		HashSet set = new HashSet();
		
		for (int i =0 ; i<statuses.length; i++)
		{
			set.add(statuses[i].getInfo());
		}
		
		for (int i =0 ; i<other.statuses.length; i++)
		{
			if(!set.contains(other.statuses[i].getInfo()))
			return false;
		}
		
		return true;
		}
		
		return false;
	}
	
	public abstract class StatusInfo
	{
		/**
		 * Status types checked by this info
		 */
		protected String types[] = new String[0];
		
		public abstract boolean isContain(String type, int status);
		
		public abstract void setInfo (String infoStr);
		
		public abstract String getInfo();
		
		/**
		 * @return
		 */
		public String[] getStatusTypes ()
		{
			return types;
		}
	}

	public class SimpleStatusInfo extends StatusInfo
	{
		String type;
		int []statuses;
		/**
		 * Take info of filter and reformat them in internal structure.
		 * Structure of string SimpleInfo = statusType_status1_status2... <br>
		 * Example: F5_1_2 - means <br>
		 *     statusType =  F5<br>
		 * 	 statuses = 1 ,2 (transaction status F5 is 1 or 2)		
		 *
		 * @param infoStr
		 */
		public void setInfo(String infoStr)
		{
			String []args = infoStr.split("_");
			
			if(args.length>0)
			{
			type = args[0];
			statuses = new int[args.length-1];
			for(int j=1;j<args.length;j++){
				// A status that is not a number is stored as -1 and logged instead of failing the
				// whole key.
				statuses[j-1] = -1;
				try{
				statuses[j-1] = Integer.parseInt(args[j]);
				} catch (Exception e){
					log.error("Error in set status value. Value is not a number - " + args[j],e);
				}
			}
			}
			
			// types holds only the first part of the key, so "A_1_2" gives the type "A" and the
			// statuses {1, 2}.
			if ( type != null ) types = new String[]{type};
		}
		
		public String getInfo()
		{
			StringBuffer buffer = new StringBuffer(this.type);
			for(int j=0;j<this.statuses.length;j++)
			{
				buffer.append("_");
				buffer.append(String.valueOf(statuses[j]));
			}
			return buffer.toString();
		}
		
		/**
		 * @param statusType
		 * @param status
		 * @return
		 */
		public boolean isContain (String statusType, int status)
		{
			
			// Matches only when the type is the same and the status is one of the listed values.
			if ( type.equals(statusType)){
				for (int j=0;j<statuses.length;j++)
				{
					if (statuses[j] == status) return true;
				}
			}
			return false;
		}
		
		public String[] getStatusTypes ()
		{
			return new String[]{type};
		}
	}

	public class MultiStatusInfo extends StatusInfo
	{
		StatusInfo []infoArr;
	
		/**
		 * Take info of filter and reformat them in internal structure.
		 * Structure of string MultiInfo = simple infos joined by ';'<br>
		 * Example: F5_2;3_1 - means <br>
		 *     statusType =  F5 with status 2<br>
		 * 	   or statusType = 3 with status 1
		 * @param infoStr
		 */
		public void setInfo(String infoStr)
		{
			String []keys = infoStr.split(";");
			infoArr = new StatusInfo[keys.length];
			for(int i=0;i<keys.length;i++)
			{
				
			infoArr[i] = new SimpleStatusInfo();
			infoArr[i].setInfo(keys[i]);
			}
			if ( infoArr != null )
			{
				ArrayList list = new ArrayList();
				for(int i=0;i<infoArr.length;i++)
				{
					String []sTypes = infoArr[i].getStatusTypes();
					for (int j = 0; j < sTypes.length; j++)
					{
						list.add(sTypes[j]);
					}
				}
				// types collects the type of every simple part, so the acceptance loop checks each
				// of them.
				types = (String[])list.toArray(new String[list.size()]);
			}
		}
		
		public String getInfo()
		{
			StringBuffer buffer = new StringBuffer();
			
			for(int i=0;infoArr!=null && i<infoArr.length; i++)
			{
				if ( i > 0 ) buffer.append(";");
				buffer.append(infoArr[i].getInfo());
			}
		
			return buffer.toString();
		}
		
	
		/* (non-Javadoc)
		 * @see zalmerio.logic.filters.StatusTransactionFilter.StatusInfo#isContain(java.lang.String, int)
		 */
		public boolean isContain (String type, int status)
		{
		
			if ( infoArr==null) return false;
			for(int i=0;i<infoArr.length; i++){
				// A multi info matches if any of its simple parts matches.
				if ( infoArr[i].isContain(type, status) ) return true;
			}
			return false;
		}
	}
}
