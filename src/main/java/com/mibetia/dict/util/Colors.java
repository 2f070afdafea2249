package com.mibetia.dict.util;

/**
 * The colour of each language, by language index, matching its flag.
 */
public class Colors {
    /**
     * Indexed by language index 0 and 1. The order must match FlagResources.flagIds.
     */
    public static final int[] LANGUAGE_COLORS = { 0xFF1E4FB5, 0xFFC62828 };
}
