/*
 * Parses a comma-separated sort clause into two index-aligned arrays: column descriptors in
 * operationColumns and ascending flags in directions. It then builds a view-only ordering function
 * from those arrays. updateData must run before createSearchDataComputationFunction or merge,
 * because both read the two arrays. merge joins two parsed clauses into a new operation and drops
 * the second clause's repeated column names. updateDataAutoSuggestions finds the comma-separated
 * term under the cursor, lets a column descriptor suggest names for it, and then calls
 * updateOrderAutoSuggestions to offer the asc/desc keywords.
 */
package zalmerio.eye.search.query.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.OperationNotSupportedException;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultOrderByFunction;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class OrderBySearchComputationOperation extends SearchComputationOperation {


    private static final long serialVersionUID = -6590030061085300729L;
    /**
     * One flag per sort column, aligned by index with operationColumns; true means ascending. It
     * stays null until updateData or setDirections runs.
     */
    protected  boolean[] directions = null;

    @Override
    public String getType() {
        return "sortBy";
    }

    @Override
    public void updateData() throws Exception {
        // A null or empty clause is rejected because there would be no column to sort by.
        if(operationData==null||operationData.length()==0){


            throw new Exception("sort by operator missing groups names");
        }

        String[]names = operationData.split(",");
        operationColumns = new SearchComputationColumnInfo[names.length];
        directions = new boolean[names.length];

        // position is the offset of the current term inside operationData, so marks land on the
        // right characters; each comma after the first term adds one.
        int position = 0;
        // Marks are recorded only when a query marker exists; otherwise positionsMarker stays null
        // and only parsing happens.
        PositionsQueryMarkeOperation positionsMarker = getQueryMarker()==null?null:new PositionsQueryMarkeOperation(0,getQueryMarker());
        for(int i=0;i<names.length;i++) {
            String str = names[i];
            if(i>0){
                position++;
            }
            if(positionsMarker!=null){
                // Skips leading blanks so the marker lands on the first real character of this
                // term; the rest of str's raw length is added at the end of the loop.
                position+= ZalmerioUtil.getFirstNonEmptyPosition(str);
                positionsMarker.setPosition(position);
            }



            // The suffix is matched on the trimmed, lower-cased term, so 'Name DESC' and 'name
            // desc' both parse; a bare 'asc' with no leading space stays a column name.
            names[i] = names[i].trim();
            String lower = names[i].toLowerCase();
            directions[i] = true; // default is asc
            int index = lower.length();
            if (lower.endsWith(" asc")) {
                directions[i] = true;
                // Cuts off the space and the keyword: 'name asc' has length 8, so index is 8 - 4 =
                // 4, leaving 'name', and the keyword mark spans 5 to 8.
                index = names[i].length() - ("asc".length() + 1);
                names[i] = names[i].substring(0, index);
                if(positionsMarker!=null){
                    positionsMarker.markWithInfo(index+1,lower.length(), "asc", AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
                }
            }else if (lower.endsWith(" desc")) {
                directions[i] = false;
                // Same cut for ' desc': 'id desc' has length 7, so index is 7 - 5 = 2, leaving
                // 'id', sorted descending.
                index = names[i].length() - ("desc".length() + 1);
                names[i] = names[i].substring(0, index);
                if(positionsMarker!=null){
                    positionsMarker.markWithInfo(index+1,lower.length(),"asc",AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
                }
            }


            operationColumns[i] = new SearchComputationColumnInfo();
            // Each descriptor is parsed from the stripped name with the shared marker, so its
            // marks use the same running term offset.
            operationColumns[i].parseColumnInfo(names[i],null,positionsMarker);

            // Adds the untrimmed token length, less any leading blanks already counted, so the
            // next term's offset stays exact; for "a, b desc" the second term starts at 2 + 1 = 3.
            position+= positionsMarker!=null ? str.length()-ZalmerioUtil.getFirstNonEmptyPosition(str) : str.length();
        }
    }


    @Override
    public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
        String query = suggestionsInfo.getCurrentQuery();
        int searchPosition = suggestionsInfo.getCurrentPosition();
        try {
            String[] operations = ZalmerioUtil.splitNotInEquals(query, ',', false, false);
            // A trailing or leading comma gets an explicit empty term, so a cursor next to it
            // still hits a term; an empty query becomes one empty term.
            if (query.endsWith(",")) {
                String[] tmp = new String[operations.length + 1];
                System.arraycopy(operations, 0, tmp, 0, operations.length);
                tmp[tmp.length - 1] = "";
                operations = tmp;
            } else if (query.startsWith(",")) {
                String[] tmp = new String[operations.length + 1];
                System.arraycopy(operations, 0, tmp, 1, operations.length);
                tmp[0] = "";
                operations = tmp;
            } else if (query.length() == 0) {
                operations = new String[]{""};
            }

            int position = 0;
            for (int i = 0; i < operations.length; i++) {
                if (i > 0) {
                    position++;
                }

                String str = operations[i];
                // The hit test includes both ends, so a cursor just past a term's last character
                // still belongs to it. For 'a,b', a cursor at 1 hits 'a'; a cursor at 2 hits 'b',
                // whose offset is 1 + 1 for the comma.
                if (searchPosition >= position && searchPosition <= position + str.length()) {//  hit
                    SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
                    // Narrows the suggestion info to the hit term before the column descriptor
                    // suggests on it.
                    suggestionsInfo.updateCurrentPosition(position);
                    suggestionsInfo.setCurrentQuery(str);

                    // The start position is saved before column suggestions may change it, and
                    // restored when the cursor is at the term's start, so the replacement covers
                    // the whole column group.
                    int startPos = suggestionsInfo.getStartPosition();
                    colInfo.updateAutoSuggestions(suggestionsInfo);

                    if(suggestionsInfo.getCurrentPosition()==0){ // use start of column group
                        suggestionsInfo.setStartPosition(startPos);
                    }


                    // no syntax for global
                    suggestionsInfo.updateSyntax(new String[]{},""); // clear default columns if any!!!

                    updateOrderAutoSuggestions(suggestionsInfo);
                    break;
                }

                position += str.length();
            }
        }catch (Exception e){
            log.error("Failed to update order by auto suggestions", e);
        }
    }

    /**
     * Suggests column names or asc/desc for one sort term, taking the current query as the term
     * and the current position as the cursor. It returns without suggestions when the cursor is
     * before the term's text, inside a word, or where no keyword may follow.
     */
    public void updateOrderAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
        String query = suggestionsInfo.getCurrentQuery();
        int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(query);
        // A blank term suggests columns with an empty filter.
        if(spacePos==query.length()){
            suggestionsInfo.updateColumns("");
            return;
        }
        int position = suggestionsInfo.getCurrentPosition();
        if (position<spacePos){
            return;
        }

        // Leading blanks are cut off and the cursor is moved with them, so later offsets count
        // from the first real character.
        if (spacePos > 0) {
            query = query.substring(spacePos);
            suggestionsInfo.updateCurrentPosition(spacePos);
            suggestionsInfo.setCurrentQuery(query);
            position = suggestionsInfo.getCurrentPosition();
        }

        // Suggestions are offered only at the end of a word; a cursor followed by a non-space
        // character stops here.
        if(position<query.length()&&query.charAt(position)!=' '){
            return;
        }


        // check for column with space
        String str = query.substring(0, position);

        // Text before the cursor that begins a column name, which may contain spaces, is still a
        // column being typed, so column suggestions take precedence over keywords.
        if(suggestionsInfo.conatinsBeginWithColumn(str)){
            suggestionsInfo.updateColumns(str);
            return;
        }

        String[] queries = ZalmerioUtil.splitByRegExp(Pattern.compile("\\s+"),query,true);
        // Fewer than two tokens leaves no place for a direction keyword after the column.
        if(queries.length<2){
            return;
        }
        String[] syntax = new String[]{"asc", "desc"};
        int pos = 0;
        // A blank last token means the term ends in whitespace, so the cursor may be where a new
        // keyword starts.
        boolean emptyLast = queries[queries.length-1].trim().length()==0;
        for(int i=0;i<queries.length;i++) {
            String q = queries[i];


            // pos is the running offset of token i; the hit test excludes the token's first offset
            // and includes its end.
            if(position>pos&&position<=(pos+q.length())){

                // hit
                if(emptyLast) {



                    if (i > 0) {

                        // last (empty) token
                        if (i == queries.length-1) {

                            // A keyword that already follows the column blocks a second one. For
                            // 'name desc ' with the cursor at the end, the previous token is
                            // 'desc', so nothing is suggested.
                            if (i>1) {  // make sure we dont have asc desc
                                String prev = queries[i - 1];
                                for (int j = 0; j < syntax.length; j++) {
                                    if (prev.equalsIgnoreCase(syntax[j])) {
                                        return;
                                    }
                                }
                            }

                            // Offers both keywords, unfiltered, from the cursor.
                            query = query.substring(position);
                            suggestionsInfo.updateCurrentPosition(position);
                            suggestionsInfo.setCurrentQuery(query);

                            position = suggestionsInfo.getCurrentPosition();

                            suggestionsInfo.updateSyntax(syntax,"");
                            return;
                        }


                        if(i== queries.length-2){ // second from the end

                            // When the cursor is at the end of the word before the trailing blank,
                            // that word becomes the keyword filter; for example, 'name de' filters
                            // by 'de'.
                            if(position==(pos+q.length())){

                                query = query.substring(pos);
                                suggestionsInfo.updateCurrentPosition(pos);
                                suggestionsInfo.setCurrentQuery(query);

                                position = suggestionsInfo.getCurrentPosition();
                                suggestionsInfo.updateSyntax(syntax,q);
                                return;
                            }

                        }
                        return;
                    }

                }else{
                   // Without trailing whitespace, only the last token can be a keyword being
                   // typed; a hit on an earlier token means the cursor is in the column part.
                   if(i!=queries.length-1){
                        return;
                   }

                   query = query.substring(pos);
                   suggestionsInfo.updateCurrentPosition(pos);
                   suggestionsInfo.setCurrentQuery(query);

                   position = suggestionsInfo.getCurrentPosition();
                   suggestionsInfo.updateSyntax(syntax,q);
                }

            }


            pos+=q.length();
        }

        String syntaxFilter = "";
        // When the last non-blank position equals the term length, the cursor must be at the very
        // end. A term ending in ' asc' or ' desc' then has that word, from its first character,
        // chosen as the text to replace and filter by.
        int spaceLastPos = ZalmerioUtil.getLastNonEmptyPosition(query);
        boolean addSyntax = false;
        if(spaceLastPos==query.length()){
            if(position!=spaceLastPos){
                return ;
            }
            for(int i=0;i<syntax.length;i++) {
                String string = syntax[i];
                if(query.endsWith(" "+string)){
                    addSyntax = true;
                    syntaxFilter = string;
                    suggestionsInfo.setStartPosition((query.length()-string.length()));
                    suggestionsInfo.setCurrentQuery(string);
                    break;
                }
            }

        }else{
            // look for asc / desc and empty at end
            int index = -1;
            for(int i=0;i<syntax.length;i++){
                String string = syntax[i];

                index = query.indexOf(" "+string);
                if(index>0){
                    // A keyword found inside the term counts only when the cursor is right after
                    // it; any other cursor position ends with no suggestion.
                    if(position!=(index+1+string.length())){
                        return;
                    }

                    addSyntax = true;
                    syntaxFilter = string;
                    suggestionsInfo.setStartPosition((query.length()-string.length()));
                    suggestionsInfo.setCurrentQuery(string);
                    break;
                }
            }

            // When a keyword was found and the cursor is past the last non-blank character, both
            // keywords are offered unfiltered from the search position.
            if(index>0&&position>spaceLastPos){ // at position of empty
                addSyntax = true;
                syntaxFilter = "";
                suggestionsInfo.setStartPosition(suggestionsInfo.getSearchPosition());
                suggestionsInfo.setCurrentQuery("");
            }



        }

        if(addSyntax) {
            suggestionsInfo.updateSyntax(syntax, syntaxFilter);
        }

    }

    @Override
    public SearchDataComputationFunction createSearchDataComputationFunction() {
        // Returns null when no columns were parsed, so an empty clause yields no ordering
        // function.
        SearchResultOrderByFunction result = null;

        SearchComputationColumnInfo [] columnsGroup = getOperationColumns();
        if(columnsGroup!=null&&columnsGroup.length>0) {
            result = new SearchResultOrderByFunction();
            result.setColumns(columnsGroup);
            result.setDirections(directions);
        }

        return result;
    }

    @Override
    public int getOperationPositionPriority() {
        return VIEW_POSITION_PROIRITY;
    }
    @Override
    public boolean isChangesViewOnly() {
        return true;
    }

    @Override
    public String getCacheKey() {
        // As merge builds it, the term is the constant plus the raw data with its keywords, so the
        // same columns in another direction get a different key.
        return getOperationTerm();
    }



    public boolean[] getDirections() {
        return directions;
    }

    public void setDirections(boolean[] directions) {
        this.directions = directions;
    }


    /**
     * Builds a new operation that sorts by this operation's columns first, then by the other's
     * columns whose names are not yet present. For this 'a desc' and other 'b, a', the other's 'a'
     * is dropped, giving data 'a desc, b', columns [a, b] and directions [false, true]. The
     * other's raw data is split on commas and token i is dropped together with column i, so both
     * must keep the order that updateData produced.
     */
    @Override
    public SearchComputationOperation merge(SearchComputationOperation other) throws OperationNotSupportedException {

        if(!(other instanceof OrderBySearchComputationOperation)){
            throw new OperationNotSupportedException("OrderBySearchComputationOperation cannot be merged with "+other.getClass().getName());
        }

        OrderBySearchComputationOperation result = new OrderBySearchComputationOperation();
        result.setUserConxtet(getUserConxtet());

        List<Integer> columnIndexesToIgnore = new ArrayList<>();
        HashSet<String>columnNames = new HashSet<>();

        SearchComputationColumnInfo[] operationColumns = getOperationColumns();
        for(int i=0;i<operationColumns.length;i++) {
            columnNames.add(operationColumns[i].getColumnName());
        }

        SearchComputationColumnInfo[]otherOperationColumns = other.getOperationColumns();
        for(int i=0;i<otherOperationColumns.length;i++) {
            if(columnNames.contains(otherOperationColumns[i].getColumnName())){
                columnIndexesToIgnore.add(new Integer(i));
            }
        }

        String constant = getConstant();
        result.setConstant(constant);


        String operationData = getOperationData();
        String otherOperationData  = other.getOperationData();


        // With no duplicates, the other's raw data is appended whole after ', ', and the separator
        // is skipped when this data is empty.
        if(columnIndexesToIgnore.size()==0){
            if(operationData.length()>0){
                operationData+= ", ";
            }
            operationData+=otherOperationData;
        }else{// remove columns!
            String[] otherOperationDataTokens = otherOperationData.split(",");
            for(int i=0;i<otherOperationDataTokens.length;i++) {
                if(!columnIndexesToIgnore.contains(new Integer(i))){
                    if(operationData.length()>0){
                        operationData+= ", ";
                    }
                    operationData+=otherOperationDataTokens[i];
                }
            }
        }


        result.setOperationData(operationData);
        result.setOperationTerm(constant+" "+operationData);

        // The result size is both column counts less the dropped duplicates. This operation's
        // columns and flags are copied first, so they keep their sort priority.
        int length = operationColumns.length+otherOperationColumns.length-columnIndexesToIgnore.size();

        SearchComputationColumnInfo [] newOperationColumns =  new SearchComputationColumnInfo[length];


        boolean[] directions =getDirections();
        boolean[] otherDirections = ((OrderBySearchComputationOperation) other).getDirections();

        boolean[]newDirections = new boolean[newOperationColumns.length];


        System.arraycopy(operationColumns,0,newOperationColumns,0,operationColumns.length);
        System.arraycopy(directions,0,newDirections ,0,directions.length);



        if(columnIndexesToIgnore.size()==0){ // just copy it

            System.arraycopy(otherOperationColumns,0,newOperationColumns,operationColumns.length,otherOperationColumns.length);
            System.arraycopy(otherDirections,0,newDirections ,operationColumns.length,otherDirections.length);
        }else{// remove columns!
            int index = operationColumns.length;
            for(int i=0;i<otherOperationColumns.length;i++) {
                if(!columnIndexesToIgnore.contains(new Integer(i))){
                    newOperationColumns[index] = otherOperationColumns[i];
                    newDirections[index++] = otherDirections[i];
                }
            }
        }


        result.setOperationColumns(newOperationColumns);
        result.setDirections(newDirections);

        return result;
    }

}
