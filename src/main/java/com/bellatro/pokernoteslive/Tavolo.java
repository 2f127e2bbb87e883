/*
 * Represents one table: its date, name, size, player array and id, plus the TableNote that stores
 * its notes and amounts. The constructor creates that note with the table's id and name, and
 * setNome keeps the note's name in step with the table's. Being Serializable, the table and its
 * note travel together in intent extras.
 */
package com.bellatro.pokernoteslive;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class Tavolo implements Serializable {

	private Date data;

	private static final long serialVersionUID = -4504010293202879220L;
	private String nome;
	private int size, id;
	private Giocatore[] giocatori;
	private TableNote note;

	public Tavolo(Date data, String nome, int size, Giocatore[] giocatori, int id) {
		this.data = data;
		this.nome = nome;
		this.size = size;
		this.giocatori = giocatori;
		this.id = id;
		this.note = new TableNote(id, nome);
	}

	@Override
	public String toString() {
		return "Tavolo [data=" + data + ", nome=" + nome + ", size=" + size + ", giocatori=" + Arrays.toString(giocatori) + "]";
	}

	public Date getData() {
		return data;
	}

	public TableNote getNote() {
		return note;
	}

	/**
	 * Stores the given note as it is; unlike setNome, this does not copy the table name into it.
	 */
	public void setTableNote(TableNote n) {
		this.note = n;
	}

	/**
	 * Edits the text of the current note object rather than replacing the note.
	 */
	public void setNote(String note) {
		this.note.setNote(note);
	}

	public void setData(Date data) {
		this.data = data;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
		this.note.setTableName(nome);
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Giocatore[] getGiocatori() {
		return giocatori;
	}

	public void setGiocatori(Giocatore[] giocatori) {
		this.giocatori = giocatori;
	}

	public int getTableId() {
		return id;
	}

}
