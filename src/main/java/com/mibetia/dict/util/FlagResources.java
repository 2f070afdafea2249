package com.mibetia.dict.util;

import com.mibetia.dict.engrus.free.R;

/**
 * The flag of each language, by language index.
 */
public class FlagResources {
    /**
     * Indexed by language index, so index 0 holds R.drawable.lang1. The order must match
     * Colors.LANGUAGE_COLORS.
     */
    public static final int[] flagIds = { R.drawable.lang1, R.drawable.lang2 };
}
