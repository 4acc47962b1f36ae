package edu.belriza.coli.mrs.mrs.implementations;

import java.util.ArrayList;
import java.util.List;

import edu.belriza.coli.mrs.mrs.utils.Label;
import edu.belriza.coli.mrs.mrs.utils.Span;

/**
 * An elementary predication: predicate name, roles and the character span it covers.
 */
public class Relation {

	public String name;
	public List<Label> labels = new ArrayList<>();
	public Span span;

	public Relation(String name, Span span) {
		this.name = name;
		this.span = span;
	}
}
