/*
 * Lists two SNMP versions as enum constants, whose exact names are what valueOf accepts.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public enum  SNMPVersion {
    VERSION_1,
    VERSION_2
}
