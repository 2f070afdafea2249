package com.mibetia.dict.detail;

import com.mibetia.dict.AppSettings;

/**
 * The detail text zoom, shared by all detail views: a step between MIN_MODE and MAX_MODE, 0 being
 * the normal size.
 */
public class TextZoom {
    private static final int MIN_MODE = -2;
    private static final int MAX_MODE = 4;
    private static final float BASE_SIZE = 18;
    private static final float STEP_SIZE = 3;

    /**
     * Read once, when the class first loads.
     */
    private static int zoomMode = AppSettings.getInstance().getZoomModeOnDetail();

    public static void zoomIn() {
        // Steps outside MIN_MODE..MAX_MODE are never reached.
        if (canZoomIn()) {
            zoomMode++;
        }
    }

    public static void zoomOut() {
        if (canZoomOut()) {
            zoomMode--;
        }
    }

    public static boolean canZoomIn() {
        return zoomMode < MAX_MODE;
    }

    public static boolean canZoomOut() {
        return zoomMode > MIN_MODE;
    }

    public static int getZoomMode() {
        return zoomMode;
    }

    /** The text size in sp for the current step. */
    public static float getTextSize() {
        // E.g. step -2 gives 12 sp, 0 gives 18, 4 gives 30.
        return BASE_SIZE + STEP_SIZE * zoomMode;
    }
}
