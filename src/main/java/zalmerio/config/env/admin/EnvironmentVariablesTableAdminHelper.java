/*
 * Validates admin form submissions from an HTTP request and applies them to an
 * EnvironmentVariablesTableBuilder, covering table settings, row actions and column actions. Each
 * public entry point runs in the same order: resolve the user context, create an ErrorModel if
 * none was given, stop early if system health reports a configuration problem, validate and change
 * the builder, then write an audit record only when the change succeeded. Errors collect in the
 * returned ErrorModel, so callers check its error count. Only saveEnvironmentVariablesTable hands
 * the table to ZalmerioEnvironmentManager; row and column actions change just the builder.
 */
package zalmerio.config.env.admin;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTable;
import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.WebUtil;

public class EnvironmentVariablesTableAdminHelper {

	/**
	 * Passes a null ErrorModel so the full overload creates a fresh one.
	 */
	public static ErrorModel saveEnvironmentVariablesTable(HttpServletRequest request,
			EnvironmentVariablesTableBuilder builder) {
		return saveEnvironmentVariablesTable(request, builder, null);
	}

	/**
	 * Errors already present in a passed-in errmodel also block the save, because both
	 * updateBuilder and the check below test the total error count, not only new errors.
	 */
	public static ErrorModel saveEnvironmentVariablesTable(HttpServletRequest request,
			EnvironmentVariablesTableBuilder builder, ErrorModel errmodel) {
		UserContext userContext = UserEnvironment.getUserContext(request);
		if (errmodel == null) {
			errmodel = new ErrorModel();
		}
		if (ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError(errmodel)) {
			return errmodel;
		}

		// validate request parameters and apply them to the builder
		updateBuilder(request, builder, errmodel);
		if (errmodel.getErrorCount() > 0) {
			return errmodel;
		}

		// The builder is refreshed before getTable, so the table that is registered and audited
		// reflects the values set by updateBuilder.
		builder.updateBuilder();
		EnvironmentVariablesTable table = builder.getTable();

		ZalmerioEnvironmentManager.getInstance().addEnvironmentVariablesTable(table, userContext);
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
				"add/edit environment table", "ENVIRONMENT_TABLE",
				"add/edit environment table " + table.getDisplayName() + "(" + table.getName() + ")");

		return errmodel;
	}

	/**
	 * Reads displayName, description and category from the request, adding one error per bad field
	 * and tagging it with a field name ("name" or "category"). A display name that matches an
	 * existing table is reported only when both that table's name and the builder's name are
	 * non-null and differ, so re-saving a table under its own display name passes.
	 */
	public static void updateBuilder(HttpServletRequest request, EnvironmentVariablesTableBuilder builder, ErrorModel errmodel) {
		String displayName = request.getParameter("displayName");
		if (displayName == null || displayName.length() == 0) {
			errmodel.addError("No Name was supplied");
			errmodel.addErrorParam("name");
		} else if (WebUtil.isContainSpecialCharecter(displayName)) {
			errmodel.addError("The following charecters are prohibited in the name field: "
					+ WebUtil.doHTMLEncoding(WebUtil.getSpecialCharectersList()));
			errmodel.addErrorParam("name");
		} else {
			EnvironmentVariablesTable table = ZalmerioEnvironmentManager.getInstance()
					.getEnvironmentVariablesTableByDisplayName(displayName.trim());
			if (table != null) {
				if (table.getName() != null && builder.getName() != null
						&& !table.getName().equals(builder.getName())) {
					errmodel.addError("A table with the same name already exists");
					errmodel.addErrorParam("name");
				}
			}
		}

		String description = request.getParameter("description");
		// A whitespace-only description is stored as null rather than as an empty string.
		if (description != null && description.trim().length() == 0) {
			description = null;
		}

		String category = request.getParameter("category");
		// Choosing "other" replaces the category with the free-text otherCategory parameter, which
		// then goes through the same emptiness check.
		if (category != null && category.equals("other")) {
			category = request.getParameter("otherCategory");
		}
		// "none" is the unselected placeholder and counts as missing.
		if (category == null || category.trim().length() == 0 || category.equals("none")) {
			errmodel.addError("No Category was supplied");
			errmodel.addErrorParam("category");
		}

		// Returning here leaves the builder untouched whenever any error exists. It also
		// guarantees displayName and category are non-null for the trim calls below.
		if (errmodel.getErrorCount() > 0) {
			return;
		}

		builder.setDisplayName(displayName.trim());
		builder.setDescription(description == null ? null : description.trim());
		builder.setCategory(category.trim());
	}

	public static ErrorModel doEnvironmentVariablesTableRowAction(HttpServletRequest request,
			EnvironmentVariablesTableBuilder builder) {
		return doEnvironmentVariablesTableRowAction(request, builder, null);
	}

	public static ErrorModel doEnvironmentVariablesTableRowAction(HttpServletRequest request,
			EnvironmentVariablesTableBuilder builder, ErrorModel errmodel) {
		UserContext userContext = UserEnvironment.getUserContext(request);
		if (errmodel == null) {
			errmodel = new ErrorModel();
		}
		if (ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError(errmodel)) {
			return errmodel;
		}

		// rowKey names the existing row for edit and delete; add and duplicate ignore it apart
		// from the audit text.
		String rowKey = request.getParameter("rowKey");
		String action = request.getParameter("action");
		if (action != null) {
			boolean ok = true;
			boolean system = builder.isSystem();
			String[] values = null;
			EnvironmentVariablesTableRow headerRow = builder.getHeaderRow();
			if (headerRow != null) {
				String[] columnNames = headerRow.getValues();
				if (columnNames != null) {
					// For every action except delete, the new row's values are read from request
					// parameters named after each header column, in header order. A missing
					// parameter becomes an empty string, so with header ["host","port"] and only
					// host=a sent, values is ["a",""].
					if (!action.equals("delete")) {
						List<String> rowValues = null;
						for (int i = 0; i < columnNames.length; i++) {
							String columnValue = request.getParameter(columnNames[i]);
							if (columnValue == null) {
								columnValue = "";
							}
							if (rowValues == null) {
								rowValues = new ArrayList<String>();
							}
							rowValues.add(columnValue);
						}
						values = rowValues.toArray(new String[rowValues.size()]);
					}

					if (action.equals("add") || action.equals("duplicate")) {
						EnvironmentVariablesTableRow newRow = new EnvironmentVariablesTableRow();
						newRow.setValues(values);
						// The key is derived from the values at the builder's key column indices,
						// and a row whose key already exists is rejected instead of overwriting
						// it.
						String newRowKey = newRow.getKey(builder.getKeyColumnsIndices());
						EnvironmentVariablesTableRow existingRow = builder.getRowByKey(newRowKey);
						if (existingRow == null) {
							builder.addRow(newRow);
						} else {
							errmodel.addError("A row with the same key already exists");
							ok = false;
						}
					} else if (action.equals("edit")) {
						EnvironmentVariablesTableRow row = builder.getRowByKey(rowKey);
						if (row != null) {
							EnvironmentVariablesTableRow newRow = new EnvironmentVariablesTableRow();
							newRow.setValues(values);
							String newRowKey = newRow.getKey(builder.getKeyColumnsIndices());
							EnvironmentVariablesTableRow existingRow = builder.getRowByKey(newRowKey);
							// A clash is an error only if the key changed. An edit that keeps the
							// same key always updates the row in place, even though the lookup
							// then finds that row itself.
							if (!rowKey.equals(newRowKey) && existingRow != null) {
								errmodel.addError("A row with the same key already exists");
								ok = false;
							} else {
								row.setValues(values);
							}
						} else {
							// An unknown rowKey gives no specific message; the generic one is
							// added below.
							ok = false;
						}
					} else if (action.equals("delete")) {
						// In system tables, rows the builder marks as system rows cannot be
						// deleted, while other rows can be.
						if (system) {
							if (builder.isSystemKey(rowKey)) {
								errmodel.addError("The selected row cannot be deleted, as it is a system row");
								ok = false;
							} else {
								ok = builder.removeRow(rowKey);
							}
						} else {
							ok = builder.removeRow(rowKey);
						}
					} else {
						ok = false;
					}
				} else {
					ok = false;
				}
			} else {
				ok = false;
			}

			// The generic message is added only when no more specific error was recorded, so each
			// failure reports at least one error.
			if (ok) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
						action + " environment table row", "ENVIRONMENT_TABLE",
						action + " environment table row " + rowKey);
			} else if (errmodel.getErrorCount() == 0) {
				errmodel.addError("Action cannot be completed, please try again");
			}
		} else {
			errmodel.addError("Action cannot be completed, please try again");
		}
		return errmodel;
	}

	public static ErrorModel doEnvironmentVariablesTableColumnAction(HttpServletRequest request,
			EnvironmentVariablesTableBuilder builder) {
		return doEnvironmentVariablesTableColumnAction(request, builder, null);
	}

	public static ErrorModel doEnvironmentVariablesTableColumnAction(HttpServletRequest request,
			EnvironmentVariablesTableBuilder builder, ErrorModel errmodel) {
		UserContext userContext = UserEnvironment.getUserContext(request);
		if (errmodel == null) {
			errmodel = new ErrorModel();
		}
		if (ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError(errmodel)) {
			return errmodel;
		}

		String columnKey = request.getParameter("columnKey");
		String action = request.getParameter("action");
		if (action != null) {
			boolean ok = true;
			boolean system = builder.isSystem();

			EnvironmentVariablesTableRow headerRow = builder.getHeaderRow();
			if (headerRow != null) {

				String name = null;
				int position = -1;
				boolean isKeyColumn = false;

				String[] columnNames = headerRow.getValues();
				if (columnNames != null) {
					// Only add and edit read name, position and isKeyColumn; delete works from
					// columnKey alone.
					if (!action.equals("delete")) {
						name = request.getParameter("name");
						if (name == null || name.trim().length() == 0) {
							errmodel.addError("Name was not specified");
							ok = false;
						} else if (WebUtil.isContainSpecialCharecter(name)) {
							errmodel.addError("The following charecters are prohibited in the name field: "
									+ WebUtil.doHTMLEncoding(WebUtil.getSpecialCharectersList()));
							ok = false;
						}

						String positionStr = request.getParameter("position");
						if (positionStr != null) {
							try {
								// A missing or non-numeric position leaves it at -1, and the parse
								// exception is ignored.
								position = Integer.parseInt(positionStr);
							} catch (Exception e) {
							}
						}

						String isKeyColumnStr = request.getParameter("isKeyColumn");
						// Only the exact string "true" makes the column a key column; any other
						// value or absence means false.
						isKeyColumn = isKeyColumnStr != null && isKeyColumnStr.equals("true");
					}

					// The ok test comes first, so an invalid name stops add and edit. Delete does
					// not depend on ok because it reads no name.
					if (ok && action.equals("add")) {
						// -1 means no header value equals the new name.
						int index = headerRow.getIndexByValue(name);
						if (index == -1) {
							builder.addColumn(name, position, isKeyColumn);
						} else {
							errmodel.addError("A column with the same name already exists");
							ok = false;
						}
					} else if (ok && action.equals("edit")) {
						// "none" is the form's placeholder for no column selected.
						if (columnKey.equals("none")) {
							errmodel.addError("Column to edit was not selected");
							ok = false;
						} else {
							int columnIndex = builder.getColumnIndex(columnKey);
							// The column's own index is passed along with the new name when
							// checking for a name clash.
							if (builder.isColumnExists(name, columnIndex)) {
								errmodel.addError("A column with the same name already exists");
								ok = false;
							} else {
								boolean isKeyColumn0 = builder.isKeyColumn(columnIndex);
								// Only demoting a key column to a normal column is checked here.
								// It is refused when the remaining key columns would give
								// duplicate row keys, while promoting a column is not checked.
								if (isKeyColumn0 && !isKeyColumn && !builder.canRemoveKeyColumn(columnIndex)) {
									errmodel.addError(
											"The selected column cannot be removed from the table key, because removing it will cause duplicate keys in the table");
									ok = false;
								} else {
									builder.updateColumn(columnKey, name, position, isKeyColumn);
								}
							}
						}
					} else if (action.equals("delete")) {
						// Column deletion is always refused for system tables, with only the
						// generic message.
						if (system) {
							ok = false;
						} else if (columnKey.equals("none")) {
							errmodel.addError("Column to delete was not selected");
							ok = false;
						} else {
							boolean canRemove = true;
							// Non-key columns are removed without a key check; a key column must
							// first pass canRemoveKeyColumn at its index.
							boolean isKeyColumn0 = builder.isKeyColumn(columnKey);
							if (isKeyColumn0) {
								int index = builder.getColumnIndex(columnKey);
								canRemove = builder.canRemoveKeyColumn(index);
								if (!canRemove) {
									errmodel.addError(
											"The selected column cannot be deleted, because removing it will cause duplicate keys in the table");
									ok = false;
								}
							}
							if (canRemove) {
								ok = builder.removeColumn(columnKey);
							}
						}
					} else {
						ok = false;
					}
				} else {
					ok = false;
				}
			} else {
				ok = false;
			}

			// The audit entry records the action and the columnKey parameter, which may be null
			// for an add.
			if (ok) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
						action + " environment table column", "ENVIRONMENT_TABLE",
						action + " environment table column " + columnKey);
			} else if (errmodel.getErrorCount() == 0) {
				errmodel.addError("Action cannot be completed, please try again");
			}
		} else {
			errmodel.addError("Action cannot be completed, please try again");
		}
		return errmodel;

	}

}
