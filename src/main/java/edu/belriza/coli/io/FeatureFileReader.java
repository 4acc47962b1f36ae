package edu.belriza.coli.io;

import fig.basic.LogInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * This class is used for extracting the features of a sentence
 * from [....].feat. 
 */

public class FeatureFileReader extends CommonReader {
	
	/* For example, <tag=([^|]*)|||> */
	private String regex; 
	
	public FeatureFileReader(){
		
	}
	
	public FeatureFileReader(String file) {
		super(file);
	}

	public FeatureFileReader(String file, String regex_) {
		super(file);
		regex = regex_;
	}

	/**
	 * Reads the next line and returns capture group 1 of the first match of regex, or null when
	 * nothing matches or no line is left. Requires regex from the three-argument constructor.
	 */
	public String getMatcher() {
		String line = null;
		try {
			line = inputReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (line == null)
			return null;
		String result = null;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(line);
		if (matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}
	
	/**
	 * A line "a b f1_f2" becomes [a, b, f1, f2]. Whitespace fields after the third are ignored.
	 */
	public String[] extractLine(String line){
		assert inputReader != null;
		String parts[] = line.split("\\s");
		String baseFeatures[] = parts[2].split("_");
		assert parts.length >= 3;
		String tokens[] = new String[baseFeatures.length + 2];
		tokens[0] = parts[0];
		tokens[1] = parts[1];
		for (int i = 0; i < baseFeatures.length; i ++) {
			tokens[i + 2] = baseFeatures[i];
		}
		return tokens;
	}

	public List<String[]> readSent() {
		List<String[]> sent = new ArrayList<String[]>();
		try {
			String line;

			while ((line = inputReader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0)
					break;
				String tokFeats[] = extractLine(line);
				sent.add(tokFeats);
			}
		} catch (IOException e) {
			LogInfo.logs("Error happened when reading line %d", lineNumber);
			e.printStackTrace();
			// On an IOException, the tokens read so far are returned.
			return sent;
		}
		return sent;
	}
	
	/**
	 * Stops at the first empty sentence, so two blank lines in a row end reading.
	 */
	public List<List<String[]>> readAll() {
		List<List<String[]>> sents = new ArrayList<List<String[]>>();
		while(true){
			List<String[]> sent = readSent();
			if(sent.size()==0)
				return sents;
			sents.add(sent);
		}
	}

	public static void main(String args[]){
		FeatureFileReader reader = new FeatureFileReader("test.txt", "UUni0=([^\t]*)");
		System.out.println(reader.getMatcher());
	} 

}
