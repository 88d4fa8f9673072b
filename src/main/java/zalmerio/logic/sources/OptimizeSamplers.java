/*
 * Rewrites a sampler list so that Xplg samplers whose data sources allow merge use and share an
 * lbm id become one group sampler, placed where the first of them stood. All other samplers keep
 * their order. For example, [A(lbm 5), B, C(lbm 5)] becomes [group(A,C), B]; a null list returns
 * null.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.sources.xplg.XplgGroupModelSampler;
import zalmerio.logic.sources.xplg.XplgModelSampler;

public class OptimizeSamplers {
	protected List optimizeSamplers(List samplersList){
		if (samplersList == null){
			return null;
		}
		ModelSampler samplers[] = (ModelSampler[])samplersList.toArray(new ModelSampler[samplersList.size()]);
		HashMap xplgLbmIdToXplgSampler = new HashMap();
		ArrayList ansList = new ArrayList();
		for (int i = 0 ; i<samplers.length ; i++){
			if (samplers[i] instanceof XplgModelSampler){
				optimizeXplgSampler((XplgModelSampler)samplers[i], ansList, xplgLbmIdToXplgSampler);
			}
			else
				ansList.add(samplers[i]);
		}
		return ansList;
	}
	protected void optimizeXplgSampler(XplgModelSampler xplgSampler, ArrayList list, HashMap map){
		XplgDataSource ds = xplgSampler.getXplgDataSource();
		if (ds!=null && ds.isMergeUse()){
			String key = "xplg_" + ds.getLbmId();
			XplgModelSampler sampler = (XplgModelSampler)map.get(key);
			if (sampler!=null){
				// The group replaces the earlier entry in place, and the map is updated so that a
				// third sampler with the same key joins this same group.
				int index = list.indexOf(sampler);
				sampler = mergeSamplers(sampler, xplgSampler);
				list.set(index, sampler);
				map.put(key, sampler);
			}
			else{
				map.put(key, xplgSampler);
				list.add(xplgSampler);
			}
		}
		else
			list.add(xplgSampler);
	}
	protected XplgModelSampler mergeSamplers(XplgModelSampler sampler1, XplgModelSampler sampler2){
		XplgGroupModelSampler groupSample = null;
		// An existing group is extended; otherwise a new group takes the first sampler's lbm id
		// and a LogBrowsingManager created from its data source, and holds both sources.
		if (sampler1 instanceof XplgGroupModelSampler)
			groupSample = (XplgGroupModelSampler)sampler1;
		else{
			groupSample = new XplgGroupModelSampler();
			XplgDataSource ds = sampler1.getXplgDataSource();
			groupSample.setId(ds.getLbmId());
			
			LogBrowsingManager lbm = ds.createLogBrowsingManager();
			groupSample.setLogBrowsingManager(lbm);
			groupSample.addXplgDataSource(ds);
		}
		groupSample.addXplgDataSource(sampler2.getXplgDataSource());
		return groupSample;
	}
}
