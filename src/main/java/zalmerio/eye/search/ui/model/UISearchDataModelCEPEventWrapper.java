package zalmerio.eye.search.ui.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.search.executers.trix.flow.TypeWrappersAndModelForChart;

/**
 * Wrapper for complex (CEP) events: on top of the transaction display, the end date, the key of
 * the complex event and its name and type, how many events it holds, the logs, hosts and groups
 * it came from, and the flows shown for it by view mode (empty until filled).
 */
public class UISearchDataModelCEPEventWrapper extends UISearchDataModelTransactionEventWrapper implements Serializable
{
	private static final long serialVersionUID = -3917415520664780312L;

	protected String endDateStr;
	protected ComplexEventKey key;
	protected String name;
	protected String type;
	protected int eventsCount;
	protected Collection logIds;
	protected Collection hosts;
	protected Set<String> groupIds;
	protected Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = new HashMap<CEPFlowViewMode, TypeWrappersAndModelForChart>();

	public String getEndDateStr() {
		return endDateStr;
	}

	/**
	 * Keeps the end time as shown text, in the same form as the start date of the transaction.
	 */
	public void setTransactionEndDateStr(long endTime) {
		String dateStr = DateUtil.transformDateToString(new Date(endTime));
		this.endDateStr = SearchViewHelper.replaceBinaryChars(dateStr);
	}

	public ComplexEventKey getKey() {
		return key;
	}

	public void setKey(ComplexEventKey key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public Collection getLogIds() {
		return logIds;
	}

	public void setLogIds(Collection logIds) {
		this.logIds = logIds;
	}

	public Collection getHosts() {
		return hosts;
	}

	public void setHosts(Collection hosts) {
		this.hosts = hosts;
	}

	public Set<String> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(Set<String> groupIds) {
		this.groupIds = groupIds;
	}

	public Map<CEPFlowViewMode, TypeWrappersAndModelForChart> getFlows() {
		return flows;
	}

	public void setFlows(Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows) {
		this.flows = flows;
	}
}
