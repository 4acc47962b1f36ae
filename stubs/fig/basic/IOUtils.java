// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.basic;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** Opens UTF-8 files; the "easy" forms return null on failure instead of throwing. */
public class IOUtils {
	public static BufferedReader openInEasy(String path) {
		try {
			return new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}

	public static PrintWriter openOutEasy(String path) {
		try {
			return new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}
}
