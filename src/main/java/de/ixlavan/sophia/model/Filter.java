package de.ixlavan.sophia.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Equality conditions on columns, joined by AND or OR; filters nest. The values become selection
 * arguments.
 */
public class Filter {
	public enum Type {
		AND, OR
	}

	private final Type type;
	private final List<String> terms = new LinkedList<>();
	private final List<String> arguments = new LinkedList<>();

	public Filter(Type type) {
		this.type = type;
	}

	public Filter add(String column, Object value) {
		terms.add(column + " = ?");
		arguments.add(String.valueOf(value));
		return this;
	}

	/** A null or empty filter adds nothing. */
	public Filter add(Filter filter) {
		if(filter != null && !filter.terms.isEmpty()) {
			terms.add("(" + filter.getSelection() + ")");
			arguments.addAll(filter.arguments);
		}
		return this;
	}

	public String getSelection() {
		return terms.isEmpty() ? null : String.join(" " + type + " ", terms);
	}

	public String[] getSelectionArgs() {
		return arguments.toArray(new String[0]);
	}
}
