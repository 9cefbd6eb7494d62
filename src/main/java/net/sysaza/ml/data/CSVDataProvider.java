/*
 * Reads a whole CSV file into memory as a list of maps, one per data row, keyed by the header
 * names of the first row. The static factory opens the reader and parser, then parses every row at
 * once. After that, size, iteration, unique-value lookup and indexed removal all work on that
 * list. The pull methods hasNext and nextRecord report no records, so rows are reached through the
 * iterator.
 */
package net.sysaza.ml.data;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVDataProvider extends DataProvider implements AutoCloseable {

    // Private Constructor
    private CSVDataProvider(String path) {
        super(path);
        this.path = path;
    }

    // Fields
    private String path;
    private Reader reader;
    private CSVParser parser;
    private List<Map<String, String>> data;

    // Creation -------------

    public static CSVDataProvider from(String path) throws IOException {
        var o = new CSVDataProvider(path);
        o.path = path;
        // The parser is created here, so parseData must run after this.
        o.obtainHandles();
        o.parseData();
        return o;
    }

    private void obtainHandles() throws IOException {
        reader = Files.newBufferedReader(Paths.get(path));
        // The first row becomes header names rather than data, header lookups ignore case, and
        // values are trimmed of surrounding whitespace.
        parser = new CSVParser(reader, CSVFormat.DEFAULT
                .withFirstRecordAsHeader()
                .withIgnoreHeaderCase()
                .withTrim());
    }

    private void parseData() {
        data = new ArrayList<>();
        // Iterating consumes the parser, so this list becomes the only copy of the rows.
        for (CSVRecord record : parser) {
            data.add(record.toMap());
        }
    }

    // Get -------------------

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public List<String> getKeys() {
        return parser.getHeaderNames();
    }

    @Override
    public List<String> getUniqueValuesFor(String key) {
        // The HashSet drops duplicates, so the returned order is not defined. Rows whose map lacks
        // the key give null and are skipped.
        Set<String> vals = new HashSet<>();
        for (var record : this) {
            var val = record.get(key);
            if (val != null) {
                vals.add(val);
            }
        }
        return new ArrayList<>(vals);
    }

    @Override
    public Map<String, String> getAndRemove(int idx) {
        // Later rows shift down one index. An index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        return data.remove(idx);
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Map<String, String> nextRecord() {
        return null;
    }

    // Misc ----------------

    @Override
    public Iterator<Map<String, String>> iterator() {
        return data.iterator();
    }

    // Implementation -------

    @Override
    public void close() throws Exception {
        parser.close();
        reader.close();
    }

}
