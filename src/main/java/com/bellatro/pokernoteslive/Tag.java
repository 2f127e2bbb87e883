/*
 * Describes a player tag: a name, a colour number and an RGB string that PlayerView turns into a
 * box background. Tags are loaded from the database once and kept in a static array shared across
 * the app, which setTags replaces and changeName edits in place by position. NESSUNA_TAG stands
 * for no tag and carries no RGB string.
 */
package com.bellatro.pokernoteslive;

import android.content.Context;

import java.io.Serializable;

public class Tag implements Serializable {

	private static final long serialVersionUID = -1131066936365110007L;
	public static final Tag NESSUNA_TAG = new Tag("None", 0, null);
	private String nome, rgb;
	private int colore;
	private static Tag[] tags = null;

	public Tag(String nome, int colore, String rgb) {
		this.nome = nome;
		this.colore = colore;
		this.rgb = rgb;
	}

	public String getRGB() {
		return rgb;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public int getColore() {
		return colore;
	}

	public void setColore(int colore) {
		this.colore = colore;
	}

	@Override
	public String toString() {
		return nome;
	}

	/**
	 * Only the first call reads the database; later calls return the same cached array, whatever
	 * context they pass.
	 */
	public static Tag[] getTags(Context context) {
		if (tags == null) {
			DBManager db = new DBManager(context);
			db.open();
			tags = db.getAllTags();
			db.close();
		}
		return tags;
	}

	public static void setTags(Tag[] nuove){
		tags = nuove;
	}
	
	/**
	 * Needs getTags or setTags to have filled the cache first, and pos must be a valid index into
	 * it.
	 */
	public static void changeName(int pos, String nome){
		tags[pos].setNome(nome);
		
	}
	
	/**
	 * Matches on colour number and name, so any tag named None with colour 0 also equals
	 * NESSUNA_TAG.
	 */
	public boolean equals(Tag altra) {
		return (this.colore == altra.colore && this.nome.equals(altra.nome));

	}

}
