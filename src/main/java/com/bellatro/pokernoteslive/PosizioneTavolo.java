/*
 * Pairs a Giocatore with a seat number so the two can be serialized and passed together; toString
 * prints the player's name with the seat and needs a non-null player.
 */
package com.bellatro.pokernoteslive;

import java.io.Serializable;

public class PosizioneTavolo implements Serializable {

	private static final long serialVersionUID = -2325017793035369512L;
	
	private Giocatore g;
	private int seat;

	public PosizioneTavolo(Giocatore g, int seat) {
		this.g = g;
		this.seat = seat;
	}

	public int getSeat() {
		return seat;
	}

	public Giocatore getGiocatore() {
		return g;
	}
	
	@Override
	public String toString() {
		return g.getNome() + " // pos: " + seat;
	}

}
