/*
 * Parses a transaction operator written as "(node -> node -> ...) option and option" into a
 * TransactionInfo, then turns it into the transaction computation function and its output column
 * names. updateData must run first. It splits the bracketed text into nodes through createNodeData
 * and flags the first and last node. Each trailing option is then offered to the three update
 * methods in turn until one matches. When a query marker is attached, syntax errors are marked at
 * their text positions and parsing goes on; without a marker they are thrown.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionFunction;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;
import zalmerio.eye.search.data.impl.transactions.TransactionNodeInfo;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.util.ZalmerioUtil;

public class TransactionFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	private static final long serialVersionUID = -3444601827849154711L;

	/**
	 * Lower-case suffixes that validateQueryOperarion appends after "transaction " and after each
	 * node name to build output columns, such as "login endtime".
	 */
	protected static final String[] nodeExtNames = new String[] { "EndTime".toLowerCase(), "StartTime".toLowerCase(),
			"EventsCount".toLowerCase(), "Time".toLowerCase(), "TimeDiff".toLowerCase(), "State".toLowerCase(),
			"FullState".toLowerCase() };

	/**
	 * Options are lower-cased and trimmed before matches() runs, so the whole option must fit the
	 * pattern. A configured pattern must keep the group numbers updateTimeLimit reads: 1 for the
	 * number and 3 to 6 for the day, hour, minute and second units.
	 */
	protected Pattern TIME_LIMIT_PATTERN = Pattern.compile(Configuration.getInstance().getPropertiesManager().getProperty(
			"complexQuery.computation.search.transaction.syntax.timelimit.pattern",
			"limit time to\\s+(\\d+)\\s*((day\\w*)|(hour\\w*)|(min\\w*)|(sec\\w*)|($|ms|milli\\w*))"));

	/**
	 * Group 1 must hold the event count that updateNodeEventsLimit reads.
	 */
	protected Pattern NODE_EVENTS_LIMIT_PATTERN = Pattern.compile(Configuration.getInstance().getPropertiesManager().getProperty(
			"complexQuery.computation.search.transaction.syntax.nodeEventslimit.pattern", "limit node to\\s+(\\d+)\\s+events"));

	/**
	 * Group 1 captures the optional "not ", which updateUniqueKey turns into the unique-key flag.
	 */
	protected Pattern UNIQUE_KEY_PATTERN = Pattern.compile(
			Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.transaction.syntax.uniquekey.pattern", "(not )?use unique key"));

	protected TransactionInfo transactionInfo = null;

	@Override
	public void updateData() throws Exception {

		// The offset of the first non-blank character is taken before trimming, so marked ranges
		// line up with the untrimmed query text.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);

		if (operationData != null) {
			operationData = operationData.trim();
		}

		if (operationData == null || operationData.length() == 0) {
			throw new Exception("transaction operator missing nodes");
		}

		// The last closing bracket ends the node list, so brackets inside node queries do not cut
		// it short; any text after it is the option list.
		int lastBracketIndex = operationData.lastIndexOf(")");
		if (!(operationData.length() >= 2 && operationData.startsWith("(") && lastBracketIndex > 0)) {

			// With a marker, the error is recorded and this method returns, leaving
			// transactionInfo as it was.
			if (getQueryMarker() != null) {
				markWithError(markerPos, markerPos + operationData.length(), operationData, "transaction operator missing brackets");
				return;
			} else {
				throw new Exception("transaction operator missing brackets");
			}
		}

		// Example: "(a,b,c) limit time to 5 sec" has lastBracketIndex 6, so extraInfo is " limit
		// time to 5 sec" before the trim below, extraMarkerPos is 8 and the node text becomes
		// "a,b,c".
		String extraInfo = (lastBracketIndex < operationData.length() - 1) ? operationData.substring(lastBracketIndex + 1) : "";
		int extraMarkerPos = lastBracketIndex + 1 + ZalmerioUtil.getFirstNonEmptyPosition(extraInfo);
		extraInfo = extraInfo.trim();
		operationData = operationData.substring(1, lastBracketIndex);

		boolean missingNodes = false;
		if (operationData == null || operationData.length() == 0) {

			if (getQueryMarker() == null) {
				throw new Exception("transaction operator missing nodes");
			}
			// The empty "()" pair is marked, and missingNodes then skips both node parsing and all
			// options.
			markWithError(markerPos, markerPos + lastBracketIndex + 1, "()", "transaction operator missing nodes");
			missingNodes = true;
		}

		if (!missingNodes) {
			String[] nodesArgs = ZalmerioUtil.split(operationData, "->");
			// If nothing was split out, the error is marked but the loop below runs zero times, so
			// transactionInfo still gets an empty node array.
			if (nodesArgs.length == 0) {
				if (getQueryMarker() == null) {
					throw new Exception("transaction operator missing nodes");
				}
				markWithError(markerPos + 1, markerPos + operationData.length(), operationData, "transaction operator missing nodes");
			}

			ArrayList nodes = new ArrayList();

			String nodeArgs;

			int i;
			// position tracks where the current node starts: one past the opening bracket, plus 2
			// for each "->" and the length of each earlier node. Example: "(a,b,c->d,e,f)" at
			// offset 0 puts the first node at 1 and the second at 1 + 5 + 2 = 8.
			int position = markerPos + 1;
			PositionsQueryMarkeOperation positionsMarker = (getQueryMarker() == null) ? null : new PositionsQueryMarkeOperation(position, getQueryMarker());
			for (i = 0; i < nodesArgs.length; i++) {
				if (i > 0) {
					position += 2;
				}

				if (positionsMarker != null) {
					// Moving the marker to the node start lets node errors below be marked from
					// offset 0 to the node text's length.
					positionsMarker.setPosition(position);
				}

				nodeArgs = nodesArgs[i];

				try {
					// When a marker exists, a node that fails to parse is marked and left out, and
					// later nodes still parse. The start and end flags go by index in the written
					// list.
					TransactionNodeInfo nodeInfo = createNodeData(nodeArgs, null);
					if (nodeInfo != null) {

						if (i == 0) {
							nodeInfo.setStart(true);
						}

						if (i == nodesArgs.length - 1) {
							nodeInfo.setEnd(true);
						}

						nodes.add(nodeInfo);
					}
				} catch (Exception e) {
					if (positionsMarker == null) {
						throw e;
					}
					positionsMarker.markWithError(0, nodeArgs.length(), nodeArgs, e.getMessage());
				}

				// The untrimmed node length is used, because createNodeData trims only its own
				// copy, so surrounding blanks are counted.
				position += nodeArgs.length();
			}

			// transactionInfo stays null when the brackets were empty, and the options below are
			// then skipped.
			transactionInfo = new TransactionInfo();
			transactionInfo.setNodes((TransactionNodeInfo[]) nodes.toArray(new TransactionNodeInfo[nodes.size()]));
		}

		if (!missingNodes && extraInfo.length() > 0) {

			extraInfo = extraInfo.toLowerCase();

			// Options are split on the literal text "and", and extraMarkerPos skips those 3
			// characters for each later option.
			String[] transactionOptions = extraInfo.split("and");
			String op;

			PositionsQueryMarkeOperation positionsMarker = (getQueryMarker() == null) ? null : new PositionsQueryMarkeOperation(extraMarkerPos, getQueryMarker());

			for (int i = 0; i < transactionOptions.length; i++) {
				op = transactionOptions[i];

				if (i > 0) {
					extraMarkerPos += 3;
				}

				// The option's leading blanks are added so its errors are marked from its first
				// visible character.
				int startExtraMarkerPos = extraMarkerPos + ZalmerioUtil.getFirstNonEmptyPosition(op);

				if (positionsMarker != null) {
					positionsMarker.setPosition(startExtraMarkerPos);
				}

				op = op.trim();

				// Each updater returns true once its pattern matches, even when the number could
				// not be parsed. An option that no pattern matches is an error.
				if (updateTimeLimit(op, transactionInfo) == true) {
					continue;
				}
				if (updateNodeEventsLimit(op, transactionInfo) == true) {
					continue;
				}
				if (updateUniqueKey(op, transactionInfo) == true) {
					continue;
				}

				if (positionsMarker == null) {
					throw new Exception("Unknown transaction operation " + op);
				}

				positionsMarker.markWithError(0, op.length(), op, "Unknown transaction operation " + op);
				extraMarkerPos += transactionOptions[i].length();
			}
		}
	}

	/**
	 * Converts an option such as "limit time to 5 min" into milliseconds: the unit group that
	 * matched picks the factor, so 5 * 60000 = 300000 is stored. A bare number, "ms" or a "milli"
	 * unit keeps the factor at 1. The int is multiplied by a long, so the product is computed as a
	 * long.
	 */
	protected boolean updateTimeLimit(String op, TransactionInfo transactionInfo) {

		Matcher matcher = TIME_LIMIT_PATTERN.matcher(op);
		if (matcher.matches()) {

			String periodValStr = matcher.group(1);

			int periodVal = -1;

			if (periodValStr != null) {
				try {
					// Digits too large for an int fail here. periodVal stays -1 and no limit is
					// set, yet the option still counts as recognised.
					periodVal = Integer.parseInt(periodValStr);
				} catch (Exception e) {
					log.error("Failed to parse limit time number " + periodValStr + " for op " + op, e);
				}
			}
			long timePeriodUnit = 1L;

			if (matcher.group(3) != null) {
				timePeriodUnit = 1000L * 60L * 60L * 24L;
			} else if (matcher.group(4) != null) {
				timePeriodUnit = 1000L * 60L * 60L;
			} else if (matcher.group(5) != null) {
				timePeriodUnit = 1000L * 60L;
			} else if (matcher.group(6) != null) {
				timePeriodUnit = 1000L;
			}

			if (periodVal >= 0) {
				transactionInfo.setLimitTime(periodVal * timePeriodUnit);
			}

			return true;
		}

		return false;
	}

	/**
	 * Stores the count from an option such as "limit node to 3 events" as the maximum events per
	 * node. As with the time limit, an unparsable count sets nothing but still returns true.
	 */
	protected boolean updateNodeEventsLimit(String op, TransactionInfo transactionInfo) {

		Matcher matcher = NODE_EVENTS_LIMIT_PATTERN.matcher(op);
		if (matcher.matches()) {

			String limitStr = matcher.group(1);

			int val = -1;

			if (limitStr != null) {
				try {
					val = Integer.parseInt(limitStr);
				} catch (Exception e) {
					log.error("Failed to parse limit node events number " + limitStr + " for op " + op, e);
				}
			}

			if (val >= 0) {
				transactionInfo.setMaxEventsPerNode(val);
			}

			return true;
		}

		return false;
	}

	protected boolean updateUniqueKey(String op, TransactionInfo transactionInfo) {

		Matcher matcher = UNIQUE_KEY_PATTERN.matcher(op);
		if (matcher.matches()) {
			// "use unique key" sets true and "not use unique key" sets false, because group 1 is
			// null only when "not " is absent.
			transactionInfo.setUniqueId(matcher.group(1) == null);
			return true;
		}

		return false;
	}

	/**
	 * Reads a node written as "query, key, name" by splitting at the last comma and then at the
	 * one before it, so only the query may contain commas. Each part loses one pair of surrounding
	 * quotes, the name is lower-cased and \" in the query becomes a plain quote. Example:
	 * "x=\"ok\", y", id, "Login" gives query x="ok", y, key id and name login.
	 */
	protected TransactionNodeInfo createNodeData(String nodeArgs, QueryMarkerSearchComputationOperation marker) throws Exception {
		nodeArgs = nodeArgs.trim();

		if (nodeArgs.length() == 0) {
			throw new Exception("transaction operator missing node arguments");
		}

		int index = nodeArgs.lastIndexOf(",");

		if (index == -1) {
			throw new Exception("transaction operator missing node key and name arguments (" + nodeArgs + ")");
		}

		String nodeName = nodeArgs.substring(index + 1);
		nodeName = nodeName.trim().toLowerCase();

		if (nodeName.length() == 0) {
			throw new Exception("transaction operator missing node name (" + nodeArgs + ")");
		}

		// The length check keeps a lone quote character from reaching substring with an end index
		// before its start.
		if (nodeName.length() > 1 && nodeName.startsWith("\"") && nodeName.endsWith("\"")) {
			nodeName = nodeName.substring(1, nodeName.length() - 1);
			nodeName = nodeName.trim();
		}

		nodeArgs = nodeArgs.substring(0, index);

		index = nodeArgs.lastIndexOf(",");

		if (index == -1) {
			throw new Exception("transaction operator missing node key argument (" + nodeArgs + ")");
		}

		String nodeKey = nodeArgs.substring(index + 1);
		nodeKey = nodeKey.trim();

		if (nodeKey.length() == 0) {
			throw new Exception("transaction operator missing node key (" + nodeArgs + ")");
		}

		if (nodeKey.length() > 1 && nodeKey.startsWith("\"") && nodeKey.endsWith("\"")) {
			nodeKey = nodeKey.substring(1, nodeKey.length() - 1);
			nodeKey = nodeKey.trim();
		}

		String query = nodeArgs.substring(0, index);
		query = query.trim();

		if (query.length() == 0) {
			throw new Exception("transaction operator missing node query (" + nodeArgs + ")");
		}

		if (query.length() > 1 && query.startsWith("\"") && query.endsWith("\"")) {
			query = query.substring(1, query.length() - 1);
			query = query.trim();
		}

		query = query.replaceAll("\\\\\"", "\"");

		// This is checked again after unquoting, since a query written as "" becomes empty here.
		if (query.length() == 0) {
			throw new Exception("transaction operator node query is empty (" + nodeArgs + ")");
		}

		TransactionNodeInfo nodeInfo = new TransactionNodeInfo();

		nodeInfo.setQueryFilter(query);
		nodeInfo.setKey(nodeKey);
		nodeInfo.setName(nodeName);
		nodeInfo.setUserContext(getUserConxtet());
		nodeInfo.update();

		return nodeInfo;
	}

	/**
	 * isOptimizedCached returns false and getGlobalCacheKey returns null, so no cache key is
	 * offered for this operator.
	 */
	@Override
	public boolean isOptimizedCached() {
		return false;
	}

	@Override
	public String getGlobalCacheKey() {
		return null;
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		// transactionInfo is null here if updateData has not run or stopped early on empty
		// brackets or missing brackets.
		SearchDataComputationTransactionFunction tranFunction = new SearchDataComputationTransactionFunction();
		tranFunction.setTransactionInfo(transactionInfo);
		return tranFunction;
	}

	@Override
	public String getType() {
		return "transaction";
	}

	@Override
	public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception {

		boolean useInput = false;
		// With explicit operation columns, the parent validates them. Otherwise every input column
		// passes through, and useInput also adds per-node copies below.
		if (getOperationColumns() != null && getOperationColumns().length > 0) {
			super.validateQueryOperarion(inputColumnNames, outputColumnNames);
		} else {
			useInput = true;
			outputColumnNames.addAll(inputColumnNames);
		}

		TransactionNodeInfo[] nodes = null;

		if (transactionInfo != null) {
			nodes = transactionInfo.getNodes();
		}

		// The node count is capped at 7 unless configured otherwise, and a longer chain is a parse
		// error.
		int maxVertexPerLine = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
				"zalmerio.eye.search.ui.transaction.maxVertexPerLine", 7);

		if (nodes != null && nodes.length > maxVertexPerLine) {
			throw new ComplexQueryFilterParseException("a transaction is limited to " + maxVertexPerLine + " nodes");
		}

		TransactionNodeInfo transactionNodeInfo = null;

		// Each suffix adds "transaction <suffix>" and "<node> <suffix>" for every named node.
		// Names repeated on later passes are absorbed by the set.
		for (int i = 0; i < nodeExtNames.length; i++) {

			String name = nodeExtNames[i];

			outputColumnNames.add("transaction " + name);

			outputColumnNames.add("transaction");

			if (nodes != null) {

				String nodeName;

				ArrayList nodesNamesList = new ArrayList();

				for (int j = 0; j < nodes.length; j++) {
					transactionNodeInfo = nodes[j];

					nodeName = (transactionNodeInfo != null && transactionNodeInfo.getName() != null) ? transactionNodeInfo.getName().toLowerCase() : null;

					if (nodeName != null && nodeName.length() > 0) {

						outputColumnNames.add(nodeName + " " + name);

						outputColumnNames.add(nodeName);

						nodesNamesList.add(nodeName);

						if (useInput == true) {
							Iterator iterator = inputColumnNames.iterator();
							while (iterator.hasNext()) {
								String inputName = (String) iterator.next();

								// For node login and input column host, this adds "login.host" and
								// "login.host+".
								outputColumnNames.add(nodeName + "." + inputName);

								outputColumnNames.add(nodeName + "." + inputName + "+");
							}
						}
					}

				}

				String[] nodesNames = (String[]) nodesNamesList.toArray(new String[nodesNamesList.size()]);
				// Every ordered pair of different positions gets a time column in both directions.
				// For example, nodes login and logout give "login->logout time" and "logout->login
				// time".
				if (nodesNames.length > 1) {
					for (int j = 0; j < nodesNames.length; j++) {
						for (int k = 0; k < nodesNames.length; k++) {
							if (j != k) {
								String edgeName = nodesNames[j] + "->" + nodesNames[k];
								outputColumnNames.add(edgeName + " " + "time");
							}
						}
					}
				}
			}
		}
	}

	@Override
	public String[] getInnerResultNames() {
		ArrayList list = new ArrayList();

		if (transactionInfo != null) {
			TransactionNodeInfo[] nodes = transactionInfo.getNodes();

			TransactionNodeInfo transactionNodeInfo = null;

			for (int j = 0; j < nodes.length; j++) {
				transactionNodeInfo = nodes[j];

				if (transactionNodeInfo != null && transactionNodeInfo.getName() != null && transactionNodeInfo.getName().length() > 0) {
					list.add(transactionNodeInfo.getName());
				}
			}
		}

		// Returns null rather than an empty array when no node has a name. The names are already
		// lower case from createNodeData.
		return list.size() == 0 ? null : (String[]) list.toArray(new String[list.size()]);
	}
}
