/*
 * Aggregates a set of member ComputationResults into one composite result that can itself be a
 * member of another, so results form a tree. Members live in a lazily created list, and most
 * operations walk it: updateData first refreshes every member, then rebuilds per-type data, time
 * slices, totals, top results and execution info from them. Merging, time slicing, filtering and
 * subtraction work on a clone whose member list is replaced and then recomputed. Persistence nests
 * member XML elements under this one's element, and saveData0 writes this result followed by each
 * member to one file.
 */
package zalmerio.eye.computation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiComputationResults  extends ComputationResults{
	static final long serialVersionUID = 7194420092900305969L;
	public static final String MULTI_COMPUTATION_RESULTS_CLASS_KEY = "2";
	
	protected ArrayList members = null;
	/**
	 * Adds without changing this result's start or end time.
	 */
	public synchronized void addMemeberResult(ComputationResults res)
	{
		addMemeberResult( res, false , false);
	}
	/**
	 * Start keeps the earliest positive start: own 0 and member 500 gives 500; own 500 and member
	 * 300 gives 300; own 500 and member 0 keeps 500. End takes the member's end if it is later or
	 * if the own end is not positive.
	 */
	public synchronized void addMemeberResult(ComputationResults res,boolean updateStartTime,boolean updateEndTime)
	{
		if(members == null)
			members = new ArrayList();
		members.add(res);
		if(updateStartTime)
		{
			long minimalStartTime = getStartTime(),tmpStartTime = res.getStartTime();
			if(minimalStartTime <= 0 || ((minimalStartTime > tmpStartTime)&& tmpStartTime > 0))
				setStartTime(tmpStartTime);
		}
		if(updateEndTime)
		{
			long maximalEndTime = getEndTime(),tmpEndTime = res.getEndTime();
			if(maximalEndTime <= 0 || tmpEndTime > maximalEndTime)
				setEndTime(tmpEndTime);
		}
	}
	public synchronized void removeMemberResult(ComputationResults res)
	{
		if(members != null)
			members.remove(res);
	}
	public synchronized int getMembersCount()
	{
		return members == null?0:members.size();
	}

	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show up here.
	 */
	public synchronized void setMemberResults(ArrayList results)
	{
		this.members = results;
	}

	/**
	 * Returns a new array, so callers can add or remove members while iterating without disturbing
	 * the loop; an empty array rather than null when there are no members.
	 */
	public ComputationResults[] getMembersResults()
	{
		return members == null?new ComputationResults[0]:(ComputationResults[])members.toArray(new ComputationResults[members.size()]);
	}
	public void resetExtraData()
	{
		if(members != null)
			members.clear();
	}
	public void clearMembers()
	{
		if(members != null)
			members.clear();
	}
	/**
	 * Expects every element of results to be a MultiComputationResults, since each is cast to read
	 * its members. Members are matched by id: a match is merged into the existing member, and an
	 * id not yet present is added as is. For example, if this has start 100 and the inputs have
	 * starts 0 and 50, the 0 is ignored and the start becomes 50; end, execution and read time
	 * take the maximum.
	 */
	public ComputationResults mergeResults(ComputationResults[] results,boolean aggregateTotals,boolean updateData)
	{
		// The clone copies the member list, so clearing it below leaves this object's members
		// intact.
		MultiComputationResults res = (MultiComputationResults) clone();
		if(results == null)
			return res;
		HashMap map = new HashMap();
		ComputationResults []resArr = getMembersResults();
		for(int i = 0;i < resArr.length;i++)
		{
			map.put(resArr[i].getId(), resArr[i]);
		}
		long start = getStartTime();
		long end = getEndTime();
		long execution = getExecutionTime();
		long read = getDataReadTime();
		for(int i = 0;i < results.length;i++)
		{
			if(results[i].getStartTime() > 0 && (start <= 0 ||start > results[i].getStartTime()))
				start = results[i].getStartTime();
			if(end < results[i].getEndTime())
				end = results[i].getEndTime();
			if(execution < results[i].getExecutionTime())
				execution = results[i].getExecutionTime();
			if(read < results[i].getDataReadTime())
				read = results[i].getDataReadTime();
			resArr = ((MultiComputationResults)results[i]).getMembersResults();
			for(int j = 0;j < resArr.length;j++)
			{
				ComputationResults r  = (ComputationResults) map.get(resArr[j].getId());
				if(r != null)
					r = r.mergeResults(new ComputationResults[]{resArr[j]},aggregateTotals,updateData);
				// When no member with that id exists, or the merge yields null, the incoming
				// member takes the slot.
				if(r == null)
					r = resArr[j];
				map.put(r.getId(), r);
			}
		}
		res.clearMembers();
		if(map.size() > 0)
		{
			if(res.members == null)
				res.members = new ArrayList();
			res.members.addAll(map.values());
		}
		if(updateData)
			res.updateData();
		res.setStartTime(start);
		res.setEndTime(end);
		res.setExecutionTime(execution);
		res.setDataReadTime(read);
		return res;
	
	}
	public Element getConfiguration(Document doc)
	{
		Element elem =  super.getConfiguration(doc);
		ComputationResults[] results = getMembersResults(); 
		for(int i = 0;i < results.length;i++)
		{
			Element e = results[i].getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}
		return elem;
	}
	public void write(OutputStream os, Document doc, String parentId,
			String parentType, boolean isOverTimeResult) throws Exception {
		super.write(os, doc, parentId, parentType, isOverTimeResult);
	}
	/**
	 * Creates the directory if needed and gives up with a logged error if that fails. Each member
	 * is written to the same stream after this result, tagged with this result's id and type as
	 * its parent.
	 */
	protected void saveData0(File destDir,String methodId)
	{
		if(!destDir.exists() && !destDir.mkdirs())
		{
			log.error("Failed to save statistics totals for "+getName());
			return;
		}
		String fileName = createComputationResultsPrefixFileName(methodId,"computationResults.gz");
		File resultFile = new File(destDir,fileName);
		FileOutputStream fos = null;
		try {

			Document document = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			write(fos, document);
			ComputationResults[] results = getMembersResults();
			for(int i = 0;i < results.length;i++)
			{
				results[i].write(fos, document,getId(), getType(),false);
			} 
		} catch (Exception e) {
			log.error("Failed to save statistics totals for "+getName());
			return;
		} finally { 
			if(fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for "+id,e);
				}
			}
		}
	}
	/**
	 * Each child element whose tag matches this result's own tag name is turned into a member
	 * through Configurator. Members are added without adjusting this result's times.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	    List list = XMLUtil.getChildsElementsByTagName(elem,getTagName());
	    for(int i = 0;i < list.size();i++)
	    {
	        Element e = (Element) list.get(i);
	        ComputationResults res = (ComputationResults) Configurator.createInstance(e);
	        if(res != null)
	        {
	        	res.setConfiguration(e);
	        	addMemeberResult(res);
	        }
	    }
	}
	/**
	 * The order matters: member data is refreshed inside updateDataResults before the totals, top
	 * results and execution info are read from the members. A result marked as fixed is not
	 * recomputed, and it is frozen after the update when isFixedAfterUpdate holds.
	 */
	public void updateData(boolean updateOverTime) {
		if(isFixedData())
			return;
		long start = System.currentTimeMillis();
		updateDataResults(updateOverTime);
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished updateDataResults for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
				start = System.currentTimeMillis();
		}
		updateAllResult();
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished update all results for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
				start = System.currentTimeMillis();
		}
		if(updateOverTime)
		{
			updateDateOverTime();
			if(doPrint)
			{
				if((System.currentTimeMillis() -  start) > 0)
					System.out.println("finished update data over time for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
					start = System.currentTimeMillis();
			}
		}
		updateTotal();
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished update total for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
				start = System.currentTimeMillis();
		}
		updateTopResults();
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished updateTop results for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
				start = System.currentTimeMillis();
		}
		updateExecutionInfo();
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished updateExecutionInfo results for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
				start = System.currentTimeMillis();
		}
		if(isFixedAfterUpdate())
			setFixedData(true);
	}
	/**
	 * Builds execution info only if there is none yet, merging it from all members.
	 */
	protected void updateExecutionInfo()
	{
		if(getExecutionInfo() == null)
		{
			ComputationResults[] results = getMembersResults();
			if(results != null)
			{
				setExecutionInfo(null);
				mergeExecutionInfo(this, results);
			}
		}
	}
	/**
	 * The inherited results field is cleared here, before the local array of the same name shadows
	 * it below.
	 */
	protected void updateDataResults(boolean updateOverTime) {
		if(results != null)
			results.clear();
		ComputationResults[] results = getMembersResults();
		HashMap map = null;
		if(results != null && results.length > 0)
		{ 
			map = new HashMap();
			for(int i = 0;i < results.length;i++)
			{
				// Each member is updated before its per-type results are read.
				results[i].updateData(updateOverTime);
				ComputationResult[] dataResult = results[i].getResults();
				if(dataResult != null)
				{
					for(int j = 0;j < dataResult.length;j++)
					{
						// Results of the same type from different members share one
						// MultiComputationResult using "maxWeight" logic. For example, two members
						// that each have a result of type A give a single A entry that holds both.
						MultiComputationResult r = (MultiComputationResult) map.get(dataResult[j].getType());
						if(r == null)
						{
							r = new MultiComputationResult();
							r.setComputationLogicType("maxWeight");
							r.setType(dataResult[j].getType());
							r.setId(getId());
							map.put(r.getType(), r);
						}
						r.addResult(dataResult[j]); 
					}
				}
			}
		}
		if(map != null)
		{
			Collection col  = map.values();
			Iterator iter = col.iterator();
			while(iter.hasNext())
			{
				ComputationResult r = (ComputationResult) iter.next();
				r.updateData();
				addComputationResult(r);
			}
		}

	}
	/**
	 * Collects every member's time slices, sorts them with resultsTimeComp, and groups slices that
	 * compare equal into one new composite per time bucket. For example, slices at times t1, t1
	 * and t2 give two buckets, the first with two members. The inherited processing then runs on
	 * the rebuilt list.
	 */
	public void  updateDateOverTime()
	{
		long start = System.currentTimeMillis();
		if(resultsOverTime != null)
			resultsOverTime.clear();
		ComputationResults[] results = getMembersResults();
		ArrayList list = null;
		if(results != null && results.length > 0)
		{
			list = new ArrayList();
			for(int i = 0;i < results.length;i++)
			{
				ComputationResults[] timeResults = results[i].getResultsOverTime();
				if(timeResults != null)
				{
					for(int j = 0;j < timeResults.length;j++)
						list.add(timeResults[j]);
				}
			}	
			ComputationResults[] timeResults =  list == null?null:(ComputationResults[])list.toArray(new ComputationResults[list.size()]);
			MultiComputationResults r = null;
			if(timeResults != null && timeResults.length > 0)
			{
				Arrays.sort(timeResults,resultsTimeComp);
				//	   merge results by times 
				ComputationResults lastR = null; 
				for(int i = 0;i < timeResults.length;i++)
				{
					if(lastR != null)
					{
						// A new bucket starts only when the current slice compares differently
						// from the previous one, which relies on the sort above.
						if( resultsTimeComp.compare(lastR, timeResults[i]) != 0 )
							r = null;
					}
					if(r == null)
					{
						r = createEmptyResults();
						r.setType(getType());
						r.setId(getId());
						r.setSteps(getSteps());
						r.setName(getName());
						r.setStartTime(timeResults[i].getStartTime());
						r.setEndTime(timeResults[i].getEndTime());
						LogicDefData logicDef = new LogicDefData("global","maxWeight");
						r.setLogicDef("global", logicDef);
						addComutationResultsOverTime(r);
					}
					r.addMemeberResult(timeResults[i]);
					lastR = timeResults[i];
				}
			}		
		}
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished update data over time  1 for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
				start = System.currentTimeMillis();
		}
		super.updateDateOverTime();
		if(doPrint)
		{
			if((System.currentTimeMillis() -  start) > 0)
				System.out.println("finished update data over time 2 for "+getId()+" in "+(System.currentTimeMillis() -  start)+" , "+this);
		}
	}
	/**
	 * Subclasses can override this to make time buckets of their own type.
	 */
	protected MultiComputationResults createEmptyResults() {
		return new MultiComputationResults();
	}
	/**
	 * Sums each counter over the direct members, so members must already be updated, as updateData
	 * ensures.
	 */
	protected void updateTotal()
	{
		long total = 0;
		long dataVolume = 0;
		long totalFiltered = 0;
		long totalKnowledgeEvents = 0;
		long totalAnalyticsEvents = 0;
		long totalAnomalyEvents = 0;
		long totalProblems = 0;
		ComputationResults[] results = getMembersResults();
		if(results != null)
		{ 
			for(int i = 0;i < results.length;i++)
			{
				total += results[i].getTotal();
				dataVolume += results[i].getDataVolume();
				totalFiltered += results[i].getTotalFiltered();
				totalKnowledgeEvents += results[i].getTotalKnowledgeEvents();
				totalAnalyticsEvents += results[i].getTotalAnalyticsEvents();
				totalAnomalyEvents += results[i].getTotalAnomalyEvents();
				totalProblems += results[i].getTotalProblems();
			}
		}
		setTotal(total);
		setDataVolume(dataVolume);
		setTotalFiltered(totalFiltered);
		setTotalKnowledgeEvents(totalKnowledgeEvents);
		setTotalAnalyticsEvents(totalAnalyticsEvents);
		setTotalAnomalyEvents(totalAnomalyEvents);
		setTotalProblems(totalProblems);
	}

	/**
	 * Each member is replaced by its own slice for the window, and members that yield null are
	 * dropped. The clone's data is then reset and rebuilt with the window as its start and end.
	 */
	public ComputationResults getResultsByTime(long start, long end,
			boolean updateOverTime, boolean ignoreEmpty,boolean doClone) {
		
		MultiComputationResults res = (MultiComputationResults) clone();
		ComputationResults []resArr = res.getMembersResults();
		res.clearMembers();
		for(int i = 0;i < resArr.length;i++)
		{
			ComputationResults r = resArr[i].getResultsByTime(start, end,updateOverTime);
			if(r != null)
				res.addMemeberResult(r);
		}
		res.resetData();
		res.setStartTime(start);
		res.setEndTime(end);
		res.updateData(updateOverTime);
 
		return res; 
	}

	/**
	 * There are three cases. If the filter does not name this result, the members are filtered
	 * with the same filter. If it names this result and also sets types, thresholds or a
	 * confidence level, they are filtered with a copy that has no member list, so the members do
	 * not need to be named. Otherwise the members are kept unchanged. Returns null when no member
	 * survives or when this result fails the threshold check.
	 */
	public ComputationResults getResultsByFilter(
			ComputationsResultFilter filter, boolean updateOverTime) {
		MultiComputationResults res = (MultiComputationResults) clone();
		String key = getUniqueId();
		ComputationsResultFilter f;
		if(filter == null )
			return null;
		if(!filter.haveMember(key))
		{
			ComputationResults []resArr = getMembersResults();
			res.clearMembers();
			for(int i = 0;i < resArr.length;i++)
			{
				ComputationResults r = resArr[i].getResultsByFilter(filter, updateOverTime);
				if(r != null)
					res.addMemeberResult(r);
			}
			if(res.getMembersCount() <= 0)
				return null;
		}
		else if((filter.getTypes() != null && !filter.getTypes().isEmpty()) || (filter.getThresholds() != null && !filter.getThresholds().isEmpty()) || filter.getConfidenceLevel() > 0)
		{
			f = (ComputationsResultFilter) filter.clone();
			f.setMembers( null );
			ComputationResults []resArr = getMembersResults();
			res.clearMembers();
			for(int i = 0;i < resArr.length;i++)
			{
				ComputationResults r = resArr[i].getResultsByFilter(f, updateOverTime);
				if(r != null)
					res.addMemeberResult(r);
			}
			if(res.getMembersCount() <= 0)
				return null;
		}
		if( !filterThresholdsAccepted( filter ) )
			return null;
		res.resetData();
		res.updateData();
		return res; 
	}
	

	/**
	 * Changes each member in place, replacing its time slices with ones recomputed for the given
	 * step, before the inherited code builds this result's slices.
	 */
	public ComputationResults [] getResultsOverTime(long step)
	{
		ComputationResults []resArr = getMembersResults();
		for(int i = 0;i < resArr.length;i++)
		{
			ComputationResults[] overTimeResults = resArr[i].getResultsOverTime(step);
			resArr[i].clearOverTimeResults();
			for(int j = 0;j < overTimeResults.length;j++)
			{
				overTimeResults[j].updateData();
				resArr[i].addComutationResultsOverTime(overTimeResults[j]);
			}
		}
		
		return super.getResultsOverTime(step);
	}

	/**
	 * Returns null if the filter names this result. Otherwise it keeps each member's negated
	 * result, and checkMembers decides whether the remaining set is worth returning.
	 */
	public ComputationResults getResultsByFilterNegation(
			ComputationsResultFilter filter) {
		MultiComputationResults res = (MultiComputationResults) clone();
		String key = getUniqueId();
		if(filter == null )
			return null;
		if(filter.haveMember(key))
			return null;
		ComputationResults []resArr = getMembersResults();
		res.clearMembers();
		for(int i = 0;i < resArr.length;i++)
		{
			ComputationResults r = resArr[i].getResultsByFilterNegation(filter);
			if(r != null)
				res.addMemeberResult(r);
		}
		if( !checkMembers(res))
			return null;
		res.resetData(false);
		res.updateData(); 
		return res; 
	}
	
	/**
	 * The default accepts any non-empty set of members; subclasses may require more.
	 */
	protected boolean checkMembers(MultiComputationResults r)
	{
		return r.getMembersCount() > 0;
	}
	
	/**
	 * The member list is copied but the member objects are shared, so changes made to members
	 * through the clone affect this result. If cloning throws, null is returned.
	 */
	public Object clone() {
		MultiComputationResults res = null;
		try {
			 res = (MultiComputationResults) super.clone();
			 res.members = members == null ? null:(ArrayList)members.clone();
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Members are deep-cloned one by one and added back without changing times. If cloning throws,
	 * null is returned.
	 */
	public Object deepClone() {
		MultiComputationResults res = null;
		try {
			 res = (MultiComputationResults) super.deepClone();
			 res.members = null;
			 for(int i = 0; members != null && i < members.size();i++ )
			 {
				 ComputationResults r = (ComputationResults)((ComputationResults)members.get(i)).deepClone();
				 res.addMemeberResult( r );
			 }
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Depth counts levels of members: 0 drops this result's members, and 1 keeps the direct
	 * members but truncates their members at 0. A negative depth changes nothing.
	 */
	public void truncate(int maxLevel) {
		if(maxLevel < 0)
			return;
		if(members == null)
			return;
		if(maxLevel == 0)
			members = null;
		else
		{
			ComputationResults []resArr = getMembersResults();
			for(int i = 0;i < resArr.length;i++)
			{
				ComputationResults r = resArr[i];
				r.truncate(maxLevel - 1);
			}		
		}
	}
	/**
	 * Flattens this result's own time slices and every member's sorted slices, recursively, into
	 * one array ordered by resultsTimeComp.
	 */
	public ComputationResults[] getSortedResultsOverTime() {
		ComputationResults []results = getMembersResults();
		ComputationResults[] timeResults = super.getSortedResultsOverTime();
		ArrayList list = new ArrayList();
		if(timeResults != null)
		{
			for(int j = 0;j < timeResults.length;j++)
				list.add(timeResults[j]);
		}
		if(results != null)
		{
			for(int i = 0;i < results.length;i++)
			{
				timeResults = results[i].getSortedResultsOverTime();
				if(timeResults != null)
				{
					for(int j = 0;j < timeResults.length;j++)
						list.add(timeResults[j]);
				}
			}	
		}
		timeResults = (ComputationResults[])list.toArray(new ComputationResults[list.size()]);
		if(timeResults.length > 0)
			Arrays.sort(timeResults,resultsTimeComp);
		return timeResults;
	}
	/**
	 * Shares the other result's member list by reference rather than copying it.
	 */
	public void updateFromComputationResults(ComputationResults res1) {
		if(res1 == null)
			return;
		super.updateFromComputationResults( res1 );
		if( res1 instanceof MultiComputationResults)
		{
			this.members = ((MultiComputationResults)res1).members;
		}
	}
	/**
	 * As in updateFromComputationResults, the member list is shared, not copied.
	 */
	public void copy(ComputationResults res1) {
		super.copy( res1 );
		if( res1 instanceof MultiComputationResults)
		{
			this.members = ((MultiComputationResults)res1).members;
		}
	}
	public String getClassKey() {
		return MULTI_COMPUTATION_RESULTS_CLASS_KEY;
	}
	/**
	 * Checks this result's type, then searches its members depth first, descending into nested
	 * composites.
	 */
	public boolean hasResultsOfType(String type) {
		if( type==null )
			return false;
		if( getType()!=null && getType().equals( type ) )
			return true;
		ComputationResults[] memberResults = getMembersResults();
		if( memberResults==null || memberResults.length==0 )
			return false;
		ComputationResults r = null;
		MultiComputationResults multi = null;
		for( int i=0; i<memberResults.length; i++ )
		{
			r = memberResults[i];
			String t = r.getType();
			if( t!=null && t.equals( type ) )
				return true;
			if( r instanceof MultiComputationResults )
			{
				multi = (MultiComputationResults) r;
				if( multi.hasResultsOfType( type ) )
					return true;
			}
		}
		return false;
	}
	/**
	 * Stores null instead of an empty list when no member contributes.
	 */
	public void updateTopResults()
	{
		ArrayList topResults = new ArrayList();
		updateTopResults( topResults );
		this.topResults = topResults.size() == 0?null:topResults;
	}
	/**
	 * A member's own top results are passed up when it has any. A non-composite member with none,
	 * other than the Log, Host and MetaData types, gets one created from its data, which is
	 * updated first if no all-result exists yet. This expects such members to have a non-null
	 * type.
	 */
	public void updateTopResults(ArrayList topResults) {
		ComputationResults[] allMembers = getMembersResults();
		for( int i=0; i<allMembers.length; i++ )
		{
			ComputationResults r = allMembers[i];
			TopComputationResult[] top = r.getTopResults();
			if( top!=null && top.length > 0 )
			{
				for( int j=0; j<top.length; j++ )
				{
					TopComputationResult tr = top[j];
					addTopResult( tr, topResults, this );
				}
			}
			else if( !(r instanceof MultiComputationResults) &&
					 !r.getType().equals( "Log" ) &&
					 !r.getType().equals( "Host" ) &&
					 !r.getType().equals( "MetaData" ) )
			{
				if( r.getAllResult()==null )
					r.updateData();
				addTopResult( r.createTopComputationResult(), topResults, this );
			}
		}
		updateTopResultsCounters();
	}
	public void preWriteSerializable() {
		super.preWriteSerializable();
		preWriteSerializableMembers();
	}
	public void preWriteSerializableMembers() {
		ComputationResults[] membersResult = getMembersResults();
		if( membersResult!=null )
		{
			for( int i=0; i<membersResult.length; i++ )
			{
				ComputationResults computationResults = membersResult[i];
				computationResults.preWriteSerializable();
			}
		}
		// Trimmed after the members are prepared, so the list is serialized at its exact size.
		if( members!=null )
			members.trimToSize();
	}
	public void postReadSerializable() {
		super.postReadSerializable();
		postReadSerializableMembers();
	}
	public void postReadSerializableMembers() {
		ComputationResults[] membersResult = getMembersResults();
		if( membersResult!=null )
		{
			for( int i=0; i<membersResult.length; i++ )
			{
				ComputationResults computationResults = membersResult[i];
				computationResults.postReadSerializable();
			}
		}
	}
	/**
	 * Members are matched by id against the subtracted composite. A member whose total ends at 0
	 * or below is dropped: for example, a member with total 10 minus a matching member with total
	 * 10 is removed. The result is then reset and recomputed from the remaining members.
	 */
	public ComputationResults subtract(ComputationResults resultsToSubtract) {
		ComputationResults results = super.subtract( resultsToSubtract );
		if( results instanceof MultiComputationResults && resultsToSubtract instanceof MultiComputationResults )
		{
			MultiComputationResults multi = (MultiComputationResults)results;
			MultiComputationResults multiToSubtract = (MultiComputationResults)resultsToSubtract;
			ComputationResults[] membersResult = multi.getMembersResults();
			ArrayList updatedMembers = null;
			if( membersResult!=null )
			{
				if( membersResult.length>0 )
					updatedMembers = new ArrayList();
				for( int i=0; i<membersResult.length; i++ )
				{
					ComputationResults member = membersResult[i];
					ComputationResults memberToSubtract = multiToSubtract.getMemberById( member.getId() );
					if( memberToSubtract!=null )
					{
						member = member.subtract( memberToSubtract );
					}
					if( member.getTotal()>0 )
						updatedMembers.add( member );
				}
				multi.setMemberResults( updatedMembers );
			}
		}
		results.resetData();
		results.updateData();
		return results;
	}
	/**
	 * Returns the first member with an equal id, or null; each member's id must be non-null.
	 */
	public ComputationResults getMemberById(String id) {
		ComputationResults[] members = getMembersResults();
		if( members!=null )
		{
			for( int i=0; i<members.length; i++ )
			{
				if( members[i].getId().equals( id ) )
					return members[i];
			}
		}
		return null;
	}
	/**
	 * Sets the start time on this result and on every member, down through nested composites.
	 */
	public void setDeepStartTime(long startTime) {
		setStartTime(startTime);
		ComputationResults[] members = getMembersResults();
		if( members!=null )
		{
			for( int i=0; i<members.length; i++ )
			{
				ComputationResults computationResults = members[i];
				computationResults.setDeepStartTime( startTime );
			}
		}
	}
	public void setDeepEndTime(long endTime) {
		setEndTime(endTime);
		ComputationResults[] members = getMembersResults();
		if( members!=null )
		{
			for( int i=0; i<members.length; i++ )
			{
				ComputationResults computationResults = members[i];
				computationResults.setDeepEndTime( endTime );
			}
		}
	}
}
