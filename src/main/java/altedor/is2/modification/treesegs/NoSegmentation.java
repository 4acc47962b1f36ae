/*
 * Returns the input sentence as its only segment after setting originalPosition to the identity
 * mapping, so every token keeps its own index.
 */
package altedor.is2.modification.treesegs;

import java.util.ArrayList;
import java.util.List;

import altedor.is2.data.SentenceData09;

public class NoSegmentation implements TreeSegmentation {

	@Override
	public List<SentenceData09> segment(SentenceData09 sent) {
		List<SentenceData09> ret = new ArrayList<SentenceData09>();
		sent.originalPosition = new int[sent.forms.length];
		for (int i = 0; i < sent.originalPosition.length; i++){
			sent.originalPosition[i] = i;
		}
		ret.add(sent);
		return ret;
	}

}
