package edu.belriza.coli.syntax;

/**
 * A constituency tree of the sentence viewer. Nothing reads its content, so none is kept.
 */
public class ConstTree {
}
