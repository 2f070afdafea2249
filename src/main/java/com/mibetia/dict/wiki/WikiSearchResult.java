package com.mibetia.dict.wiki;

import com.mibetia.dict.model.Translation;

/**
 * A Wikipedia article found by WikiSearchTask, shown as a word list row: the title is the word
 * and the article's opening text the meaning.
 */
public class WikiSearchResult extends Translation {

    public WikiSearchResult() {
        setSource(SourceType.SourceWiki);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // The title doubles as the word that the list row shows.
        setWord(title);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Meanings are replaced, not added to, so repeated setText calls leave exactly one
        // meaning: the latest text.
        getMeanings().clear();
        getMeanings().add(text);
    }

    public void setLanguageIndex(int languageIndex) {
        setLangIndex(languageIndex);
    }
}
