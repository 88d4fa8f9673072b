/*
 * Collects disk response-time entries and builds a short summary of them. getSummary gathers
 * visible SystemHealthRepositoryDiskRTData entries from the direct children and from one level of
 * nested multi-data, keeping the first entry seen for each path. It then drops every entry whose
 * path starts with another, shorter path in the set. Finally it writes one "path: time" line per
 * remaining entry that has a non-negative average response time, separated by an HTML line break.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;

public class SystemHealthRepositoryDiskNetworkData extends SystemHealthRepositoryMultiData {

	private static final long serialVersionUID = -2567133609719878210L;

	public SystemHealthRepositoryDiskNetworkData() {
		super();
	}


	public SystemHealthRepositoryDiskNetworkData(String key, Object data ) {
		super(key, data);
	}

	public SystemHealthRepositoryDiskNetworkData(String key ) {
		super(key);
	}
	
	@Override
	public String getSummary() {
		
		StringBuilder buffer = new StringBuilder();
		
		List<SystemHealthRepositoryData> dataList = getAllDataAsList();
		List<SystemHealthRepositoryDiskRTData> storeData = new ArrayList<SystemHealthRepositoryDiskRTData>();
		
		// Paths already taken; the first visible entry for a path wins and later duplicates are
		// ignored.
		HashSet<String> pathSet = new HashSet<String>();
		
		for (int i = 0; i < dataList.size() ; i++ ) {
			SystemHealthRepositoryData systemHealthRepositoryData = dataList.get(i);
			if( !systemHealthRepositoryData.isVisibleInUi() ) {
				continue;
			}
			if( systemHealthRepositoryData instanceof SystemHealthRepositoryDiskRTData ) {
				SystemHealthRepositoryDiskRTData d = (SystemHealthRepositoryDiskRTData)systemHealthRepositoryData;
				if( !pathSet.contains(d.getPath()) ) {
					storeData.add(d);
					pathSet.add(d.getPath());
				}
			} else if( systemHealthRepositoryData instanceof SystemHealthRepositoryMultiData ) {
				List<SystemHealthRepositoryData> innerDataList = ((SystemHealthRepositoryMultiData)systemHealthRepositoryData).getAllDataAsList();
				for( int j = 0; j < innerDataList.size(); ++j ) {
					SystemHealthRepositoryData systemHealthRepositoryData0 = innerDataList.get(j);
					if( !systemHealthRepositoryData0.isVisibleInUi() ) {
						continue;
					}
					if( systemHealthRepositoryData0 instanceof SystemHealthRepositoryDiskRTData ) {
						SystemHealthRepositoryDiskRTData d = (SystemHealthRepositoryDiskRTData)systemHealthRepositoryData0;
						if( !pathSet.contains(d.getPath()) ) {
							storeData.add(d);
							pathSet.add(d.getPath());
						}
					}
				}
			}
		}
		
		List<SystemHealthRepositoryDiskRTData> newStoreData = new ArrayList<SystemHealthRepositoryDiskRTData>();
		
		// Plain string prefix test: with "/data" and "/data/logs" only "/data" remains, and
		// "/database" would also be dropped by "/data". Each entry is checked against all others,
		// so the cost grows with the square of the count.
		for( int i = 0; i < storeData.size(); ++i ) {
			SystemHealthRepositoryDiskRTData d = storeData.get(i);
			String path = d.getPath();
			boolean found = false;
			for( int j = 0; j < storeData.size(); ++j ) {
				SystemHealthRepositoryDiskRTData d1 = storeData.get(j);
				if( d != d1 ) {
					String path1 = d1.getPath();
					if( path1.length() < path.length() && path.startsWith(path1) ) {
						found = true;
						break;
					}
				}
			}
			if( !found ) {
				newStoreData.add(d);
			}
		}
		storeData = newStoreData;
		
		for( int i = 0; i < storeData.size(); ++i ) {
			SystemHealthRepositoryDiskRTData  d = storeData.get(i);
		
			// Whole milliseconds from integer division of the stored average.
			long responseTime = d.getAverageResponseTimeInMS();
			if( responseTime >= 0 ) {
				// A separator is written before the entry at every list position after the first.
				if (i > 0 ) {
					buffer.append("<br>\n");
				}
				buffer.append(d.getPath());
				buffer.append(": ");
				buffer.append(formatTime(responseTime));
			}
		}
		return buffer.toString();
	}


}
