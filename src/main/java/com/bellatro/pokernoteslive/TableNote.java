/*
 * Holds the note of one table together with its name, creation date and money figures (buy-in,
 * win/loss, tips), and is Serializable so it can travel in intent extras. The table id ties it to
 * a table: equality compares only that id, and getProfit combines the three amounts.
 */
package com.bellatro.pokernoteslive;

import java.io.Serializable;
import java.util.Date;

public class TableNote implements Serializable {

	private static final long serialVersionUID = -1946601124547678257L;
	private String note;
	private int tableId;
	private Date date;
	private String tableName;
	private double buyin;
	private double winloss;
	private double tips;

	public TableNote(String nota, int tableId, String tableName, Date dataCreazione, double buyin, double winloss, double tips) {
		if (nota != null)
			this.note = nota;
		this.tableId = tableId;
		if (tableName != null)
			this.tableName = tableName;
		this.date = dataCreazione;
		this.buyin = buyin;
		this.winloss = winloss;
		this.tips = tips;
	}

	/**
	 * A new table note starts with empty text, the current date and all amounts at zero.
	 */
	public TableNote(int tableId, String tableName) {
		this.note = "";
		this.tableId = tableId;
		if (tableName != null)
			this.tableName = tableName;
		this.date = new Date();
		this.buyin = 0.0;
		this.winloss = 0.0;
		this.tips = 0.0;

	}

	/**
	 * Win/loss minus buy-in minus tips: winloss 300, buyin 200 and tips 10 give 90.
	 */
	public double getProfit() {
		return winloss-buyin-tips;
	}

	public double getBuyin() {
		return buyin;
	}

	public void setBuyin(double buyin) {
		this.buyin = buyin;
	}

	public double getWinloss() {
		return winloss;
	}

	public void setWinloss(double winloss) {
		this.winloss = winloss;
	}

	public double getTips() {
		return tips;
	}

	public void setTips(double tips) {
		this.tips = tips;
	}

	public Date getCreationDate() {
		return date;
	}

	public void setCreationDate(Date mod) {
		this.date = mod;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getTableId() {
		return tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		return "ID: " + tableId + "/ NOME: " + tableName + " /  NOTA: " + note;
	}

	/**
	 * Takes a TableNote, so it overloads rather than overrides equals(Object); code that calls
	 * equals(Object) still compares by identity.
	 */
	public boolean equals(TableNote altra) {
		// Equals per id del tavolo
		return (this.tableId == altra.tableId);

	}

}
