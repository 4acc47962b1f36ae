// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.exec;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import fig.basic.Option;

/**
 * Sets the {@link Option} fields of each object from "-fieldName value" arguments, then runs it. A value may
 * span several words up to the next "-name"; a bare boolean flag means true.
 */
public class Execution {
	public static void run(String[] args, Object... objects) {
		Map<String, String> given = new LinkedHashMap<String, String>();
		String name = null;
		for (String arg : args) {
			if (arg.matches("--?[A-Za-z].*")) {
				name = arg.replaceFirst("^--?", "");
				given.put(name, null);
			} else if (name == null) {
				fail("unexpected argument: " + arg, objects);
			} else {
				String old = given.get(name);
				given.put(name, old == null ? arg : old + " " + arg);
			}
		}
		Set<String> fields = new HashSet<String>();
		for (Object o : objects)
			for (Field f : o.getClass().getFields())
				if (f.isAnnotationPresent(Option.class))
					fields.add(f.getName());
		for (String key : given.keySet())
			if (!fields.contains(key))
				fail("unknown option: -" + key, objects);
		try {
			for (Object o : objects) {
				for (Field f : o.getClass().getFields()) {
					Option opt = f.getAnnotation(Option.class);
					if (opt == null)
						continue;
					if (!given.containsKey(f.getName())) {
						if (opt.required())
							fail("missing required option: -" + f.getName(), objects);
						continue;
					}
					f.set(o, convert(f, given.get(f.getName())));
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			fail("bad option value: " + e.getMessage(), objects);
		}
		for (Object o : objects)
			((Runnable) o).run();
	}

	private static Object convert(Field f, String value) {
		Class<?> t = f.getType();
		if (t == boolean.class || t == Boolean.class) {
			if (value == null || value.equals("true"))
				return true;
			if (value.equals("false"))
				return false;
			throw new IllegalArgumentException("-" + f.getName() + " takes true or false, not " + value);
		}
		if (value == null)
			throw new IllegalArgumentException("-" + f.getName() + " needs a value");
		if (t == int.class || t == Integer.class)
			return Integer.parseInt(value);
		if (t == double.class || t == Double.class)
			return Double.parseDouble(value);
		return value;
	}

	private static void fail(String message, Object... objects) {
		System.err.println(message);
		StringBuilder usage = new StringBuilder("usage:");
		for (Object o : objects)
			for (Field f : o.getClass().getFields()) {
				Option opt = f.getAnnotation(Option.class);
				if (opt == null)
					continue;
				Object def = null;
				try {
					def = f.get(o);
				} catch (IllegalAccessException e) {
				}
				usage.append("\n  -").append(f.getName()).append(" <").append(f.getType().getSimpleName()).append(">")
						.append(opt.required() ? " (required)" : " (default " + def + ")")
						.append(opt.gloss().isEmpty() ? "" : ": " + opt.gloss());
			}
		System.err.println(usage);
		System.exit(1);
	}
}
