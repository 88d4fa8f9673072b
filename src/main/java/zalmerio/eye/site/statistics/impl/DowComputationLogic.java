/*
 * Produces one time-frame key per weekday hour, 168 in all, with days numbered 1 to 7 and hours 0
 * to 23.
 */
package zalmerio.eye.site.statistics.impl;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;

public class DowComputationLogic extends StatisticsComputationLogic
{	
	public String[] getAllTimeFrameKeys()
	{
		List list = new LinkedList();
		String sep = "*;*";
		for(int i=1; i<= 7; i++)
		{
			String wk = "DOW:" + i;
			for(int j=0; j<=23; j++)
			{
				// Day 3, hour 14 gives the key DOW:3*;*H:14, the day and hour parts joined by the
				// separator.
				String tfk = wk + sep + "H:" + j;
				list.add(tfk);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}
}
