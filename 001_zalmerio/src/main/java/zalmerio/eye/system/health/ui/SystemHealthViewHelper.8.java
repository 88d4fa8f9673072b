package zalmerio.eye.system.health.ui;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkGridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthViewHelper {
	
	private static String escapeHtmlText(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// Writes the HTML for a system health grid table, either as a sortable web table or as a PDF export,
	// or a "no data" block when there is nothing to show.
	public static void updateGridTableModelHtmlDescriptionData (StringBuilder buffer, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, SystemHealthUIWidgetTableData widgetTableData) {
		if (gridTableModel != null && gridTableModel.getRowsCount() > 0 && widgetTableData != null) {
			String widgetTableId = widgetTableData.getWidgetTableId();
			
			String baseUrl = uiRequest.getBaseUrl();
			boolean isExportToPDF = uiRequest.isExportToPDF();
			if (isExportToPDF && widgetTableData.isShowNumberOfResults()) {
				String resultsStr = " " + widgetTableData.getResultsPluralText();
				if (gridTableModel.getRowsCount() == 1) {
					resultsStr = " " + widgetTableData.getResultsSingularText();
				}
				buffer.append("<table id=\"widgetTablePager_" + widgetTableId + "\" class=\"SYSTEM_HEALTH_TABLE_TITLE_EXPORT_TO_PDF\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
					buffer.append("<tr>");
						buffer.append("<td class=\"SYSTEM_HEALTH_TABLE_TITLE_TEXT_EXPORT_TO_PDF\">");
							buffer.append(gridTableModel.getRowsCount() + resultsStr);
						buffer.append("</td>");
					buffer.append("</tr>");
				buffer.append("</table>");
			}
			
			if (isExportToPDF) {
				buffer.append("<table id=\"" + widgetTableId + "\" class=\"SYSTEM_HEALTH_TABLE_EXPORT_TO_PDF\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"border-right:1px solid #C8C8C8;\">");
			} else {			
				buffer.append("<table id=\"widgetTable_" + uiRequest.getWidgetTableIdSuffix() + "\" class=\"tablesorter\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-right:1px solid #C8C8C8;\">");	
				buffer.append("<thead>");
			}
			
			buffer.append("<tr height=\"30px\">");
			int columnsCount = gridTableModel.getColumnsCount();
			for (int i = 0; i < columnsCount; i++) {
				GridColumn col = gridTableModel.getColumnAt(i);
				String style = "";
				String borderStyle = "";
				String widthStyle = "";
				
				String w = col.getWidth();
				if (w != null && !w.equals("-1") && !w.equals("*")) {
					widthStyle = "width: " + w + "px;";
				}
				
				if (borderStyle.length() > 0 || widthStyle.length() > 0) {
					style = "style=\"" + borderStyle + widthStyle + "\"";
				}
				
				if (isExportToPDF) {
					buffer.append("<th class=\"SYSTEM_HEALTH_HEADER_CELL_EXPORT_TO_PDF\" " + style + " >" + col.getName() + " </th>");
				} else {
					buffer.append("<th class=\"{sorter: false}\" style=\"background-color:#b5ddff; color:black; text-align:center; font-size:14px; font-weight:bold; padding:5px 10px; width:" + col.getWidth() + ";\">" + col.getName() + "</th>");
				}
			}
			buffer.append("</tr>");
			if (!isExportToPDF) {
				buffer.append("</thead>");
				buffer.append("<tbody>");
			}
			
			for (int j = 0; j < gridTableModel.getRowsCount(); j++) {
				String rowClassName = "";
				if (isExportToPDF) {
					if (j % 2 == 0) {
						rowClassName = "";
					} else {
						rowClassName = "odd";
					}
				}
				
				String rowId = gridTableModel.getRowAt(j).getId() + "_" + widgetTableId;
				
				if (isExportToPDF) {
					buffer.append("<tr id=\"" + rowId + "\" class=\"" + rowClassName + "\">");
				} else {
					buffer.append("<tr>");
				}
				
				for (int i = 0; i < columnsCount; i++) {
					GridColumn col = gridTableModel.getColumnAt(i);
					if (col == null) {
						continue ;
					}
					
					GridValue value = gridTableModel.getValueAt(j, i);
					if (value == null) {
						continue;
					}
					
					String text = value == null ? "" : value.getGridText();
					String valueStyle = value == null ? "" : value.getStyle();
					if (valueStyle == null) {
						valueStyle = "";
					}
					
					String tooltip = value == null ? "" : value.getTooltip();
					
					boolean isHtml = col.isHTML();
					if (value instanceof GridValueWrapper) {
						if (gridTableModel.getBaseDirectory() != null) {
							((GridValueWrapper) value).setBaseDirectory(gridTableModel.getBaseDirectory());
						}
						text = GridValueWrapper.getGridCellText((GridValueWrapper) value);
						isHtml = true;
						
					} else if (value instanceof LinkGridValue) {
						if (isExportToPDF) {
							text = ((LinkGridValue) value).getName();
						}else { 						
							text = "<a href=\"" + ((LinkGridValue) value).getLink() + "\" style=\"text-decoration: none\" " + (tooltip != null && tooltip.length() > 0 ? "title=\"" + tooltip + "\"" : "") + ">" + ((LinkGridValue) value).getName() + "</a>";
						}
					} else if (col.getType() == 6) {
						// Image column: the first "^"-separated part is the image source
						String[] args = text.split("\\^");
						text = "<img src=\"" + args[0] + "\">";
						isHtml = true;
					}else if (valueStyle.length() > 0) {
						isHtml = true;
					}
					
					if (isExportToPDF) {
						if (text.length() == 0) {
							text = "";
						} else if (!isHtml && !(value instanceof LinkGridValue)) {
							text = text.replaceAll("<", "&lt;");
				        	text = text.replaceAll(">", "&gt;");
						}
						
						if (text.length() > 100) {
						}
						
						text = ZalmerioUtil.replaceAll(text, "\n", "<br/>");
						
						if (text.indexOf("\"..") != -1) {
							text = ZalmerioUtil.replaceAll(text, "\"../../../../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../../", "\"" + baseUrl);
							text = ZalmerioUtil.replaceAll(text, "\"../", "\"" + baseUrl);
						}
					} else if (!isHtml && !(value instanceof LinkGridValue)) {
						text = escapeHtmlText(text);
					}
					
					String style = "";
					String colSpan = "";
					
					if (isExportToPDF) {
						if (i == 0) {
							if (style.length() == 0) {
								style = "style=\"";						
							} else {
								style += ";";
							}
						}
						if (j ==  gridTableModel.getRowsCount() - 1) {
							if (style.length() == 0) {
								style = "style=\"";						
							} else {
								style += ";";
							}
						}
					}
					
					if (valueStyle.length() > 0) {
						if (style.length() == 0) {
							style = "style=\"";						
						} else {
							style += ";";
						}
						style += valueStyle;
					}
					if (style.length() > 0) {
						style += "\"";
					}	
					
					if (value.getColSpan() != null && value.getColSpan().length() > 0) {
						colSpan = "colspan=\"" + value.getColSpan() + "\"";
					}
					
					if (isExportToPDF) {
						String oddRowClassName = "";
						if (j % 2 == 1) {
							oddRowClassName = "SYSTEM_HEALTH_TABLE_EXPORT_TO_PDF_TD_ODD_TR";
						}
						
						// Cell text
						buffer.append("<td " + colSpan + " class=\"SYSTEM_HEALTH_WRAP_TEXT SYSTEM_HEALTH_TABLE_EXPORT_TO_PDF_TD " + oddRowClassName + "\" " + style + "> " + text + " </td>");
					} else {
						buffer.append("<td " + colSpan + " " + style + ">" + text + "</td>");
					}
				}
				buffer.append("</tr>");
			}
			
			if (!isExportToPDF) {
				buffer.append("</tbody>");
			}
			buffer.append("</table>");
		
		} else {
			String message = "No data available";
			buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
				buffer.append("<tr>");
					buffer.append("<td class=\"SYSTEM_HEALTH_NO_DATA_CELL_EXPORT_TO_PDF\">" + message + "</td>");
				buffer.append("</tr>");
			buffer.append("</table>");
		}
		
	}
}
