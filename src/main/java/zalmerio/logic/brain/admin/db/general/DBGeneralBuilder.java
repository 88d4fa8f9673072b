/*
 * Reads status dimension rows from the database into a map keyed by the string form of each row's
 * id, and hands that map to the shared configuration repository; the load and save configuration
 * hooks have empty bodies.
 */
package zalmerio.logic.brain.admin.db.general;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;

public class DBGeneralBuilder extends DBConfigurationBuilder
{
  protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";

  public void loadConfiguration(DBMedia db)
  {
    
  }

  public void saveConfiguration(DBMedia db)
  {
    
  }

  protected void loadStatusDimension(DBMedia db)
  {
    BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
    HashMap map = new HashMap();
    try
    {
      PreparedStatement stmt = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE,
          "loadStatusDimension"));

      ResultSet rs = stmt.executeQuery();
      boolean more = true;
      while (more = rs.next())
      {
        int id = rs.getInt(1);
        String name = rs.getString(2);
        // Column 1 is stored as a string key, so a row (3, "Active") becomes key "3" with value
        // "Active".
        map.put(String.valueOf(id), name);
      }
      rs.close();
      stmt.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Runs even when the query throws, so the repository then receives whatever rows were read
    // before the failure, possibly an empty map.
    rep.setStatusDimensions(map);
  }

}
