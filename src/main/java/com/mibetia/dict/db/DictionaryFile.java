package com.mibetia.dict.db;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The dictionary file, read whole into memory. It is UTF-8 text: the first line is the build date
 * (yyyy-MM-dd'T'HH:mm:ssZ); a line starting with '#' begins the next language (index 0, then 1);
 * every other non-empty line is one entry of five tab-separated fields: word, preWord, word type,
 * phonetic, and the meanings separated by '|'. Each language's entries are sorted by word, ignoring
 * case.
 */
public class DictionaryFile {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Date date;
    /**
     * One list per '#' line, in file order; each entry is its split fields.
     */
    private final List<List<String[]>> languages = new ArrayList<List<String[]>>();

    public DictionaryFile(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            // Locale.US keeps the date parse independent of the device locale; a ParseException
            // becomes an IOException below.
            date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(reader.readLine());
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    languages.add(new ArrayList<String[]>());
                } else if (!line.isEmpty()) {
                    // The -1 limit keeps trailing empty fields, so an entry with empty phonetic
                    // and meanings still has the five fields getEntry's callers read. An entry
                    // before the first '#' line has no language to go into.
                    languages.get(languages.size() - 1).add(line.split("\t", -1));
                }
            }
        } catch (ParseException ex) {
            throw new IOException("Bad build date in " + path, ex);
        } finally {
            // Closed even when the date fails to parse.
            reader.close();
        }
    }

    public Date getDate() {
        return date;
    }

    /**
     * The position of the first word at or after term (ignoring case), or -1 if there is none; with
     * exact, -1 unless that word equals term.
     */
    public int indexOf(String term, MatchType type, boolean exact, int dict) throws IOException {
        int index = find(term, dict);
        // find gives the word count when there is no word at or after term.
        if (index == getWordCount(dict) || exact && !getWord(index, dict).equalsIgnoreCase(term)) {
            return -1;
        }
        return index;
    }

    /** Nothing to release: the data goes with the object, so readers still holding it finish safely. */
    public void close() {
    }

    int getWordCount(int dict) {
        return languages.get(dict).size();
    }

    /** The entry's fields: word, preWord, word type, phonetic, meanings. */
    String[] getEntry(int index, int dict) {
        return languages.get(dict).get(index);
    }

    String getWord(int index, int dict) {
        return getEntry(index, dict)[0];
    }

    /** The position of the first word at or after term, ignoring case; the word count if none. */
    int find(String term, int dict) {
        int low = 0;
        int high = getWordCount(dict);
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            // Lower bound: with equal words, the first is returned; this depends on the
            // case-ignoring sort of the file.
            if (String.CASE_INSENSITIVE_ORDER.compare(getWord(mid, dict), term) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
