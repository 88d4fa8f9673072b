package com.sshtools.ssh2;

/**
 * Lives in the same package as Ssh2Client so it can reach the transport field directly.
 */
public class Ssh2ClientHelper
  {

    public static void addTransportListenerToClient(Ssh2Client client, TransportProtocolListener listener)
    {
        // Does nothing when the client or its transport is null, so the listener is silently
        // dropped.
        if (client != null &&
            client.transport != null)
        {
            client.transport.addListener(listener);
        }
    }
  }
