/*
 * Makes MQ handlers whose messages come from an XML-element data source instead of a queue. The
 * DataSource child of the data source file gives a classKey, which selects a class created through
 * the DATA_SOURCE resources. That source is then wrapped in FileMQDataSource. Saving writes back
 * the wrapped source's own configuration in place of the MQ data source element.
 */
package zalmerio.logic.atomic.admin.handlers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.data.mapping.mq.MQDataSource;

public class MQFileBuilderHandlerCreator extends MQBuilderHandlerCreator {

	@Override
	protected MQDataSource createDataSource(Element elem) {
		XMLElementDataSource lds = null;
		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			lds = (XMLElementDataSource) Configuration.getInstance().getClassResourceManager()
					.createObjectByKey("DATA_SOURCE", dataElem.getAttribute("classKey"));
			if (lds != null) {
				lds.setConfiguration(dataElem);
				return new FileMQDataSource(lds);
			}

		}
			
		// The result is null when the DataSource element is missing or no object is created for
		// its classKey.
		return null;
	}

	@Override
	protected Element getMQDataSourceElement(Document doc, MQDataSource ds) {
		FileMQDataSource fileDS = (FileMQDataSource) ds;
		return fileDS.ds.getConfiguration(doc);
	}

	class FileMQDataSource extends zalmerio.logic.data.mapping.mq.MQDataSource {
		XMLElementDataSource ds;

		public FileMQDataSource(XMLElementDataSource ds) {
			this.ds = ds;
		}

		@Override
		public void getNextMessageUserData() {
			try {
				// Each fetch waits two seconds before reading. A result without a value leaves msg
				// holding the previous message, and clearLastFromMQ runs in every case.
				Thread.sleep(2000);
				LogDataSourceResult result = ds.nextLogResult();
				if (result != null && result.getValue() != null) {
					msg = (Element) result.getValue();
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			clearLastFromMQ();
		}

		@Override
		public Element getMessageAsElement() {
			return (Element) msg;
		}

	}

}
