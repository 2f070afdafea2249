package com.mibetia.dict.model;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.stats.StatsTracker;

/**
 * A source for one target (a language index, a service, a list) that shows message rows while it
 * searches, finds nothing or has no database.
 *
 * @param <T> the target type.
 */
public abstract class MessageTab<T> extends ReferenceSource {
    protected T item;
    /**
     * This is the query the shown rows answer. Subclasses set it to null so the same text is
     * searched again.
     */
    protected String lastQuery;

    public MessageTab(T item) {
        this.item = item;
    }

    public T getTarget() {
        return item;
    }

    public void logSearch(String source, String query, int target) {
        StatsTracker.logSearch(source, query, target);
    }

    protected Translation createProcessingEntry() {
        // The negative language index marks a message row; Translation lists these codes.
        return createMessage(-875, R.string.msg_searching, 0);
    }

    protected Translation createNoResultEntry() {
        return createMessage(-876, R.string.msg_no_result, 0);
    }

    /** Opening this row asks again for the dictionary download. */
    protected Translation createNoDatabaseEntry() {
        return createMessage(-874, R.string.msg_no_database, R.string.msg_no_database_action);
    }

    /**
     * A meaning of 0 means no resource, so the row has no meanings and its translation line is
     * empty.
     */
    private Translation createMessage(int code, int word, int meaning) {
        Translation message = new Translation();
        message.setLangIndex(code);
        message.setWord(StaticContextApplication.getAppContext().getString(word));
        if (meaning != 0) {
            message.getMeanings().add(StaticContextApplication.getAppContext().getString(meaning));
        }
        return message;
    }
}
