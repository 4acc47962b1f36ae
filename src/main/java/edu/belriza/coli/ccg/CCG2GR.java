package edu.belriza.coli.ccg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The grammatical relation templates of one plain category, keyed by argument slot, e.g.
 * "2 dobj %l %f" for slot 2 of (S[dcl]\NP)/NP.
 */
public class CCG2GR {

	String _plainCat;
	Map<Integer,List<String>> slot2templates = new TreeMap<Integer,List<String>>();

	public CCG2GR(String plainCat){
		_plainCat = plainCat;
	}

	public void addTemplate(int slot, String template){
		List<String> templates = slot2templates.get(slot);
		if (templates == null){
			templates = new ArrayList<String>();
			slot2templates.put(slot, templates);
		}
		templates.add(template);
	}

	/** the plain category and its templates in slot order, tab separated */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(_plainCat);
		for (List<String> templates : slot2templates.values())
			for (String template : templates)
				sb.append('\t').append(template);
		return sb.toString();
	}

	/** A GR template of the markedup file. */
	public static class GRTemplate {
		/** word classes of the markedup file: "=name" to the words listed after it */
		public static Map<String,Set<String>> constraintWords = new HashMap<String,Set<String>>();
	}
}
