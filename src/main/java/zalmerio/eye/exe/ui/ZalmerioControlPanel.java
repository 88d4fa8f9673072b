/*
 * Builds a small window whose read-only HTML pane shows the address ZalmeRio Center serves on, and
 * opens that service in a browser when the link is clicked. The constructor copies the executer's
 * HTTP and SSL ports, registers the panel as a port listener, then builds the frame. Later port
 * callbacks overwrite the copied port and re-render the same pane through createMessage. Each
 * render and each click reads the security configurator's start-SSL flag again to choose between
 * the SSL and HTTP port. Closing the window ends the process.
 */
package zalmerio.eye.exe.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import zalmerio.config.Configuration;
import zalmerio.eye.exe.PortListener;
import zalmerio.eye.exe.ZalmerioExecuter;
import zalmerio.eye.exe.browser.BrowserControl;
import zalmerio.eye.security.ZalmerioSecurityManager;

/**
 * Shows the address where ZalmeRio Center can be reached and keeps it current by listening for port
 * changes on the executer.
 */
public class ZalmerioControlPanel implements PortListener 
{
	ZalmerioExecuter exec = null;
	/**
	 * These start values are replaced by the executer's ports in the constructor before
	 * createMessage first reads them.
	 */
	int httpport = 30303;
	int sslport = 30344;
	JEditorPane text = null;
	
	public ZalmerioControlPanel(ZalmerioExecuter _exec) 
	{
		exec = _exec;
		httpport = _exec.getHttpPort();
		sslport = _exec.getSslPort();
		// Registration happens before the pane exists, which is why both port callbacks check text
		// for null.
		exec.addPortListener(this);
		
		JFrame frm = new JFrame();
		
		JPanel pan = new JPanel();
		pan.setBackground(Color.white);
		
		frm.getContentPane().setLayout(new BorderLayout());
		
		
		Color clr = Color.orange;
		pan.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(clr), "XPLG control panel"));
		pan.setForeground(clr);
			
		
		text = new JEditorPane();
		
		text.setEditable(false);   
		
		text.setContentType("text/html"); 
		
		text.setText(createMessage());
		
		// The inner listener is bound to this panel, so a click uses whichever ports the panel
		// holds at that moment.
		text.addHyperlinkListener(this.new LinkListener());
		
		pan.setLayout(new BorderLayout());
		
		
		pan.add(text);
		
		frm.getContentPane().add(pan);
		
		frm.setSize(550, 150);
		
		Properties prop = Configuration.getInstance().getUIData();

		String icon = prop.getProperty("zalmerio.app.icon.image");
		if(icon == null)
		{
		  icon = "zalmerioIcon.gif";
		}
		
		// The icon is looked up on this class's class path, either from the UI property or from the
		// default name.
		URL url =	ZalmerioControlPanel.class.getClassLoader().getResource(icon);
		
		
		
		frm.setIconImage(new ImageIcon(url).getImage());
		
		frm.setLocation(200, 200);
		
		frm.setTitle("XPLG Software Suite");
		
		frm.show();
		
		frm.addWindowListener(new WindowAdapter()
		 {

			public void windowClosing(WindowEvent e){

			  // Closing the frame terminates the JVM with status -1 rather than only disposing the
			  // window.
			  System.exit(-1);  

			}});
		
	}
	
	
	public String createMessage()
	{
		boolean online = true;
		
		String host = "localhost";
		try
		{
		 // If the address lookup throws, the empty catch leaves host as "localhost".
		 host = InetAddress.getLocalHost().getHostAddress();
		}
		catch(Exception ex)
		{} 
		
		
		int port = httpport;
		
		String prot = "http";
		
		ZalmerioSecurityManager sec = (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
		// With SSL started, the port and scheme switch together: sslport 30344 gives https on port
		// 30344. Otherwise httpport is used with http.
		if(sec.isStartSSL())
		{
			port = sslport;
			prot = "https";
		}
		
		String address = prot + "://" + host + ":" + port;
			
		StringBuffer strb = new StringBuffer();
		
		strb.append("<html><body><ul>");
		strb.append("<li>ZalmeRio Center is currently ");
		
		if(online) 
		{
			strb.append("<font color=\"#008000\">online on port ");
			strb.append(port);
			strb.append("</font>");
			strb.append("<li>Open your browser on address ");
			
			strb.append("<a href=\"" );
			strb.append(address);
			strb.append("\">");
			strb.append(address);
			strb.append("</a>");
			strb.append(" in order to start using ZalmeRio Center</li></ul></body></html>");						
		}
		else
		{
			strb.append("<font color=\"#FF0000\">offline</font></li></ul>");
			strb.append("</body></html>");			
		}
		
		return strb.toString();
	} 
	
    public class LinkListener implements HyperlinkListener 
    {
    	public void hyperlinkUpdate(HyperlinkEvent evt)
    	{
    		try
    		{
    		// Only ACTIVATED events (a click) open the browser; hover enter and exit events fall
    		// through.
    		if(evt.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
  	        {
    			openZalmeRioOnBrowser();
  	        }
    		}
    		catch(Exception ex)
    		{} 
    	}
    }

	
	public void httpPortChanged(int port) 
	{
		httpport = port;
		// When text is still null, the new port is stored anyway and picked up by the
		// constructor's first createMessage call.
		if(text!=null)
		{
			text.setText(createMessage());
			text.validate();
		}
	}

	
	public void sslPortChanged(int port) 
	{
		sslport = port;
		if(text!=null)
		{
			text.setText(createMessage());
			text.validate();
		}
	}
	
	
	private void openZalmeRioOnBrowser()
	{
		// Opens localhost rather than the host address shown in the pane, with the port chosen by
		// the same start-SSL flag createMessage uses.
		ZalmerioSecurityManager sec = (ZalmerioSecurityManager)Configuration.getInstance().getSecurityConfigurator();
		if(sec.isStartSSL())
		{
			BrowserControl.displayURL("https://localhost:" + sslport);
		}
		else
		{
			BrowserControl.displayURL("http://localhost:" + httpport);
		}
	}
	
	
}
