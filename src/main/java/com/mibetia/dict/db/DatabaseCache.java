package com.mibetia.dict.db;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.DatabaseManager;
import com.mibetia.dict.data.Section;
import com.mibetia.dict.model.Translation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

/**
 * Lookups in the open DictionaryFile, answered as Translation rows. The last rows read per language
 * are kept in a small cache. The Handler forms run one at a time on a background thread, in the
 * order they were asked, and post their answer to the given Handler.
 */
public class DatabaseCache {

    public enum LookupMode {
        Suggestion, WordTap, Simple
    }

    /**
     * Created eagerly when the class loads.
     */
    private static final DatabaseCache instance = new DatabaseCache();

    /**
     * Rows kept per language before the least recently used is dropped.
     */
    private static final int CACHE_SIZE = 256;
    /** At most this many rows answer a smart search (and are counted for its badge). */
    private static final int MAX_MATCHES = 200;

    /**
     * Index 0 or 1 is the language; every access holds the lock on this list.
     */
    private final List<Map<Integer, Translation>> rows = new ArrayList<Map<Integer, Translation>>();

    /**
     * One thread, so lookups run in the order asked; as a daemon it never keeps the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DatabaseCache");
            thread.setDaemon(true);
            return thread;
        }
    });

    private DatabaseCache() {
        for (int i = 0; i < 2; i++) {
            // Access order: every get moves the row to the end, so removeEldestEntry drops the
            // least recently used once a put makes 257.
            rows.add(new LinkedHashMap<Integer, Translation>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, Translation> eldest) {
                    return size() > CACHE_SIZE;
                }
            });
        }
    }

    public static DatabaseCache getInstance() {
        return instance;
    }

    private DictionaryFile database() {
        return DatabaseManager.getInstance().getDatabase();
    }

    public int getWordCount(int lang) {
        return database().getWordCount(lang);
    }

    /** The entry at position id of language lang, or null if there is none. */
    public Translation getTranslation(int id, int lang) {
        DictionaryFile db = database();
        if (lang < 0 || lang > 1 || id < 0 || id >= db.getWordCount(lang)) {
            return null;
        }
        // The lock is also needed for reads: a get on an access-ordered map reorders it.
        synchronized (rows) {
            Translation t = rows.get(lang).get(id);
            if (t == null) {
                String[] fields = db.getEntry(id, lang);
                t = new Translation();
                t.setId(id);
                t.setLangIndex(lang);
                t.setWord(fields[0]);
                t.setPreWord(orNull(fields[1]));
                t.setWordType(orNull(fields[2]));
                t.setPhonetic(orNull(fields[3]));
                // The split takes a regex, so the '|' is escaped; an empty meanings field still
                // gives one empty meaning.
                for (String meaning : fields[4].split("\\|")) {
                    t.getMeanings().add(meaning);
                }
                t.setSource(Translation.SourceType.SourceDictionary);
                rows.get(lang).put(id, t);
            }
            return t;
        }
    }

    /** One section per first letter, labelled with that letter upper-cased. */
    public List<Section> getSections(int lang) {
        DictionaryFile db = database();
        List<Section> sections = new ArrayList<Section>();
        int count = db.getWordCount(lang);
        // start is the 0-based first word of the current run; Section takes it 1-based.
        int start = 0;
        for (int i = 1; i <= count; i++) {
            char first = Character.toUpperCase(db.getWord(start, lang).charAt(0));
            // i == count closes the last run. E.g. "apple", "Axe", "bee" give A (start 1, size 2)
            // and B (start 3, size 1); an empty list gives no sections.
            if (i == count || Character.toUpperCase(db.getWord(i, lang).charAt(0)) != first) {
                sections.add(new Section(start + 1, i - start, String.valueOf(first)));
                start = i;
            }
        }
        return sections;
    }

    /** Posts the position of the first word at or after text (the last word if none) as "wordIndex". */
    public void findWord(final String text, final int lang, final Handler h) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                DictionaryFile db = database();
                Message msg = h.obtainMessage();
                Bundle data = new Bundle();
                // find gives the word count when every word sorts before text; the min turns it
                // into the last position, e.g. 99 of 100 words.
                data.putInt("wordIndex", Math.min(db.find(text, lang), db.getWordCount(lang) - 1));
                msg.setData(data);
                h.sendMessage(msg);
            }
        });
    }

    /**
     * WordTap: the entry for a tapped word, as a list of at most one (see wordTap). Otherwise the
     * same matches as the Handler form, at most max.
     */
    public List<Translation> search(String word, int lang, int max, LookupMode mode) {
        // WordTap ignores max.
        return mode == LookupMode.WordTap ? wordTap(word, lang) : matches(word, lang, max, true);
    }

    /** Posts the entries whose word starts with text, then those that contain it elsewhere. */
    public void search(final String text, final int lang, final Handler h, LookupMode mode) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Always MAX_MATCHES rows at most, prefix matches first.
                h.sendMessage(h.obtainMessage(0, matches(text, lang, MAX_MATCHES, true)));
            }
        });
    }

    /** Posts the number of entries the Handler form of search would give as arg1. */
    public void countMatches(final String text, final int lang, final Handler h, LookupMode mode) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The same search as the Handler form of search, so the count never exceeds
                // MAX_MATCHES.
                h.sendMessage(h.obtainMessage(0, matches(text, lang, MAX_MATCHES, true).size(), 0));
            }
        });
    }

    /**
     * Posts the entries whose word holds word as a whole word inside a longer phrase, e.g. "house"
     * gives "house party" and "the White House" but not "housewife" nor "house" itself.
     */
    public void searchPhrases(final String word, final int lang, final Handler h) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                DictionaryFile db = database();
                String query = lower(word);
                // Pattern.quote makes characters such as '.' literal; the lookarounds require no
                // letter or digit on either side.
                Pattern pattern = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(query) + "(?![\\p{L}\\p{N}])");
                List<Translation> phrases = new ArrayList<Translation>();
                // Scans every entry of the language.
                for (int i = 0; i < db.getWordCount(lang); i++) {
                    String phrase = lower(db.getWord(i, lang));
                    // Both sides are lower-cased, which is why "the White House" matches "house".
                    if (!phrase.equals(query) && pattern.matcher(phrase).find()) {
                        phrases.add(getTranslation(i, lang));
                    }
                }
                h.sendMessage(h.obtainMessage(0, phrases));
            }
        });
    }

    /** Up to max entries of lang (-1: language 0, then 1) whose word starts with query. */
    public List<Translation> findTranslations(String query, int lang, int max, LookupMode mode) {
        List<Translation> result = new ArrayList<Translation>();
        if (!TextUtils.isEmpty(query)) {
            for (int l = 0; l < 2; l++) {
                if (lang == -1 || lang == l) {
                    // Each language gets only what is left of max, so with -1 language 1 fills
                    // what language 0 leaves; no inner matches here.
                    result.addAll(matches(query, l, max - result.size(), false));
                }
            }
        }
        return result;
    }

    /**
     * Only the cache is emptied; rows are read from the file again on the next lookup.
     */
    public void release(int lang) {
        synchronized (rows) {
            rows.get(lang).clear();
        }
    }

    public void saveLastLanguage(int lang) {
        AppSettings.getInstance().setActualLang(lang);
    }

    public void clear() {
        release(0);
        release(1);
    }

    public void close() {
        DatabaseManager.getInstance().close();
    }

    /** Words starting with text (ignoring case), then, with inner, words holding it further in. */
    private List<Translation> matches(String text, int lang, int max, boolean inner) {
        DictionaryFile db = database();
        String query = lower(text);
        int count = db.getWordCount(lang);
        List<Translation> result = new ArrayList<Translation>();
        // The list is sorted ignoring case, so every word starting with text follows find's
        // position in one run.
        for (int i = db.find(text, lang); i < count && result.size() < max && lower(db.getWord(i, lang)).startsWith(query); i++) {
            result.add(getTranslation(i, lang));
        }
        for (int i = 0; inner && i < count && result.size() < max; i++) {
            String word = lower(db.getWord(i, lang));
            // Words starting with query were added by the first loop; skipping them avoids
            // duplicates.
            if (!word.startsWith(query) && word.contains(query)) {
                result.add(getTranslation(i, lang));
            }
        }
        return result;
    }

    /**
     * The closest entry to a tapped word: terms from the whole word down to 3 letters shorter (at
     * most 4) are looked up as ShareTranslateActivity does; each found word scores the letters
     * dropped plus twice its mismatch length, and the best under 6 wins (an exact match scores 0).
     */
    private List<Translation> wordTap(String word, int lang) {
        DictionaryFile db = database();
        String text = lower(word);
        List<Translation> result = new ArrayList<Translation>();
        int best = 6;
        // E.g. "house" (5 letters) tries "house" and "hous"; up to 4 letters, one try; 7 or more,
        // four.
        int tries = Math.max(Math.min(4, text.length() - 3), 1);
        for (int i = 0; i < tries; i++) {
            String term = text.substring(0, text.length() - i);
            int index = db.find(term, lang);
            // find gives the word count when nothing is at or after term.
            if (index < db.getWordCount(lang)) {
                // E.g. "houses": "houses" finds "housewife", 0 + 2*4 = 8; "house" finds "house", 1
                // + 0 = 1, which wins.
                int score = i + 2 * mismatchLength(term, lower(db.getWord(index, lang)));
                // On a tie a later, shorter term's word replaces the earlier one; a first score of
                // 6 is still rejected because result is empty.
                if (score < best || score == best && !result.isEmpty()) {
                    best = score;
                    result.clear();
                    result.add(getTranslation(index, lang));
                }
            }
        }
        return result;
    }

    /** The longer length minus the length of the common prefix. */
    private static int mismatchLength(String s, String t) {
        int same = 0;
        while (same < Math.min(s.length(), t.length()) && s.charAt(same) == t.charAt(same)) {
            same++;
        }
        // E.g. "hous" and "house": 5 - 4 = 1.
        return Math.max(s.length(), t.length()) - same;
    }

    private static String orNull(String s) {
        // Empty fields become null so the Translation has no such value.
        return s.isEmpty() ? null : s;
    }

    private static String lower(String s) {
        // Locale.ROOT keeps lower-casing the same whatever the device language.
        return s.toLowerCase(Locale.ROOT);
    }
}
