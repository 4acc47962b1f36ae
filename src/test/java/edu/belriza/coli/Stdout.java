/*
 * Runs a job with System.out redirected into a UTF-8 buffer and returns the text it printed; the
 * finally block restores the original stream even when the job throws.
 */
package edu.belriza.coli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a program prints on standard output.
 */
public class Stdout {
	public interface Job {
		void run() throws Exception;
	}

	public static String of(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}
}
