/*
 * Renders one dictionary entry as a single styled text in which every word is a tap target. The
 * setters for translation, phrase-search flag and phrases each rebuild the whole text through
 * render, which styles the headword, phonetic, word type, numbered meanings and, once known, the
 * phrase list. appendWords wraps each word in a WordSpan carrying its language, and a tap on it
 * goes to the WordTapListener. setTranslation clears the phrases, so setPhrases has to follow it
 * for them to show.
 */
package com.mibetia.dict.detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.model.Translation;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one entry: the word, its phonetic, word type and meanings, then the phrases holding the
 * word. Every word of the text can be tapped; the WordTapListener hears the word and its language.
 */
public class DetailView extends TextView {

    public enum TapMode {
        WordTap, Speech
    }

    public interface WordTapListener {
        void onWordTap(String word, int lang);
    }

    /**
     * A word is a run of letters and combining marks, which may be joined by an apostrophe, a
     * typographic apostrophe or a hyphen, so "don't" and "well-known" each become one tap target,
     * while digits and punctuation get no span.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+(?:['\u2019-][\\p{L}\\p{M}]+)*");

    private Translation translation;
    private List<Translation> phrases;
    private boolean phraseSearch;
    private boolean inFavorites;
    private TapMode tapMode = TapMode.WordTap;
    private WordTapListener wordTapListener;

    public DetailView(Context context) {
        this(context, null);
    }

    public DetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinkMovementMethod is what makes the ClickableSpan words react to taps, and the
        // transparent highlight keeps a tapped word from flashing the selection color.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        applyZoom();
    }

    public void applyZoom() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TextZoom.getTextSize());
    }

    /** Shows the translation; its phrases are unknown until setPhrases. */
    public void setTranslation(Translation translation) {
        this.translation = translation;
        // Cleared so the phrases of the previous entry are not shown under the new one until
        // setPhrases delivers this entry's list.
        this.phrases = null;
        render();
    }

    public Translation getTranslation() {
        return translation;
    }

    /** While a phrase search runs, no phrases are shown. */
    public void setPhraseSearch(boolean phraseSearch) {
        this.phraseSearch = phraseSearch;
        render();
    }

    public void setPhrases(List<Translation> phrases) {
        this.phrases = phrases;
        render();
    }

    public List<Translation> getPhrases() {
        return phrases;
    }

    public void setInFavorites(boolean inFavorites) {
        // Only stored; unlike the other setters it does not render the text again.
        this.inFavorites = inFavorites;
    }

    public boolean isInFavorites() {
        return inFavorites;
    }

    public void setTapMode(TapMode tapMode) {
        this.tapMode = tapMode;
    }

    public TapMode getTapMode() {
        return tapMode;
    }

    public void setWordTapListener(WordTapListener wordTapListener) {
        this.wordTapListener = wordTapListener;
    }

    private void render() {
        // Nothing is shown before the first setTranslation, so earlier calls to setPhraseSearch or
        // setPhrases only store their values.
        if (translation == null) {
            return;
        }
        // The colors are read from the theme's styleable attributes on every render, each falling
        // back to the view's current text color when the theme leaves it unset.
        TypedArray a = getContext().obtainStyledAttributes(R.styleable.com_mibetia_dict_DetailView);
        int wordColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_wordColor, getCurrentTextColor());
        int phraseColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_phraseColor, getCurrentTextColor());
        int translationColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_translationColor, getCurrentTextColor());
        int phoneticColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_phoneticColor, getCurrentTextColor());
        a.recycle();

        int lang = translation.getLanguageIndex();
        SpannableStringBuilder text = new SpannableStringBuilder();
        int start = text.length();
        appendWords(text, translation.getDetailWord(), lang);
        // The spans are exclusive at both ends, so the text appended after them does not take on
        // their size, weight or color.
        text.setSpan(new RelativeSizeSpan(1.4f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(wordColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(translation.getPhonetic())) {
            start = text.length();
            text.append(" [").append(translation.getPhonetic()).append(']');
            text.setSpan(new ForegroundColorSpan(phoneticColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(translation.getWordType())) {
            start = text.length();
            text.append('\n').append(translation.getWordType());
            text.setSpan(new StyleSpan(Typeface.ITALIC), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        List<String> meanings = translation.getMeanings();
        for (int i = 0; i < meanings.size(); i++) {
            text.append('\n');
            start = text.length();
            text.append(String.valueOf(i + 1)).append(". ");
            // Meanings are in the other language of the pair, so their words are tagged 1 - lang;
            // for an entry of language 0, a tap on a meaning word reports language 1.
            appendWords(text, meanings.get(i), 1 - lang);
            text.setSpan(new ForegroundColorSpan(translationColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The phrase block, preceded by an empty line, appears only when no phrase search is
        // running and a non-empty list has arrived.
        if (!phraseSearch && phrases != null && !phrases.isEmpty()) {
            text.append('\n');
            for (Translation phrase : phrases) {
                text.append('\n');
                start = text.length();
                appendWords(text, phrase.getDetailWord(), lang);
                text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(phraseColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(" \u2014 ");
                start = text.length();
                appendWords(text, phrase.getTranslation(), 1 - lang);
                text.setSpan(new ForegroundColorSpan(translationColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(text);
    }

    /** Appends the text with a tap span on each of its words. */
    private void appendWords(SpannableStringBuilder text, String words, int lang) {
        // Match positions are relative to words, so the builder's length before the append is
        // added to them: with 12 characters already present, a match at 0 to 5 gets the span 12 to
        // 17.
        int offset = text.length();
        text.append(words);
        Matcher matcher = WORD.matcher(words);
        while (matcher.find()) {
            text.setSpan(new WordSpan(matcher.group(), lang), offset + matcher.start(), offset + matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class WordSpan extends ClickableSpan {
        private final String word;
        private final int lang;

        WordSpan(String word, int lang) {
            this.word = word;
            this.lang = lang;
        }

        @Override
        public void onClick(View view) {
            if (wordTapListener != null) {
                wordTapListener.onWordTap(word, lang);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // words keep the look of the text around them
        }
    }
}
