package zalmerio.common.messaging.util;

import java.io.ObjectInputFilter;

/**
 * The classes that an object stream from outside may hold: a peer's messages and answers, a mailed
 * message and the cluster's data are made of the program's own classes, the Java values and
 * collections under them, the few library classes they carry, and exceptions of any kind, as a
 * message carries its error's cause. Any other class in such a stream is rejected.
 */
public class ObjectStreamFilter {

	protected static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
			"zalmerio.**;com.zalmerio.**;java.lang.*;java.util.**;java.math.*;java.text.*;java.time.*;sun.util.calendar.ZoneInfo;"
			+ "java.sql.Date;java.sql.Time;java.sql.Timestamp;java.io.File;java.net.URL;java.net.URI;"
			+ "org.json.simple.*;com.fasterxml.jackson.databind.node.*;!*");

	public static final ObjectInputFilter FILTER = info -> {
		Class<?> c = info.serialClass();
		while (c != null && c.isArray()) {
			c = c.getComponentType();
		}
		return c != null && Throwable.class.isAssignableFrom(c) ? ObjectInputFilter.Status.ALLOWED : CLASSES.checkInput(info);
	};
}
