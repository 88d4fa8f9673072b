package zalmerio.eye.tools.loaders;

import org.apache.tools.ant.launch.Launcher;

/**
 *  Running Apache Ant using JAVA API
 *
 */ 
public class AntLoader {
  
  /**
   * Passes the arguments unchanged to the Ant launcher, so the usual Ant command-line options
   * apply.
   */
  public static void main(String[] args) {
    Launcher.main(args);   
  }

  
}
