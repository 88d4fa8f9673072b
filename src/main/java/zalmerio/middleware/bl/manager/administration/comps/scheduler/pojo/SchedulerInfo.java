/*
 * An empty-constructed holder of one private class key, with no accessors.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

public class SchedulerInfo {

    private String classKey;

    public SchedulerInfo() {
    }
}
