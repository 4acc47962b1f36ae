package edu.belriza.coli.io;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WSJReader {
	private BufferedReader inputReader;//read pos tagging input
	
	public WSJReader() {}
	
    /**
     * If opening fails, the error is thrown on; initReader does the same.
     */
    public WSJReader(String file) {
        try {
        	inputReader = new BufferedReader(new InputStreamReader(new
        	FileInputStream(file), "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
	
    public void initReader(String file) {
        try {
        	inputReader = new BufferedReader(new InputStreamReader(new
        	FileInputStream(file), "UTF-8"));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

	//read one sentence; a sentence ends with an empty line or a ==== line
	public List<Pair<String, String>> readSent() {
		List<Pair<String, String>> sent = new ArrayList<Pair<String, String>>();
		String line;
		
		boolean startRead = false;
		try {
			while ((line = inputReader.readLine()) != null) {

				line = line.trim();
				if (line.equals("")){
					if (startRead) {
						return sent;
					}
				} else if (line.startsWith("====")) {
					if (startRead) {
						return sent;
					}
				} else {	
					startRead = true;	
					
					// strip the brackets around a chunk
					if (line.startsWith("[ ")) {
						line = line.substring(2, line.length()-2);
					}

					sent.addAll(extractLine(line));
				}
			}
			return sent;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sent;
	}
	
	//split one line into word/pos pairs
	public List<Pair<String, String>> extractLine(String line) {
		List<Pair<String, String> > wordPosPairs = new ArrayList<Pair<String, String> >();
		String[] wordPosArray = line.split("\\s+");
		for (int i = 0; i < wordPosArray.length; i++) {
			// Every token needs a "/". The tag is what comes after the last one and the word is
			// the rest, so "3\/4/CD" (a slash escaped in the word) gives word "3\/4" and tag "CD".
			int index = wordPosArray[i].lastIndexOf("/");
			System.out.println(wordPosArray[i]);
			String word = wordPosArray[i].substring(0, index);
			String pos = wordPosArray[i].substring(index + 1);
			
			Pair<String, String> wordPosPair = new Pair<String, String>(word, pos);
			wordPosPairs.add(wordPosPair);
		}
		return wordPosPairs;
	}
	//read all files in a directory
	public List<List<Pair<String, String>>> readDirectory(String path) {
		List<List<Pair<String, String> > > sents = new ArrayList<List<Pair<String,String>>>();
		
		File filepath = new File(path);
		if (filepath.isDirectory()) {
				for (String newFilePath : filepath.list()) {
					newFilePath = path + "/" + newFilePath;
					List<List<Pair<String, String> > > childSents = readDirectory(newFilePath);
					if (childSents.size() != 0) {
						sents.addAll(childSents);
					}
				}
				return sents;
		} else {
			initReader(path);
			LogInfo.logs("Log file %s", path);
			List<Pair<String, String> > sent; 
			while (true) {
				sent = readSent();
				if (sent.size() == 0)
					break;
				sents.add(sent);
			}
			try {
				inputReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sents;
		}
	}
	
	public void readAllSents(String path) {
		List<List<Pair<String, String> > > sents = readDirectory(path);
		LogInfo.logs("There are totally %d sents.", sents.size());
		for (int i = 0; i < 4 && i < sents.size(); i++) {
			List<Pair<String, String>> sent = sents.get(i);
			for (Pair<String, String> wordPOS : sent) {
				LogInfo.logs("%s/%s", wordPOS.getFirst(), wordPOS.getSecond());
			}
		}
		
	}
	
	public static void main(String[] args) {
		WSJReader wsj = new WSJReader();
		//read all the sentences under the path
		wsj.readDirectory("eng-pos/wsj");
	}
}
