/*
 * A player record that the app keeps in memory and serializes. Each new object takes its id from a
 * shared static counter, which has to be seeded before players are built so new ids stay above
 * stored ones. The notes and last-table setters turn null into "", so hasNotes and the equality
 * checks can call equals on them directly. equals and soloChipsDiverse use the same field
 * comparison and differ only in the chips test.
 */
package com.bellatro.pokernoteslive;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class Giocatore implements Serializable {

	private static final long serialVersionUID = 3519872408341572650L;
	/**
	 * Highest id handed out so far. The start seeds it from DBManager.getContIdGiocatori(), so a
	 * new player never takes the id of a stored one.
	 */
	private static int contId = 0;
	/**
	 * Set from the counter in the constructor; setID replaces it without moving the counter.
	 */
	private int id;
	private String nome, ultimoTavolo;
	private String[] note;
	private Tag tag;
	private Icona icona;
	private int chips;
	/**
	 * Five counters, all zero until setProfilo stores a copy.
	 */
	private int[] profilo = new int[5];
	private File pictureFile;

	/**
	 * Null notes and a null last table are kept as "".
	 */
	public Giocatore(String nome, String[] note, Tag tag, Icona icona, int chips, String ultimoTavolo, File pictureFile) {
		// Pre-increment: after setContId(7) the next player gets 8 and the counter stays at 8.
		this.id = ++contId;
		this.nome = nome;
		setNote(note);
		this.tag = tag;
		this.icona = icona;
		this.chips = chips;
		setUltimoTavolo(ultimoTavolo);
		this.pictureFile = pictureFile;
	}

	public static void setContId(int ultimoId) {
		contId = ultimoId;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String[] getNote() {
		return note;
	}

	public void setNote(String[] note) {
		// Always a new array of exactly three; the argument needs at least three entries, and any
		// beyond the third are dropped.
		this.note = new String[3];
		for (int i = 0; i < 3; i++)
			this.note[i] = note[i] == null ? "" : note[i];
	}

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public Icona getIcona() {
		return icona;
	}

	public void setIcona(Icona icona) {
		this.icona = icona;
	}

	public int getChips() {
		return chips;
	}

	public void setChips(int chips) {
		this.chips = chips;
	}

	public String getUltimoTavolo() {
		return ultimoTavolo;
	}

	public void setUltimoTavolo(String ultimoTavolo) {
		this.ultimoTavolo = ultimoTavolo == null ? "" : ultimoTavolo;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this player.
	 */
	public int[] getProfilo() {
		return profilo;
	}

	/**
	 * Keeps a copy, since callers go on changing the array they pass.
	 */
	public void setProfilo(int[] profilo) {
		this.profilo = profilo.clone();
	}

	public File getPictureFile() {
		return pictureFile;
	}

	public void setPictureFile(File pictureFile) {
		this.pictureFile = pictureFile;
	}

	public boolean hasNotes() {
		// Relies on setNote having replaced every null with "".
		return !note[0].equals("") || !note[1].equals("") || !note[2].equals("");
	}

	public boolean hasValidPicture() {
		return pictureFile != null && pictureFile.exists();
	}

	/**
	 * Compares the editable fields, not the id.
	 */
	public boolean equals(Giocatore altro) {
		return chips == altro.chips && stessiDati(altro);
	}

	public boolean soloChipsDiverse(Giocatore altro) {
		return chips != altro.chips && stessiDati(altro);
	}

	private boolean stessiDati(Giocatore altro) {
		// Picture files match when both are null or when File.equals holds; tag and icon use their
		// own equals.
		return nome.equals(altro.nome) && Arrays.equals(note, altro.note) && tag.equals(altro.tag)
				&& icona.equals(altro.icona) && Arrays.equals(profilo, altro.profilo)
				&& (pictureFile == null ? altro.pictureFile == null : pictureFile.equals(altro.pictureFile));
	}

}
