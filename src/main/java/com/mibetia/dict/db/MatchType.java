package com.mibetia.dict.db;

/**
 * What DictionaryFile.indexOf compares the term with: WORD is the entry's headword.
 */
public enum MatchType {
    /**
     * The only value: every indexOf lookup is by headword.
     */
    WORD
}
