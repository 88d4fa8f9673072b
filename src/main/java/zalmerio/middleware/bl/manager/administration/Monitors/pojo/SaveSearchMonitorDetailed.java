/*
 * A search monitor created with blank defaults under the "monitor" type name: an empty query, name
 * and delay, an email alert with an empty recipient list, and a daily schedule that replaces the
 * one built by the base constructor.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

import java.util.ArrayList;

import zalmerio.middleware.bl.manager.administration.alerts.pojo.EmailAlert;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;

public class SaveSearchMonitorDetailed extends SearchMonitorDetailed {

	private static final long serialVersionUID = 5800801404263382962L;

	public static final String CLASS_KEY = "monitor";

	private EmailAlert email;

	public SaveSearchMonitorDetailed() {
		super();
		// Matches CLASS_KEY and the Jackson subtype name on MonitorDetailed.
		this.setType("monitor");
		this.setSearchQuery("");
		this.setName("");
		this.setTimeDelay("");
		this.email = new EmailAlert();
		this.email.setFrom("systemAddress");
		this.email.setTo(new ArrayList<String>());
		this.email.setName("");
		SchedulerComponent schedulerComponent = new SchedulerComponent();
		// Each daily-at field gets a single "-1" entry, while months and days of the week get
		// empty arrays.
		schedulerComponent.setDailyAtSeconds(new String[] { "-1" });
		schedulerComponent.setDailyAtMinutes(new String[] { "-1" });
		schedulerComponent.setDailyAtHours(new String[] { "-1" });
		schedulerComponent.setInterval(SchedulerInterval.DAILY);
		schedulerComponent.setMonths(new Integer[0]);
		schedulerComponent.setDaysInAWeek(new Integer[0]);
		schedulerComponent.setMonths(new Integer[0]);
		this.setScheduler(schedulerComponent);
	}

	public EmailAlert getEmail() {
		return email;
	}

	public void setEmail(EmailAlert email) {
		this.email = email;
	}

}
