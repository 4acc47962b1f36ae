package edu.belriza.coli.mrs.mrs.implementations;

import java.util.ArrayList;
import java.util.List;

import edu.belriza.coli.mrs.mrs.utils.Sentence;

/**
 * One MRS: its relations, its handle constraints and the sentence it analyses.
 */
public class MRS {

	public Sentence sent;
	public List<Relation> rels = new ArrayList<>();
	public List<Constrain> hcons = new ArrayList<>();

	public MRS(Sentence sent) {
		this.sent = sent;
	}
}
