/*
 * Singleton configuration of the aggregation data service. setConfiguration reads a cron attribute
 * from the DailyAggregation and HouryAggregation children, and getConfiguration writes both back
 * the same way. AggregationServer casts its data service to this class and schedules the hourly
 * and daily units with these two strings. Separately, createAggregationConfiguration parses
 * logicConf.xml under Configuration.ZALMERIO_ROOT_PATH and takes dbDataAccount from the Account
 * element of its AggregationConfiguration section.
 */
package zalmerio.logic.data.aggregation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.data.DataService;

public class AggregationConfiguration extends DataService {
	public static final String AGGREGATION_CONF_ELE = "AggregationConfiguration";
	public static final String DAILY_AGGREGATION_ELE = "DailyAggregation";
	/**
	 * setConfiguration and getConfiguration both use this exact tag name for the hourly element.
	 */
	public static final String HOURLY_AGGREGATION_ELE = "HouryAggregation";
	/**
	 * Created when the class loads. The constructor is private, so getInstance always returns this
	 * one object.
	 */
	private static final AggregationConfiguration current = new AggregationConfiguration();
	
	private String hourlyAggregationCron;
	private String dailyAggregationCron;
	
	/**
	 * Stays null until createAggregationConfiguration finds a usable Account element or
	 * setDbDataAccount is called.
	 */
	protected DBAccount dbDataAccount = null;


	private AggregationConfiguration() {
		className = "zalmerio.logic.data.aggregation.AggregationConfiguration";
	}


	public static synchronized AggregationConfiguration getInstance() {
		return current;
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		Element e = XMLUtil.getElementByTagName(elem,DAILY_AGGREGATION_ELE);
		// DOM getAttribute returns an empty string, not null, when the cron attribute is absent.
		dailyAggregationCron = e.getAttribute("cron");
		e = XMLUtil.getElementByTagName(elem,HOURLY_AGGREGATION_ELE);
		hourlyAggregationCron = e.getAttribute("cron");
	}

	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		Element e = null;
		e = doc.createElement(DAILY_AGGREGATION_ELE);
		e.setAttribute("cron", getDailyAggregationCron());
		elem.appendChild(e);
		e = doc.createElement(HOURLY_AGGREGATION_ELE);
		e.setAttribute("cron", getHourlyAggregationCron());
		elem.appendChild(e);
		return elem;
	}
	
	protected Element getLogicConfiguration() {
		// The file is parsed again on every call; nothing is cached.
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/logicConf.xml");
		return doc.getDocumentElement();
	}

	protected Element getLogicConfiguration(String tagName) {
		Element elem = getLogicConfiguration();
		elem = XMLUtil.getFirstElementByTagName(elem, tagName);
		return elem;
	}

	protected void createAggregationConfiguration() {
		Element elem = getLogicConfiguration(AGGREGATION_CONF_ELE);
		// The fresh account is used only when an Account element exists. Without an id attribute
		// it is configured from that element. With an id, the address-book lookup replaces it, and
		// a null lookup result leaves dbDataAccount unchanged.
		DBAccount account = new DBAccount();
		Element e = XMLUtil.getFirstElementByTagName(elem,"Account");
		if (e != null) {
			if(e.hasAttribute("id"))
				account = (DBAccount) AddressBook.getInstance()
						.getAccountById(e.getAttribute("id"));
			if (account != null) {
				account.setConfiguration(e);
				setDbDataAccount(account);
			}
		}
	}
	


	public DBAccount getDbDataAccount() {
		return dbDataAccount;
	}

	public void setDbDataAccount(DBAccount dbDataAccount) {
		this.dbDataAccount = dbDataAccount;
	}


	public String getDailyAggregationCron() {
		return dailyAggregationCron;
	}


	public void setDailyAggregationCron(String dailyAggregationCron) {
		this.dailyAggregationCron = dailyAggregationCron;
	}


	public String getHourlyAggregationCron() {
		return hourlyAggregationCron;
	}


	public void setHourlyAggregationCron(String hourlyAggregationCron) {
		this.hourlyAggregationCron = hourlyAggregationCron;
	}

}
