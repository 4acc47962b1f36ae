/*
 * Records one coordination annotation: a word and its position, the positions and strings of its
 * coordinates, the arc direction between them, and whether all those arcs are present. The dual
 * decomposition tester uses the word position as the arc's row and the coordinate positions as
 * columns for WORD2COORD, and the reverse for COORD2WORD. The trainer counts instances by allArc.
 */
package edu.belriza.coli.dualdecomp;

import java.util.List;

public class GeneralizedCoordination {
	public static enum Direction{WORD2COORD,COORD2WORD};
	
	int wordPosition;
	String word;
	List<String> coords;
	List<Integer> coordPositions;
	Direction direction;
	boolean allArc;
	/**
	 * coordPositions and coords are parallel lists, matched by index.
	 */
	public GeneralizedCoordination(int wordPosition,String word,List<Integer> coordPositions,List<String> coords,Direction direction,boolean allArc){
		this.wordPosition=wordPosition;
		this.word=word;
		this.coords=coords;
		this.coordPositions=coordPositions;
		this.direction=direction;
		this.allArc=allArc;
	}
	// Getter
	public int getWordPosition(){
		return wordPosition;
	}
	public String getWord(){
		return word;
	}
	public List<String> getCoords(){
		return coords;
	}
	public List<Integer> getCoordPositions(){
		return coordPositions;
	}
	public Direction getDirection(){
		return direction;
	}
	public boolean isAllArc(){
		return allArc;
	}
	
	@Override
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append("{");
		sb.append(wordPosition);
		sb.append("-");
		sb.append(word);
		sb.append("}\t");
		if(direction==Direction.WORD2COORD)
			sb.append("->");
		else
			sb.append("<-");
		sb.append("\t{");
		sb.append(coordPositions.get(0));
		sb.append("-");
		sb.append(coords.get(0));
		for(int i=1;i<coords.size();i++){
			sb.append("|");
			sb.append(coordPositions.get(i));
			sb.append("-");
			sb.append(coords.get(i));
		}
		sb.append("}\t");
		if(allArc)
			sb.append("1");
		else
			sb.append("-1");
		return sb.toString();
	}
}
