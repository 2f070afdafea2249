package com.mibetia.dict.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Reads the text on the clipboard.
 */
public class ClipboardReader {
    private static final ClipboardReader instance = new ClipboardReader();

    public static ClipboardReader getInstance() {
        return instance;
    }

    /** The primary clip's text, or null when the clipboard holds no text. */
    public String readText(Context context) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // No primary clip, or one with no items, means no text.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Only the first item is read; coerceToText also gives text for URI or intent items.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        // Empty text counts as none, so callers only check for null.
        return TextUtils.isEmpty(text) ? null : text.toString();
    }
}
