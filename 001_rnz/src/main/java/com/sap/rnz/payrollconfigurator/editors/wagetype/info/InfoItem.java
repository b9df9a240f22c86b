package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

/**
 * A message item with a type and optional attached data.
 * 
 */
public class InfoItem {
	public enum InfoItemType {
		NOTSET, ADDITION, DELETION, CHANGE, VAL_LINK, CHAR_LINK, FICO_LINK, WARNING, ERROR, INFO, TASK;
	}

	private String msg;
	private InfoItemType type;
	private Object data;

	public InfoItem() {
		this("", InfoItemType.NOTSET, null);
	}

	public InfoItem(String msg, InfoItemType type) {
		this(msg, type, null);
	}

	public InfoItem(String msg, InfoItemType type, Object data) {
		this.msg = msg;
		this.type = type;
		this.data = data;
	}

	/**
	 * @return The msg.
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * @return Returns the type.
	 */
	public InfoItemType getType() {
		return type;
	}

	/**
	 * @param msg
	 *            The msg to set.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(InfoItemType type) {
		this.type = type;
	}

	/**
	 * @return Returns the data.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data
	 *            The data to set.
	 */
	public void setData(Object data) {
		this.data = data;
	}
}
