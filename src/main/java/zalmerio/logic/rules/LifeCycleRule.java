package zalmerio.logic.rules;

/**
 * <p>Title: LifeCycleRule</p>
 *
 * <p>Description:
 * an abstract class that holds life cycle info, i.e. the period a nodes has to live when it is activated before
 * it expires.
 * </p>
 *
 */
public abstract class LifeCycleRule extends TimeRule {
		/**
		 * Defaults to Long.MAX_VALUE, meaning a node never expires unless a life cycle is set.
		 */
		protected long lifeCycle=Long.MAX_VALUE;

		/**
		 * @return Returns the lifeCycle.
		 */
		public long getLifeCycle() {
			return lifeCycle;
		}
		/**
		 * @param lifeCycle The lifeCycle to set.
		 */
		public void setLifeCycle(long lifeCycle) {
			this.lifeCycle = lifeCycle;
		}
}
