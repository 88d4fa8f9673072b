/*
 * String constants holding property keys for the log server's UDP and TCP listener ports and log4j
 * properties path.
 */
package zalmerio.config;

public class PropertiesList {
  public static final String UDP_PORT = "logserver.listener.udp.port";
  public static final String TCP_PORT = "logserver.listener.tcp.port";
  public static final String LOG4J_PROP_PATH = "logserver.log4j.properties.path";
}
