package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum RemoteAccountType.
 *
 */
public enum RemoteAccountType {

  /** The agent. */
  Agent,
  /** The proxy. */
  Proxy
}
