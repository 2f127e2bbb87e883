package com.bellatro.pokernoteslive;

import java.io.Serializable;

public class Icona implements Serializable {

	private static final long serialVersionUID = -6079163640312542751L;
	/**
	 * Player styles. Entry 0 is "no style" and has no drawable.
	 */
	public static final Icona[] ICONE_DEFAULT = {
			new Icona("None", 0),
			new Icona("Fish", R.drawable.icona_fish),
			new Icona("Shark", R.drawable.icona_shark),
			new Icona("Rock", R.drawable.icona_rock),
			new Icona("Maniac", R.drawable.icona_maniac),
			new Icona("Calling station", R.drawable.icona_station),
			new Icona("Nit", R.drawable.icona_nit) };
	private String testo;
	private int icona;

	public Icona(String testo, int icona) {
		this.testo = testo;
		this.icona = icona;
	}

	/**
	 * The drawable id.
	 */
	public int getIcona() {
		return icona;
	}

	/**
	 * The name stored in the database.
	 */
	public String getTesto() {
		return testo;
	}

	/**
	 * An unknown name gives the "no style" entry.
	 */
	public static Icona getIcona(String testo) {
		for (Icona i : ICONE_DEFAULT)
			if (i.testo.equals(testo))
				return i;
		return ICONE_DEFAULT[0];
	}

	@Override
	public boolean equals(Object altra) {
		return altra instanceof Icona && testo.equals(((Icona) altra).testo);
	}

	@Override
	public int hashCode() {
		return testo.hashCode();
	}

	@Override
	public String toString() {
		return testo;
	}

}
