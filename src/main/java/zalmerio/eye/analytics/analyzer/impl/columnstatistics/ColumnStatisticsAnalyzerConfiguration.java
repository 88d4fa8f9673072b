/*
 * Loads the statistics computation logics declared under a "ComputationLogics" element. Each
 * "StatisticsComputationLogic" child is instantiated through Configurator, configured from its own
 * element, and indexed by id. The analyzer resolves the comma-separated ids on its fields through
 * the by-id lookup.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ColumnStatisticsAnalyzerConfiguration extends AnalyzerConfiguration {
	protected HashMap statisticsComputationLogics = new HashMap();

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		Element logicsElem = XMLUtil.getElementByTagName(elem,"ComputationLogics");
		if (logicsElem != null) {
			Object obj = null;
			StatisticsComputationLogic logic = null;
			List list = XMLUtil.getChildsElementsByTagName(logicsElem, "StatisticsComputationLogic");
			Element e = null;
			for (int i = 0; list != null && i < list.size(); i++) {
				e = (Element) list.get(i);
				
				// Elements that Configurator cannot turn into an instance are skipped.
				obj = Configurator.createInstance(e);
				if (obj == null) {
					continue;
				}
				logic = (StatisticsComputationLogic) obj;
				logic.setConfiguration(e);
				
				// A repeated id replaces the earlier logic with the same id.
				statisticsComputationLogics.put(logic.getId(), logic);
			}
		}
	}
	
	public StatisticsComputationLogic[] getStatisticsComputationLogics() {
		// Order follows HashMap iteration, not declaration order.
		return (StatisticsComputationLogic[]) statisticsComputationLogics.values().toArray(new StatisticsComputationLogic[statisticsComputationLogics.size()]);
	}
	
	public StatisticsComputationLogic getStatisticsCompuationLogicByid(String id) {
		return (StatisticsComputationLogic) statisticsComputationLogics.get(id);
	}
	

}
