/*
 * Runs the given ZalmerioNetFlowServer's run method on a separate thread, so the caller of start
 * is not blocked by it.
 */
package zalmerio.netflow.server;

public class NetFlowServerThread extends Thread{

	ZalmerioNetFlowServer server;
	
	
	public NetFlowServerThread(ZalmerioNetFlowServer server) {
		super();
		this.server = server;
	}
	
    @Override
    public void run() {
    	server.run();
    }
    


}
