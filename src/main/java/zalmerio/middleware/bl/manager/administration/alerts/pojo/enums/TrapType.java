/*
 * Value types a trap variable can declare; SNMPAlert resolves them by exact constant name.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo.enums;

public enum TrapType {
	TRAP_TIME, LOG_TIME, TIME, TEXT, INTEGER_32, UNSIGNED_INTEGER_32, IP_ADDRESS, STATUS, COUNTER_32, COUNTER_64, 
	GAUGE_32, SMI_ADDRESS, TCP_ADDRESS, TIME_TICKS, UDP_ADDRESS;
}
