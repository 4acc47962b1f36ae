package edu.belriza.coli.ccg;

/**
 * One entry of a C&C markedup file: a plain category with its co-indexed predicate-argument
 * category and, optionally, an adjusted one.
 */
public class CategoryInterpretation {

	String _plainCat;
	public String _indexedCat;
	public String _adjustedCat;

	public CategoryInterpretation(String plainCat){
		_plainCat = plainCat;
	}

	/** plain, indexed and (if any) adjusted category, tab separated */
	@Override
	public String toString(){
		return _plainCat + "\t" + _indexedCat + (_adjustedCat == null ? "" : "\t" + _adjustedCat);
	}
}
