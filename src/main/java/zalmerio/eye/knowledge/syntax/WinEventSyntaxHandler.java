/*
 * A syntax handler that recognizes rows laid out like Windows event log entries and looks them up
 * in the repository. It registers as an all-query handler, so the adapter calls it once per
 * request with no tokens. It needs exactly eight metadata columns named Type, Date, Source,
 * Category, Event, User, Computer and Description, in that order and ignoring case. For a match it
 * runs its inner handlers and then looks up a result keyed by the Source and Event values. A hit
 * becomes a KnowledgeResult with two text filters and, optionally, message text.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.knowledge.repository.RepositoryResult;

public class WinEventSyntaxHandler extends SyntaxHandler {
    public static final String WIN_EVENT_KEY = "WinEventKey";
    
    protected String getInstanceKey(){
        return WIN_EVENT_KEY;
    }
    
    public void updateInventory(SyntaxInventory inventory){
        inventory.addAllQueryField(this);
    }
    
    public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request){
        if ( isViewIgnore(request))
            return null;
        KnowledgeRequestMetaData meta = (request.getRequest() == null ? null : request.getRequest().getRequestMetData());
        // Without metadata, with a column count other than 8, or without parsed values, there is
        // nothing to match, so the handler returns null.
        if ( meta == null || meta.getColumnsCount() != 8 || request.getData().getParsedData() == null)
            return null;
       KnowledgeMetaDataColumn columns[] = meta.getMetaDataColumns();
       boolean found = true;
       for(int i =0 ; i < columns.length ;i++){
           String name = columns[i].getName();
           if ( i == 0 && ! name.equalsIgnoreCase("Type")){
                found = false;
                break;
           }else if ( i == 1 && ! name.equalsIgnoreCase("Date")){
               found = false;
               break;
           }else if ( i == 2 && ! name.equalsIgnoreCase("Source")){
               found = false;
               break;
           }else if ( i == 3 && ! name.equalsIgnoreCase("Category")){
               found = false;
               break;
           }else if ( i == 4 && ! name.equalsIgnoreCase("Event")){
               found = false;
               break;
           }else if ( i == 5 && ! name.equalsIgnoreCase("User")){
               found = false;
               break;
           }else if ( i == 6 && ! name.equalsIgnoreCase("Computer")){
               found = false;
               break;
           }else if ( i == 7 && ! name.equalsIgnoreCase("Description")){
               found = false;
               break;
           }
       }
       if ( ! found)
           return null;
       Object[] data = request.getData().getParsedData();
       List list = null;
       list= processInnerHandlers(list ,sharedData ,inventory ,request);
       // Source is column 2 and Event is column 4. Source "Disk" and Event "7" give group
       // "WinEvent_Disk" and key "7", and a null value becomes "".
       String groupWord = "WinEvent_"+(data[2] == null ? "" : data[2].toString());
       String keyWord = data[4] == null ? "" : data[4].toString();
       RepositoryResult repResult = getRepositoryResult(groupWord , keyWord.toLowerCase());
       if ( repResult != null){
           KnowledgeResult result = repResult.createKnowledgeResult();
           if ( result != null){
        	   String fullText = null;
        	   // Message text is added only when this handler has message patterns and the request
        	   // asks for messages. The Event value goes in its original case.
        	   if ( messagePatterns != null && request.isAddMessages()){
                   fullText = KnowledgeHelper.getFullText(request.getData(), false);
                   updateResultWithMessage(result, fullText, keyWord);
               }
               // The two filters carry the Source text and the Event text.
               ArrayList filters = new ArrayList();
               TextResultFilter fil = new TextResultFilter();
               fil.setFilter(data[2] == null ? "" : data[2].toString());
               filters.add(fil);
               fil = new TextResultFilter();
               fil.setFilter(keyWord);
               filters.add(fil);
               result.setFilters(filters);
               if ( list == null)
                   list = new ArrayList();
               // A result without its own type takes the request's type.
               if ( result.getType() == null || result.getType().length() == 0)
           		  result.setType(request.getType());
               list.add(result);
           }
       }
       // Null when inner handlers returned null and the repository had no hit. Otherwise it holds
       // the inner results plus any repository result.
       return list;
    }
}
