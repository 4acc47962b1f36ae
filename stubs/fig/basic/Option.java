// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.basic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a public field that fig.exec.Execution sets from "-fieldName value" arguments. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
	String gloss() default "";

	boolean required() default false;
}
