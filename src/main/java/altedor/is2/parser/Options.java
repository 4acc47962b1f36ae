package altedor.is2.parser;

import altedor.is2.util.OptionsSuper;

/**
 * The parser's command line: -train F -test F -eval G -out F -model M -more_features SPEC -cores N
 * -hsize N -i N -len N -decodeTH D -format N -label -stack -decode proj. Other arguments are
 * ignored.
 */
public final class Options extends OptionsSuper {

	public Options(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-train")) {
				train = true;
				trainfile = args[++i];
			} else if (a.equals("-test")) {
				test = true;
				testfile = args[++i];
			} else if (a.equals("-eval")) {
				eval = true;
				goldfile = args[++i];
			} else if (a.equals("-out")) {
				outfile = args[++i];
			} else if (a.equals("-model")) {
				modelName = args[++i];
			} else if (a.equals("-more_features")) {
				moreFeatures = args[++i];
			} else if (a.equals("-cores")) {
				cores = Integer.parseInt(args[++i]);
			} else if (a.equals("-hsize")) {
				hsize = Integer.parseInt(args[++i]);
			} else if (a.equals("-i")) {
				numIters = Integer.parseInt(args[++i]);
			} else if (a.equals("-len")) {
				maxLen = Integer.parseInt(args[++i]);
			} else if (a.equals("-decodeTH")) {
				decodeTH = Double.parseDouble(args[++i]);
			} else if (a.equals("-format")) {
				formatTask = Integer.parseInt(args[++i]);
			} else if (a.equals("-label")) {
				label = true;
			} else if (a.equals("-stack")) {
				stack = true;
			} else if (a.equals("-decode")) {
				decodeProjective = args[++i].equals("proj");
			}
		}
	}
}
