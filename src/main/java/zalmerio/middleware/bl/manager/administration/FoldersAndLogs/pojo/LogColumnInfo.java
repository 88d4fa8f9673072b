package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo;

import java.util.List;

/**
 * A column of a log as shown in the log forms: its id (the column index, or the color for
 * priority colors), name and type, and for priority colors the color and the suggested colors.
 */
public class LogColumnInfo {

	private String id;
	private String name;
	private String type;
	private String color;
	private List<String> suggestedColors;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public List<String> getSuggestedColors() {
		return suggestedColors;
	}

	public void setSuggestedColors(List<String> suggestedColors) {
		this.suggestedColors = suggestedColors;
	}

}
