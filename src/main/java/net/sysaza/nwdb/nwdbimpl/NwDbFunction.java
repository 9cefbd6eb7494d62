/*
 * Holds a SQL function name with argument strings that are already rendered, and prints them as a
 * call. Arguments are joined by the delimiter and one space, with a comma as the default. So
 * COALESCE with a and b gives COALESCE(a, b), and an empty list gives COALESCE().
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class NwDbFunction {
	private final String function;
	private final List<String> args;
	private final String delimiter;

	public NwDbFunction(String function, List<String> args) {
		super();
		this.function = function;
		this.args = args;
		this.delimiter = ",";
	}

	public NwDbFunction(String function, List<String> args, String delimiter) {
		super();
		this.function = function;
		this.args = args;
		this.delimiter = delimiter;
	}

	/**
	 * The argument list is shared with the source, not copied.
	 */
	public NwDbFunction(NwDbFunction otherFunction) {
		Objects.requireNonNull(otherFunction, "Function parameter is null in NwDbFunction constructor!");

		this.function = otherFunction.getFunction();
		this.args = otherFunction.getArgs();
		this.delimiter = otherFunction.getDelimiter();
	}

	public StringBuilder toPostgresStringBuilder() {
		StringBuilder result = new StringBuilder(function);
		result.append("(");

		boolean first = true;
		// The first flag puts the delimiter only between arguments, never before the first.
		for (String arg : args) {
			if (first) {
				result.append(arg);
				first = false;
			} else {
				result.append(delimiter).append(" ").append(arg);
			}

		}

		result.append(")");

		return (result);
	}

	public String getFunction() {
		return function;
	}

	public List<String> getArgs() {
		return args;
	}

	public String getDelimiter() {
		return delimiter;
	}

	@Override
	public String toString() {
		return (toPostgresStringBuilder().toString());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return (false);
		}

		NwDbFunction otherFunction = (NwDbFunction) o;
		// The delimiter is ignored, so two calls that differ only in delimiter are equal and hash
		// alike.
		return (StringUtils.equals(function, otherFunction.function) && args.equals(otherFunction.args));
	}

	@Override
	public int hashCode() {
		return (Objects.hash(function, args));
	}
}
