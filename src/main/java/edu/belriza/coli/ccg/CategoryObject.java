package edu.belriza.coli.ccg;

import java.util.HashMap;
import java.util.Map;

/**
 * A CCG category parsed from the C&C markedup notation, e.g. ((S[dcl]{_}\NP{Y}<1>){_}/NP{Z}<2>){_}:
 * {X} is a head variable and <n> a marked argument slot.
 */
public class CategoryObject {

	String atom; // base category of an atomic category, e.g. "S"; null for a complex one
	String feature; // e.g. "dcl", or null
	CategoryObject result; // complex category: result slash argument
	CategoryObject argument;
	char slash;
	String var; // head variable, "_" is the lexical head itself; null if none

	/**
	 * Parses a markedup category. Slashes associate to the left; annotations after a closing
	 * bracket belong to the bracketed category.
	 */
	public static CategoryObject fromCACCats(String s){
		int[] pos = {0};
		CategoryObject cat = parse(s, pos);
		if (pos[0] != s.length())
			throw new IllegalArgumentException(String.format("Bad category %s at %d", s, pos[0]));
		return cat;
	}

	private static CategoryObject parse(String s, int[] pos){
		CategoryObject cat = parseUnit(s, pos);
		while (pos[0] < s.length() && (s.charAt(pos[0]) == '/' || s.charAt(pos[0]) == '\\')){
			CategoryObject complex = new CategoryObject();
			complex.result = cat;
			complex.slash = s.charAt(pos[0]++);
			complex.argument = parseUnit(s, pos);
			cat = complex;
		}
		return cat;
	}

	private static CategoryObject parseUnit(String s, int[] pos){
		CategoryObject cat;
		if (pos[0] < s.length() && s.charAt(pos[0]) == '('){
			pos[0]++;
			cat = parse(s, pos);
			if (pos[0] >= s.length() || s.charAt(pos[0]) != ')')
				throw new IllegalArgumentException(String.format("Bad category %s: ')' expected at %d", s, pos[0]));
			pos[0]++;
		}else{
			cat = new CategoryObject();
			int start = pos[0];
			while (pos[0] < s.length() && "()/\\{}<>[]".indexOf(s.charAt(pos[0])) < 0)
				pos[0]++;
			if (pos[0] == start)
				throw new IllegalArgumentException(String.format("Bad category %s: category expected at %d", s, pos[0]));
			cat.atom = s.substring(start, pos[0]);
			if (pos[0] < s.length() && s.charAt(pos[0]) == '[')
				cat.feature = enclosed(s, pos, ']');
		}
		if (pos[0] < s.length() && s.charAt(pos[0]) == '{')
			cat.var = enclosed(s, pos, '}');
		if (pos[0] < s.length() && s.charAt(pos[0]) == '<')
			enclosed(s, pos, '>'); // the marked slot, which the predicate-argument category leaves out
		return cat;
	}

	// the text between the opening bracket at pos and the next close; pos moves past close
	private static String enclosed(String s, int[] pos, char close){
		int end = s.indexOf(close, pos[0]);
		if (end < 0)
			throw new IllegalArgumentException(String.format("Bad category %s: '%c' expected after %d", s, close, pos[0]));
		String inside = s.substring(pos[0] + 1, end);
		pos[0] = end + 1;
		return inside;
	}

	/**
	 * The co-indexed predicate-argument category, e.g. (S[dcl]\NP_1)/NP_2 or N_1/N_1: head
	 * variables other than the lexical head "_" are numbered from 1 in order of appearance
	 * ("Y*" counts as "Y"); slots are left out.
	 */
	public String toPredArgCat(){
		return toPredArgCat(new HashMap<String,Integer>(), true);
	}

	private String toPredArgCat(Map<String,Integer> var2index, boolean top){
		String s;
		if (atom != null)
			s = feature == null ? atom : atom + "[" + feature + "]";
		else
			s = result.toPredArgCat(var2index, false) + slash + argument.toPredArgCat(var2index, false);
		if (var == null || var.equals("_"))
			return atom != null || top ? s : "(" + s + ")";
		String v = var.replace("*", "");
		Integer index = var2index.get(v);
		if (index == null){
			index = var2index.size() + 1;
			var2index.put(v, index);
		}
		return (atom != null ? s : "(" + s + ")") + "_" + index;
	}
}
