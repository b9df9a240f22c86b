/*
 * Part of the stand-in R/3 system behind the SAP JCo stand-in (see JCO.java):
 * one R/3 table, kept as a plain-text file of the data folder.
 * File format: lines starting with '#' are comments (those before the header are
 * kept when the table is written back), the first other line names
 * the fields (tab-separated), every further line is a row (tab-separated values,
 * missing trailing values are blank).
 */
package stubs.r3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class R3Table {
	private final String name;
	private final List<String> fields = new ArrayList<String>();
	private final List<String[]> rows = new ArrayList<String[]>();
	private final List<String> comments = new ArrayList<String>();

	public R3Table(String name, String[] fields) {
		this.name = name;
		this.fields.addAll(Arrays.asList(fields));
	}

	public static R3Table read(String name, Reader source) throws IOException {
		BufferedReader in = new BufferedReader(source);
		R3Table table = null;
		List<String> comments = new ArrayList<String>();
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("#") && table == null) {
				comments.add(line);
				continue;
			}
			if (line.startsWith("#") || (table == null && line.trim().length() == 0)) {
				continue;
			}
			if (table == null) {
				String[] header = line.split("\t");
				for (int i = 0; i < header.length; i++) {
					header[i] = header[i].trim().toUpperCase();
				}
				table = new R3Table(name, header);
				table.comments.addAll(comments);
				continue;
			}
			if (line.length() == 0) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			String[] row = new String[table.fields.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = i < cells.length ? rtrim(cells[i]) : "";
			}
			table.rows.add(row);
		}
		if (table == null) {
			throw new IOException("Table " + name + " has no header line");
		}
		return table;
	}

	public synchronized void write(File file) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			for (String comment : comments) {
				out.write(comment);
				out.write('\n');
			}
			out.write(join(fields.toArray(new String[fields.size()])));
			out.write('\n');
			for (String[] row : rows) {
				out.write(join(row));
				out.write('\n');
			}
		} finally {
			out.close();
		}
	}

	private static String join(String[] values) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append('\t');
			}
			b.append(values[i]);
		}
		return b.toString();
	}

	/** ABAP character fields ignore trailing blanks. */
	public static String rtrim(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	public String getName() {
		return name;
	}

	public List<String> getFields() {
		return fields;
	}

	public int fieldIndex(String field) {
		return fields.indexOf(field.toUpperCase());
	}

	/** A snapshot of the rows. */
	public synchronized List<String[]> getRows() {
		List<String[]> copy = new ArrayList<String[]>(rows.size());
		for (String[] row : rows) {
			copy.add(row.clone());
		}
		return copy;
	}

	public synchronized void setRows(List<String[]> newRows) {
		rows.clear();
		for (String[] row : newRows) {
			rows.add(row.clone());
		}
	}

	/** The rows whose fields equal the given values (field, value, field, value ...). */
	public synchronized List<String[]> select(String... keyValues) {
		List<String[]> result = new ArrayList<String[]>();
		for (String[] row : rows) {
			if (matches(row, keyValues)) {
				result.add(row.clone());
			}
		}
		return result;
	}

	/** Deletes the rows whose fields equal the given values; returns how many. */
	public synchronized int delete(String... keyValues) {
		int count = 0;
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (matches(rows.get(i), keyValues)) {
				rows.remove(i);
				count++;
			}
		}
		return count;
	}

	public synchronized void insert(String[] row) {
		if (row.length != fields.size()) {
			throw new IllegalArgumentException("Row of " + row.length + " values for " + fields.size() + " fields of " + name);
		}
		String[] copy = new String[row.length];
		for (int i = 0; i < row.length; i++) {
			copy[i] = row[i] == null ? "" : rtrim(row[i]);
		}
		rows.add(copy);
	}

	public String value(String[] row, String field) {
		int i = fieldIndex(field);
		if (i < 0) {
			throw new IllegalArgumentException("No field " + field + " in " + name);
		}
		return row[i];
	}

	private boolean matches(String[] row, String[] keyValues) {
		for (int k = 0; k + 1 < keyValues.length; k += 2) {
			if (!row[fieldIndex(keyValues[k])].equals(rtrim(keyValues[k + 1]))) {
				return false;
			}
		}
		return true;
	}
}
