/*
 * Loads rules incrementally from the general configuration tables, where each row's XML data names
 * the builder class that turns it into an AbstractRule, and updates the shared repository by
 * adding live rules and removing those marked deleted. createRules shares the counter inherited
 * from the base builder and restores it if the load fails. saveNewRule serializes a rule to XML,
 * inserts it with a counter one above the current stored maximum, and then reads back the
 * generated id.
 */
package zalmerio.logic.brain.admin.db.rules;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLLifeCycleRuleBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRuleBuilder;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.util.LogicDBUtil;

public class DBRulesBuilder extends DBConfigurationBuilder
{
  protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
  /**
   * Used by the static saveNewRule.
   */
  private static Logger staticLog = Logger.getLogger(DBRulesBuilder.class);

  public void loadConfiguration(DBMedia db) {
    AbstractRule[] rules = createRules(db);
    if (rules == null) {
      return;
    }
    // Rules are applied in query order, so a later row for the same id acts after an earlier one.
    BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
    // system state 1 marks a deleted rule
    for (int i = 0; i < rules.length; i++)
      if (rules[i].getSystemState() != 1)
        repository.addRule(rules[i]);
      else
        repository.removeRule(rules[i].getId());
  }

  public void saveConfiguration(DBMedia db)
  {
  }

  public AbstractRule[] createRules(DBMedia db) {
    boolean more = true;
    ArrayList rulesList = new ArrayList();
    XMLRuleBuilder builder = null;
    // Restored on failure, so a failed load leaves the counter where it started, while rules
    // parsed before the failure are still returned.
    int oldCounter = counter;
    String message = "";
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE,
          "getRules"));

      ps.setLong(1, counter);
      rs = ps.executeQuery();
      while (more = rs.next())
      {
        int id = rs.getInt(1);
        // The counter advances for every row, including rows that yield no rule.
        int newCounter = rs.getInt(7);
        if (newCounter > counter)
        {
          counter = newCounter;
        }
        String name = rs.getString(2);
        String desc = rs.getString(3);
        String type = rs.getString(4);
        String xmlStr = rs.getString(5);

        Element dataElem = XMLUtil.parseString(xmlStr);
        // Rows with unparsable XML or no ruleBuilderKey attribute produce no rule.
        String className = dataElem == null ? null : dataElem.getAttribute("ruleBuilderKey");
        if (className != null && className.length() > 0) {
          // Holds the last builder class tried, so the error log can name it.
          message = className;
          Object created = ClassResourceManager.createObject(className);
          // A created object that is not an XMLRuleBuilder leaves builder null, and the row is
          // dropped.
          builder = created instanceof XMLRuleBuilder ? (XMLRuleBuilder)created : null;
          // A builder that cannot be created, or that returns null, drops only this row.
          AbstractRule rule = builder == null ? null : builder.createRule(dataElem);
          if (rule != null) {
            rule.setId(String.valueOf(id));
            rule.setName(name);
            rule.setDescription(desc);
            rule.setRuleType(type);
            rule.setSystemState(rs.getInt(6));
            rulesList.add(rule);
          }
        }
      }
      rs.close();
    }
    catch (Exception e)
    {
      log.error("Failed to create rules with counter " + oldCounter, e);
      log.error("builder class name = " + message);
      counter = oldCounter;
    }
    finally
    {
      // Under JDBC, closing an already closed result set has no effect, so the earlier close is
      // harmless.
      try { if (rs != null) rs.close(); } catch (Exception e) { }
      try { if (ps != null) ps.close(); } catch (Exception e) { }
    }

    // Never null; an empty array when there are no rows or the first row fails.
    return (AbstractRule[])rulesList.toArray(new AbstractRule[rulesList.size()]);
  }

  public static void saveNewRule(DBMedia db, AbstractRule rule)
  {
    try
    {
      String data = "";
      Element elem = null;
      // Rules in "timeGroup" must be LifeCycleRule instances, or the cast throws and is logged; a
      // null group also ends in the catch.
      if (rule.getRuleGroup().equals("timeGroup"))
        elem = new XMLLifeCycleRuleBuilder().getElementForRule(null, (LifeCycleRule)rule);
      else
        elem = new XMLRuleBuilder().getElementForRule(null, rule);
      if (elem != null) {
        data = XMLUtil.getXml(elem, true);
      }
      // Independent of the inherited counter: with a stored maximum of 41, the new row gets 42.
      int counter = LogicDBUtil.getMaxCounter(db, "generalConfiguration", "getMaxRuleCounter");

      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, "generalConfiguration",
          "saveNewRule"));

      // A null name is stored as an empty string.
      stat.setString(1, rule.getName() != null ? rule.getName() : "");
      stat.setString(2, rule.getDescription());
      stat.setString(3, rule.getRuleType());
      stat.setString(4, data);
      stat.setInt(5, ++counter);
      stat.setLong(6, System.currentTimeMillis());

      int result = stat.executeUpdate();
      stat.close();
      // The id is set only when the insert affected a row.
      if (result > 0)
        rule.setId(LogicDBUtil.getLastId(db, "generalConfiguration",
            "getLastRuleId"));
    }
    catch (Exception e)
    {
      staticLog.error("Failed to save new rule - " + rule, e);
    }
  }

  /**
   * Delegates to the base class check using the isRuleConfigurationChanged query.
   */
  public boolean isConfigurationChanged(DBMedia db)
  {
    return isConfigurationChanged(db, "generalConfiguration", "isRuleConfigurationChanged");
  }
}
