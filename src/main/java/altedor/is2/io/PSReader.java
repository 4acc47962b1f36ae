/*
 * Reader contract: call startReading with a file and extra arguments, then getNext for successive
 * PSTree objects.
 */
package altedor.is2.io;

import altedor.is2.data.PSTree;

public interface PSReader {

	public void startReading(String file, String[] extra);

	public PSTree getNext();

	
}
