// Stand-in for the feedback library's prompt: it only logs that the prompt would be offered.
package com.b.a;

import android.app.Activity;
import android.util.Log;

public class a_2 {
    private final Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public void a(boolean atStart) {
        Log.d("FeedbackPrompt", "prompt for " + activity.getClass().getSimpleName() + " (start: " + atStart + ")");
    }
}
