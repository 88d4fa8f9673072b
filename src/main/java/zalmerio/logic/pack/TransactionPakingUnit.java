/*
 * Packs one transaction paradigm: scanEntityForPackInfo builds an XML descriptor and a properties
 * meta entry under transactions/<id>/ and adds both to the inherited packsList. Both transaction
 * and builder must be set first, since the scan does nothing while either is null.
 */
package zalmerio.logic.pack;

import java.util.Properties;

import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

public class TransactionPakingUnit extends PackingUnit{
	public static final String TRNASACTION_DIR = "transactions/";
	public static final String ID_ATT = "id" ;
	public static final String NAME_ATT = "name" ;
	public static final String DESC_ATT = "description" ;
	public static final String TRANSACTIONS_ELE  = "TransactionParadigms";
	public static final String TRANSACTIONS_ROOT_ELE = "TransactionsRoot";
		
	protected UITransactionParadigmBuilder builder = null;
	protected TransactionParadigm transaction = null;
	protected org.w3c.dom.Element transElemDescriptor = null;
	protected org.w3c.dom.Document docTransDescriptor = null;

	public void scanEntityForPackInfo() {
		if (transaction == null || builder==null)
			return;
		
		//create descriptor file
		try {
			docTransDescriptor = XMLUtil.buildXml();
			
			// The document nests as TransactionsRoot, then TransactionParadigms, then the
			// descriptor element built from the builder.
			org.w3c.dom.Element e = docTransDescriptor
			.createElement(TRANSACTIONS_ROOT_ELE);
			org.w3c.dom.Element tempElem = docTransDescriptor
					.createElement(TRANSACTIONS_ELE);
			
			org.w3c.dom.Element transParadigmElem = UITransactionParadigmHelper.getXMLDescriptor(docTransDescriptor,builder);
			
			tempElem.appendChild(transParadigmElem);
			e.appendChild(tempElem);
			
			docTransDescriptor.appendChild(e);
			
			
			xmlInfo = new XMLInfo();
			xmlInfo.doc = docTransDescriptor;
			xmlInfo.header = "";
			// For a transaction id "t1" this gives "transactions/t1/t1.xml".
			xmlInfo.name = TRNASACTION_DIR + transaction.getId() +"/"+ transaction.getId() + ".xml";
		} 
		catch (Exception e) {
			// The error is only logged and the method goes on, so the meta entry is still built
			// and whatever xmlInfo holds at that point is added to packsList.
			log.error("can't create transaction xml file.",e);
		}
		

		
		metaInfo = new MetaInfo();
		// For id "t1" this gives "transactions/t1/conf/metaInfo".
		metaInfo.name = TRNASACTION_DIR + transaction.getId() + "/"+ "conf" + "/"
				+ "metaInfo";	
		metaInfo.header = "Meta for "+transaction.getId();
		metaInfo.prop = new Properties();
		// A null type is stored as an empty string, since Properties rejects null values.
		metaInfo.prop.setProperty("type", getType()==null?"":getType());
		metaInfo.prop.setProperty("conf", transaction.getId());
		
		// Each scan appends to packsList, so scanning twice adds both entries twice.
		packsList.add(xmlInfo);
		packsList.add(metaInfo);
	
	}

	
	public void unpackFromData(String directory) throws Exception 
	{
		// Delegates with no ids map.
		unpackFromData(directory, null);
	}

	
	
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMap) throws Exception 
	{
		
	}
	

	public TransactionParadigm getTransaction() {
		return transaction;
	}

	public void setTransaction(TransactionParadigm transaction) {
		this.transaction = transaction;
	}

	public UITransactionParadigmBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(UITransactionParadigmBuilder builder) {
		this.builder = builder;
	}
	
	
	
	public org.w3c.dom.Document getDocDescriptor() {
		return docTransDescriptor;
	}

	public void setDocDescriptor(org.w3c.dom.Document docDescriptor) {
		this.docTransDescriptor = docDescriptor;
	}

	public org.w3c.dom.Element getTransElemDescriptor() {
		return transElemDescriptor;
	}

	public void setTransElemDescriptor(org.w3c.dom.Element transElemDescriptor) {
		this.transElemDescriptor = transElemDescriptor;
	}

	
	
}
