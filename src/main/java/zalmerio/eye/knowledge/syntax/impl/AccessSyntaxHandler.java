/*
 * Recognises parsed rows that look like web access records and turns the value of their status
 * column into a knowledge result. processSyntax first checks the request's column metadata for
 * three columns: one named exactly method, one whose name contains url or uri, and one whose name
 * contains status. Without all three it returns null. The first time a match is seen in a shared
 * data set, it marks the cache with isAccess and registers itself in the shared OnlyHandlers
 * field. It then looks up the row's status value in the repository and adds a message and a status
 * query filter to the result.
 */
package zalmerio.eye.knowledge.syntax.impl;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.knowledge.syntax.SyntaxHandler;
import zalmerio.eye.knowledge.syntax.SyntaxInventory;
import zalmerio.eye.knowledge.syntax.SyntaxInventoryField;
import zalmerio.eye.knowledge.syntax.SyntaxRequest;

public class AccessSyntaxHandler extends SyntaxHandler
{
    public static final String WEB_ACCESS_KEY="WebAccessKey";

    @Override
    protected String getInstanceKey()
    {
        return WEB_ACCESS_KEY;
    }

    @Override
    public void updateInventory(SyntaxInventory inventory)
    {
        inventory.addAllQueryField(this);
    }

    @Override
    public List processSyntax(KnowledgeSharedData sharedData,SyntaxInventory inventory,SyntaxRequest request)
    {
        if(isViewIgnore(request))
            return null;
        KnowledgeRequestMetaData meta=request.getRequest()==null?null:request.getRequest().getRequestMetData();
        if(meta==null || request.getData().getParsedData()==null)
        {
            return null;
        }
        KnowledgeMetaDataColumn[] columns=meta.getMetaDataColumns();
        boolean methodFound=false;
        boolean urlFound=false;
        int statusIndex=-1;
        boolean found=true;
        String statusColName="";
        for(int i=0;i<columns.length;i++)
        {
            // Names are compared lower-cased and the branches are exclusive, so a column such as
            // url_status counts as the URL column and can never become the status column.
            String name=columns[i].getName().toLowerCase();
            if(name.equalsIgnoreCase("method"))
            {
                methodFound=true;
            }
            else if(name.indexOf("url")>=0 || name.indexOf("uri")>=0)
            { 
                urlFound=true;
            }
            else if(name.indexOf("status")>=0 && (statusIndex<0 || name.equals("status")))
            {
                statusIndex=i;
                statusColName=name;
            }
        }
        if(!methodFound || !urlFound ||statusIndex==-1)
            return null;
        if(methodFound && urlFound && statusIndex>=0)
        {
            // The isAccess marker makes the OnlyHandlers registration happen once per shared
            // cache, so later rows do not call addSyntaxHandler again.
            if(!sharedData.getCacheData().containsKey("isAccess")) 
            { 
                sharedData.getCacheData().put("isAccess","true"); 
                SyntaxInventoryField allTextfield=(SyntaxInventoryField)sharedData.getCacheData().get("OnlyHandlers"); 
                if(allTextfield==null) 
                { 
                    allTextfield=new SyntaxInventoryField(); 
                    sharedData.getCacheData().put("OnlyHandlers",allTextfield); 
                } 
                allTextfield.addSyntaxHandler(this); 
            }
        }
        Object[] data=request.getData().getParsedData();
        ArrayList list=null;
        // A row shorter than the metadata, or a null status cell, makes the method return null
        // rather than an empty list.
        Object value=statusIndex>=data.length?null:data[statusIndex];
        if(value==null)
            return list;
        String keyWord=value.toString();
        // The status text itself is the repository key, e.g. 404.
        RepositoryResult repResult=getRepositoryResult(keyWord);
        if(repResult!=null)
        {
            KnowledgeResult result=repResult.createKnowledgeResult();
            if(result!=null)
            {
                String fullText=null;
                if(messagePatterns!=null && request.isAddMessages())
                {
                    fullText=KnowledgeHelper.getFullText(request.getData(),false);
                    updateResultWithMessage(result,fullText,keyWord);
                }
                if(statusColName.length()>0)
                {
                    // The filter uses the lower-cased column name, e.g. status=404 or
                    // http_status=500.
                    updateResultWithQueryFilter(result,statusColName+"="+keyWord);
                }
                if(list==null) 
                    list=new ArrayList(); 
                // A type supplied by the repository is kept; the request's type is used only when
                // it is missing or empty.
                if(result.getType()==null || result.getType().length()==0) 
                    result.setType(request.getType());
                list.add(result);
            }
        }
        return list;
    }
}
