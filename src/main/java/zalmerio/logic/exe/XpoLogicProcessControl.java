/*
 * Shows a borderless, centred splash window with an image and a progress bar, runs each
 * command-line argument as a command 1.5 seconds apart, then ends the JVM. The Progress panel
 * creates verLbl and starts a BarRunner thread that fills the bar in steps of 5 every half second.
 * init relies on Progress having set verLbl before the launch loop writes to it. Clicking the
 * window hides it without stopping the launches.
 */
package zalmerio.logic.exe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import zalmerio.app.common.ZalmerioUIManager;

public class XpoLogicProcessControl extends JWindow {
    /**
     * A null array becomes empty, so the loop is skipped and only the final wait and exit remain.
     */
    String [] processToRun = null ;
	private static final long serialVersionUID = -1276490911865523130L;
    public XpoLogicProcessControl(String [] _processToRun) {
        
       if(_processToRun != null)
            processToRun = _processToRun;
       else
           processToRun = new String[0];

        init();
    }

    protected void init()
    {
        setBackground(Color.WHITE);
		ImageIcon icon = new ImageIcon(
		"defaultroot/logeye/images/dnaGate.gif");
		JLabel l = new JLabel(icon);

	    
	    Progress pl= new Progress();

	    
	    JPanel pnl = new JPanel(new BorderLayout());
        
	    pnl.add(l,BorderLayout.CENTER);
	    pnl.add(pl,BorderLayout.SOUTH);
	    pnl.setBorder(BorderFactory.createLineBorder(Color.BLACK,2));

	    getContentPane().add(pnl,BorderLayout.CENTER);
	    
	    pack();
		//Center window 
	    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    Dimension labelSize = pnl.getPreferredSize();
	    // Centres on the panel's preferred size, e.g. a 1920x1080 screen and a 400x300 panel put
	    // the top-left corner at (760,390).
	    setLocation(screenSize.width / 2 - (labelSize.width / 2),
	    screenSize.height / 2 - (labelSize.height / 2));
	    setVisible(true);
	    screenSize = null;
	    labelSize = null;

	    //end of centering 



		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
		 		setVisible(false);
		           }
		   });



		 try
        {
            // Each command is passed to Runtime.exec as one string; a failure is printed with the
            // command and the loop moves on to the next.
            for (int i = 0; i < processToRun.length; i++)
            {
                try
                {
                    Runtime runt = Runtime.getRuntime();
                    Thread.sleep(1500);
                    verLbl.setText("Executing - " + processToRun[i]);
                    runt.exec(processToRun[i]);
                }
                catch(Exception e)
                {
                    System.out.println(e.getMessage() + processToRun[i]);
                }

            }
            Thread.sleep(2000);

        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        // Exits with -1 about two seconds after the last launch, whether the launches succeeded or
        // not.
        System.exit(-1);


	}
/**
 * Assigned by the Progress constructor during init, then rewritten with each command being
 * executed.
 */
JLabel verLbl = null ;
  public static void main(String [] args)
 {
    new XpoLogicProcessControl( args);
 }


    public class Progress extends JPanel{

	private static final long serialVersionUID = 2289318604571324273L;

	public Progress(){
            super(new BorderLayout());
            setBackground(Color.WHITE);
            JProgressBar bar = new JProgressBar();
            bar.setMaximum(100);
            verLbl = ZalmerioUIManager.getInstance().createHeaderLabel("Starting XpoLogic Services ...");
            verLbl.setHorizontalAlignment(JLabel.CENTER);
            bar.setForeground(verLbl.getForeground());
            add(bar,BorderLayout.CENTER);
            add(verLbl,BorderLayout.SOUTH);
            new BarRunner(bar).start();
        }
    }

    public class BarRunner extends Thread{

        JProgressBar bar ;
        public BarRunner(JProgressBar _bar){
            bar = _bar ;
        }

        public void run(){
            bar.setString("Started");

            // Twenty steps of 5 reach 100 after about ten seconds; the bar runs independently of
            // the launch loop.
            for(int i=0; i < 100; )
            {
            i += 5;
            bar.setValue( i );
            try {
            sleep( 500 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            }

        }

    }
}
