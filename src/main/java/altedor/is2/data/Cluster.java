package altedor.is2.data;

/**
 * Word-cluster table of the parser. This project uses no word clusters, so it holds nothing.
 */
public class Cluster {

}
