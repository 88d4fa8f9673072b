/*
 * Builds this manager's pumping task as a GAEPumpingTask from its media, account, location lists
 * and root.
 */
package zalmerio.eye.data.log.external;

public class GAETimedPumperManager extends TimedPumperManager {


	@Override
	protected PumpingTask createPumpingTask0() {
			return new GAEPumpingTask(getMedia(), getAccount(),
					getSourceDirLocationList(), getTargetLocationList(),
					getSourceFilePatternList(), getNameExprList(),
					rootLocation, this);
	}

}
