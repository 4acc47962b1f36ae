package altedor.is2.modification.treesegs;

import java.util.List;

import altedor.is2.data.SentenceData09;

/**
 * Each returned sentence carries originalPosition, which maps its indices back to positions in the
 * input.
 */
public interface TreeSegmentation {
	/** Segments the read tree into segments. */
	List<SentenceData09> segment(SentenceData09 sent);
}
