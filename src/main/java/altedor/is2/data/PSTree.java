package altedor.is2.data;

/**
 * A phrase-structure tree, as returned by a PSReader.
 */
public class PSTree {

}
