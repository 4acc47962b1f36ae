package edu.belriza.coli.treeapprox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeApproxParserTest {

	private static final String SDP = "#20001001\n"
			+ "1\tJohn\tjohn\tNNP\t-\t-\tARG1\n"
			+ "2\tsleeps\tsleep\tVBZ\t+\t+\t_\n"
			+ "3\t.\t.\t.\t-\t-\t_\n"
			+ "\n"
			+ "#20001002\n"
			+ "1\tMary\tmary\tNNP\t-\t-\tARG1\t_\n"
			+ "2\treads\tread\tVBZ\t+\t+\t_\t_\n"
			+ "3\told\told\tJJ\t-\t+\t_\t_\n"
			+ "4\tbooks\tbook\tNNS\t-\t-\tARG2\tARG1\n"
			+ "\n"
			+ "#20001003\n"
			+ "1\tRain\train\tNN\t-\t-\tARG1\n"
			+ "2\tfalls\tfall\tVBZ\t+\t+\t_\n"
			+ "\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TreeApproxParser.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void learnsTheTrainingSentencesAndTheReloadedModelParsesTheSame() throws Exception {
		File data = tmp.newFile("train.sdp");
		Files.write(data.toPath(), SDP.getBytes(StandardCharsets.UTF_8));
		String d = data.getPath(), model = new File(tmp.getRoot(), "m.mdl").getPath();
		File p1 = new File(tmp.getRoot(), "p1.sdp"), p2 = new File(tmp.getRoot(), "p2.sdp");

		String trained = run("sdp", "dfs", "false", "both", "level", "-train", d, "-test", d, "-eval", d,
				"-out", p1.getPath(), "-model", model, "-i", "10", "-hsize", "100003", "-cores", "1");
		String last = trained.substring(trained.lastIndexOf("EVALUATION PERFORMANCE"));
		assertTrue(last, last.contains("LP : LR : LF :LCompl = 100.00 : 100.00 : 100.00 : 100.00"));

		run("sdp", "dfs", "false", "both", "level", "-test", d, "-eval", d, "-out", p2.getPath(), "-model", model);
		assertArrayEquals(Files.readAllBytes(p1.toPath()), Files.readAllBytes(p2.toPath()));
	}
}
