/*
 * Lists computer names visible on the Windows network by running a batch script from the
 * configured root path and scanning its standard output.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.util.InputStreamConsumer;

public class WinEventHelper {

  public static List getComputerNamesOnNetwork() {
    try {
      String fileName = Configuration.ZALMERIO_ROOT_PATH + "netlist.txt";

      File f=new File(fileName);
      // Any earlier result file is deleted before the script runs.
      f.delete();

      Runtime run = Runtime.getRuntime();
      String cmd = Configuration.ZALMERIO_ROOT_PATH + "bin\\getNetList.bat";
      Process proc = run.exec(cmd, null, null);

      // Both streams are drained on their own threads so the process does not stall on a full pipe
      // while waitFor blocks.
      InputStreamConsumer errorConsumer = new InputStreamConsumer(proc.getErrorStream(), "ERROR");

      InputStreamConsumer outputConsumer = new InputStreamConsumer(proc.getInputStream(), "OUTPUT");

      errorConsumer.start();
      outputConsumer.start();

      proc.waitFor();

      List output = outputConsumer.getMessages();
      // Matches two literal backslashes followed by non-space characters, so a line "\\HOST1
      // comment" yields "HOST1"; lines without that prefix are skipped.
      Pattern pattern=Pattern.compile("\\\\\\\\([^\\s]+)");
      List list=new ArrayList();
      String line = null;
      Matcher matcher=null;
      for(int i=0;i<output.size();i++){

        line=(String)output.get(i);

        matcher=pattern.matcher(line);
        if(matcher.find()){
          list.add(matcher.group(1));
        }
      }

      return list;
    } catch (Exception ex) {
      return null;
    }
  }

  public static void main(String[] args) {
    List list=getComputerNamesOnNetwork();
    System.out.println(list);
  }


}
