/*
 * Presents each WordLists kind as a numbered file whose entries are word and translation pairs.
 * Every method reads the lists again through WordLists.getList, so counts and entries reflect the
 * current lists and dictionary. An IOException from that read is treated as an empty list, not
 * passed on. File ids are indices into ListKind.values().
 */
package com.mibetia.dict.wordlists;

import com.mibetia.dict.model.Translation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The word lists as the file manager shows them: one "file" per WordLists.ListKind, its id the
 * kind's ordinal (0 Recents, 1 Favorites) and its name the kind's name.
 */
public class WordListStore {

    /**
     * count is the number of entries the dictionary still resolves, which can be less than the
     * stored rows.
     */
    public static class WordListFile {
        public int id;
        public String name;
        public int count;
    }

    public static class WordListEntry {
        public String word;
        public String translation;
    }

    private static final WordListStore instance = new WordListStore();

    public static WordListStore getInstance() {
        return instance;
    }

    public List<WordListFile> listFiles() {
        List<WordListFile> files = new ArrayList<WordListFile>();
        for (WordLists.ListKind kind : WordLists.ListKind.values()) {
            WordListFile file = new WordListFile();
            // The ordinal is what getEntries and deleteFile map back through values()[id], so
            // reordering ListKind changes every file id.
            file.id = kind.ordinal();
            file.name = kind.name();
            file.count = read(kind).size();
            files.add(file);
        }
        return files;
    }

    public List<WordListEntry> getEntries(int fileId) {
        List<WordListEntry> entries = new ArrayList<WordListEntry>();
        // An id outside 0..1 throws ArrayIndexOutOfBoundsException here.
        for (Translation t : read(WordLists.ListKind.values()[fileId])) {
            WordListEntry entry = new WordListEntry();
            entry.word = t.getDetailWord();
            entry.translation = t.getTranslation();
            entries.add(entry);
        }
        return entries;
    }

    /** Empties the list. */
    public void deleteFile(int fileId) {
        WordLists.ListKind kind = WordLists.ListKind.values()[fileId];
        // read returns a fresh list, so removing from WordLists while iterating it does not
        // disturb the loop; each remove saves and notifies once.
        for (Translation t : read(kind)) {
            WordLists.getInstance().remove(kind, t);
        }
    }

    /**
     * Converts the IOException from getList into an empty list, so callers see zero entries
     * instead of an error.
     */
    private static List<Translation> read(WordLists.ListKind kind) {
        try {
            return WordLists.getInstance().getList(kind);
        } catch (IOException e) {
            return new ArrayList<Translation>();
        }
    }
}
