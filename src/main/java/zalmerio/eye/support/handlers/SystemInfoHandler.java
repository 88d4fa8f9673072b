/*
 * Reports the installed version, the installation and first-run dates, and the installed patches,
 * checked against a set of expected build numbers. The expected builds come from the query's
 * builds object or, when that is absent, from the builds configured in setConfiguration. Expected
 * builds with no installed patch are added as unavailable entries and raise the health state to
 * 10.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.patch.PatchDescriptor;
import zalmerio.eye.patch.PatchManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.PatchInfo;
import zalmerio.support.basic.ZalmerioInfo;

public class SystemInfoHandler extends SupportQueryHandler {
	
	public final static String BUILDS_ATT = "builds";
	public final static String SEP = ",";
	
	protected HashSet builds = new HashSet();
	
	protected void processSupportQuery(SupportQuery query) {
		
		HashSet buildNumbers = (HashSet) query.getQueryObject(BUILDS_ATT);
		if (buildNumbers == null) {
			buildNumbers = builds;
		}
		
		// missingBuilds starts as a copy of the expected builds and loses each installed patch's
		// build; an empty set means nothing is expected, so nothing can be missing.
		HashSet missingBuilds = (buildNumbers != null ? (HashSet) buildNumbers.clone() : null);
		boolean allBuilds = (buildNumbers == null || buildNumbers.isEmpty());
		
		ZalmerioInfo info = new ZalmerioInfo();
		
		info.setVersion(Configuration.zalmerioTypeVersion);
		// The installation date is the repository directory's modification time and the first-run
		// date is that of its zalmerioKey file; File.lastModified gives 0 for a file that does not
		// exist.
		File repoDir = new File(Configuration.ZALMERIO_CONF_PATH + "repository");
		
		info.setInstallationDate(repoDir.lastModified());
		File keyFile = new File(repoDir, "zalmerioKey");
		info.setFirstRunDate(keyFile.lastModified());
		
		PatchManager patchManager = new PatchManager();
		PatchDescriptor[] patches = patchManager.getPatchDescriptors();
		PatchDescriptor pd;
		
		List patchInfos = new LinkedList();
		for (int i = 0; i < patches.length; i++) {
			pd = patches[i];
			if (allBuilds == false && missingBuilds != null) {
				missingBuilds.remove(pd.getBuild());
			}
			
			patchInfos.add(new PatchInfo(pd.getVersion(), pd.getBuild(), pd.getDescription(), pd.getDate(), true));
		}
		
		double healthState = 0;
		if (allBuilds == false && missingBuilds != null && missingBuilds.isEmpty() == false) {
			Iterator it = missingBuilds.iterator();
			while (it.hasNext()) {
				String build = (String) it.next();
				// Missing builds get date -1, so the date sort below places them ahead of any
				// patch with a non-negative date.
				patchInfos.add(new PatchInfo("NA", build, "NA", -1, false));
			}
			healthState = 10;
		}
		
		Collections.sort(patchInfos, patchesDateComp);

		info.setPatches((PatchInfo[]) patchInfos.toArray(new PatchInfo[patchInfos.size()]));
		queryResult.setData(info);
		queryResult.setHealthState((int) healthState);
		// The builds used for the check, whether configured or from the query, are echoed as the
		// comma-joined builds property; an empty set adds none.
		createQueryData(buildNumbers);
	}

	protected void createQueryData(HashSet buildNumbers) {
		String joined = "";
		if (buildNumbers != null) {
			for (Iterator it = buildNumbers.iterator(); it.hasNext();) {
				String buildNumber = (String) it.next();
				if (joined.length() > 0) {
					joined += SEP;
				}
				joined += buildNumber;
			}
		}
		
		if (joined.length() > 0) {
			queryResult.addQueryProperty(BUILDS_ATT, joined);
		}
	}
	
	/**
	 * Splits the builds attribute on commas into the configured set, without trimming.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String attrValue = XMLUtil.getAttribute(elem, BUILDS_ATT, null);
		if (attrValue != null) {
			String[] buildArray = attrValue.split(SEP);
			for (int i = 0; i < buildArray.length; i++) {
				builds.add(buildArray[i]);
			}
		}
	}

	protected void updateSupportData() {
		HashMap queryData = new HashMap();
		queryData.put(BUILDS_ATT, builds);
		supportQuery.setQueryData(queryData);
	}
	
	/**
	 * Sorts patches by ascending date with nulls last; the long difference is reduced to its sign
	 * rather than cast to int.
	 */
	public static final Comparator patchesDateComp = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			if (obj1 == obj2)
				return 0;
			if (obj1 == null)
				return 1;
			if (obj2 == null)
				return -1;

			PatchInfo patch1 = (PatchInfo) obj1;
			PatchInfo patch2 = (PatchInfo) obj2;

			long result = patch1.getDate() - patch2.getDate();

			return result < 0 ? -1 : result > 0 ? 1 : 0;
		}
	};

}
