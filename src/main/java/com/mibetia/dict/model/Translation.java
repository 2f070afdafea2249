package com.mibetia.dict.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a source: a dictionary entry, an online translation, a wiki article or a message row.
 * The language index is 0 or 1; a message row has a negative one (-1 error, -874 no database, -875
 * searching, -876 no result).
 */
public class Translation {

    public enum SourceType {
        SourceDictionary, SourceGoogleTranslate, SourceBingTanslate, SourceWiki
    }

    private int id;
    private int langIndex;
    /**
     * Starts empty rather than null, so a new row's label and detail word are never null.
     */
    private String word = "";
    private String preWord;
    private String wordType;
    private String phonetic;
    /**
     * The list is final and handed out by getMeanings. Callers add to it directly, as MessageTab
     * does.
     */
    private final List<String> meanings = new ArrayList<String>();
    /**
     * Defaults to a dictionary entry; hashCode needs source to be non-null.
     */
    private SourceType source = SourceType.SourceDictionary;
    private String title;
    private String url;
    private String text;

    /** The entry's position in its language's word list. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLanguageIndex() {
        return langIndex;
    }

    public void setLangIndex(int langIndex) {
        this.langIndex = langIndex;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getPreWord() {
        return preWord;
    }

    public void setPreWord(String preWord) {
        this.preWord = preWord;
    }

    public String getWordType() {
        return wordType;
    }

    public void setWordType(String wordType) {
        this.wordType = wordType;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public List<String> getMeanings() {
        return meanings;
    }

    /** The meanings in one line, as the word list shows them. */
    public String getTranslation() {
        return TextUtils.join(", ", meanings);
    }

    /** The word with the particle that goes before it, e.g. "to run". */
    public String getDetailWord() {
        return TextUtils.isEmpty(preWord) ? word : preWord + " " + word;
    }

    public String getLabel() {
        return word;
    }

    public String getTitle() {
        // Without a set title this falls back to the word with its particle.
        return title != null ? title : getDetailWord();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return getTranslation();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public SourceType getSourceType() {
        return source;
    }

    public void setSource(SourceType source) {
        this.source = source;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Translation)) {
            return false;
        }
        Translation t = (Translation) o;
        // Rows match on id, language, source and word. Meanings, title, url and text are ignored.
        return id == t.id && langIndex == t.langIndex && source == t.source && TextUtils.equals(word, t.word);
    }

    @Override
    public int hashCode() {
        // Only fields that equals compares are used, so equal rows hash alike. For example,
        // langIndex 1, id 5, SourceWiki (ordinal 3) gives (31 + 5) * 31 + 3 = 1119.
        return (langIndex * 31 + id) * 31 + source.ordinal();
    }
}
