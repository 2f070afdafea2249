/*
 * Manages text-to-speech for two languages through one shared instance. checkVoiceData asks the
 * system to check for voice data; the activity passes the answer to onVoiceCheckResult, which
 * either offers to install voice data or creates the engine wrapper. The wrapper's init callback
 * records readiness and notifies observers. speak and isLanguageAvailable act only after a
 * successful check, with an engine present that supports the locale. shutdown drops the engine and
 * sets a flag, so an init callback that arrives later shuts its engine down as well.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.engrus.free.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

public class SpeechManager extends Observable {

    /**
     * Indexes 0 and 1 hold the locales built from lang0 and lang1; both stay null until initialize
     * runs.
     */
    private Locale[] locales = new Locale[2];

    private TtsEngine engine;

    private static final String tag = SpeechManager.class.getName();

    /**
     * True from initialize until shutdown, and while it is true checkVoiceData starts no new
     * check.
     */
    private boolean initialized;

    /**
     * No method here resets this, so the install prompt appears at most once for this shared
     * instance.
     */
    private boolean promptShown;

    /**
     * Set only after a passing check; isLanguageAvailable requires it.
     */
    private boolean voiceCheckDone;

    /**
     * Updated only when a check is attempted; while it is true, onVoiceCheckResult ignores every
     * result.
     */
    private boolean launchFailed;

    private boolean promptDismissed;

    /**
     * Set by shutdown and cleared by checkVoiceData; it stops a late check result from
     * initializing and makes a late onInit shut its engine down.
     */
    private boolean shuttingDown;

    // whether the TTS engine finished initializing successfully
    private boolean ready;

    private static final SpeechManager instance = new SpeechManager();

    private SpeechManager() {
    }

    public static SpeechManager getInstance() {
        return instance;
    }

    /**
     * If the check is skipped because the manager is already initialized or asking is off,
     * launchFailed keeps its previous value.
     */
    public void checkVoiceData(final Activity currentActivity) {
        synchronized (this) {
            shuttingDown = false;
            if (!initialized && AppSettings.getInstance().isTtsAskAgain()) {
                try {
                    Log.d("Speaker", "start init...");
                    Intent ttsIntent = new Intent();
                    ttsIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    // The caller must route the result for this request code to onVoiceCheckResult.
                    currentActivity.startActivityForResult(ttsIntent, DetailActivity.REQUEST_CODE_CHECK_TTS_DATA);
                    launchFailed = false;
                } catch (Exception e) {
                    launchFailed = true;
                    Log.e(tag, "Error while trying to launch activity for ACTION_CHECK_TTS_DATA!", e);
                }
            }
        }
    }

    public void onVoiceCheckResult(final Activity currentActivity, int resultCode, Intent data) {
        synchronized (this) {
            if (!launchFailed) {
                final AppSettings settings = AppSettings.getInstance();

                ArrayList<String> voices = null;
                if (data != null && data.getExtras() != null) {
                    voices = data.getExtras().getStringArrayList(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
                }

                // The check fails only if the code is not a pass and no voice is listed; for
                // example, a non-pass code with one voice listed still goes on to initialize.
                if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS
                        && (voices == null || voices.size() == 0)) {
                    voiceCheckDone = false;
                    // The prompt is skipped when the settings report isNook or isAmazon, when
                    // asking is off, and after it has been shown or dismissed once.
                    if (!settings.isNook() && !settings.isAmazon() && settings.isTtsAskAgain() && !promptDismissed && !promptShown) {
                        promptShown = true;
                        AlertDialog ab = new AlertDialog.Builder(currentActivity).create();
                        ab.setTitle(currentActivity.getString(R.string.abTitle));
                        ab.setMessage(currentActivity.getString(R.string.abText));

                        // Of the three buttons, the positive one opens the system installer for
                        // voice data, the negative one calls disableTtsAskAgain, and the neutral
                        // one only sets promptDismissed.
                        ab.setButton(DialogInterface.BUTTON_POSITIVE, currentActivity.getString(R.string.abButton1),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent ttsrIntent = new Intent();
                                            ttsrIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                                            currentActivity.startActivity(ttsrIntent);
                                        } catch (Exception e) {
                                            Log.e(tag, "Error while starting tts install activity", e);
                                        }
                                        dialog.dismiss();
                                    }
                                });

                        ab.setButton(DialogInterface.BUTTON_NEGATIVE, currentActivity.getString(R.string.abButton3),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        settings.disableTtsAskAgain();
                                        dialog.dismiss();
                                    }
                                });

                        ab.setButton(DialogInterface.BUTTON_NEUTRAL, currentActivity.getString(R.string.abButton2),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        promptDismissed = true;
                                        dialog.dismiss();
                                    }
                                });
                        ab.show();
                    }
                } else {
                    // A result that arrives after shutdown is dropped, so no new engine is
                    // created.
                    if (shuttingDown) {
                        return;
                    }
                    voiceCheckDone = true;
                    // initialize has no lock of its own and runs under this method's lock.
                    initialize(currentActivity.getApplicationContext());
                }
            }
        }
    }

    private void initialize(Context context) {
        if (!initialized) {
            Log.d(tag, "Post initializing...");
            locales[0] = new Locale(context.getString(R.string.lang0));
            // A second language of "pt" gets the country BR, giving pt_BR; the first language
            // never gets a country.
            if (context.getString(R.string.lang1).equalsIgnoreCase("pt")) {
                locales[1] = new Locale(context.getString(R.string.lang1), "BR");
            } else {
                locales[1] = new Locale(context.getString(R.string.lang1));
            }
            engine = new TtsEngine(context);
            initialized = true;
        }
    }

    /**
     * lang indexes locales, so only 0 and 1 are valid once a check has passed and an engine
     * exists.
     */
    public void speak(Context context, String text, int lang) {
        if (isLanguageAvailable(lang)) {
            engine.speak(context, text, locales[lang]);
        }
    }

    public void shutdown() {
        synchronized (this) {
            initialized = false;
            shuttingDown = true;
            Log.d(tag, "Shutdown speaker is called!");
            if (engine != null) {
                // The wrapper shuts down only when it is ready; an engine still initializing is
                // shut down by its own onInit through shuttingDown.
                engine.shutdown();
                engine = null;
            }
        }
    }

    public void stop() {
        if (engine != null) {
            engine.stop();
        }
    }

    public boolean isLanguageAvailable(int languageIndex) {
        // The checks short-circuit, so locales is not indexed until the check has passed and an
        // engine exists.
        return voiceCheckDone && engine != null && engine.isLocaleSupported(locales[languageIndex]);
    }

    // wrapper for tts actions
    private class TtsEngine {

        private TextToSpeech tts;

        public TtsEngine(Context context) {
            tts = null;
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

                public void onInit(int status) {
                    // Observers are notified after every init, whether it failed or succeeded.
                    ready = status == TextToSpeech.SUCCESS;
                    SpeechManager.this.setChanged();
                    SpeechManager.this.notifyObservers();
                    if (!ready) {
                        Log.d(tag, "Unable to initialize texttospeech");
                        tts = null; // dont shutdown
                    } else {
                        // If shutdown ran while init was pending, the engine is shut down now that
                        // it is ready.
                        if (shuttingDown) {
                            Log.d(tag, "Shutdown is called from onInit!");
                            TtsEngine.this.shutdown();
                        }
                    }
                }
            });
        }

        public boolean isLocaleSupported(Locale locale) {
            boolean supported = false;
            try {
                // Any code at or above LANG_AVAILABLE counts, which includes country and variant
                // matches; missing data and unsupported languages give negative codes.
                if (tts != null && ready && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                    supported = true;
                }
            } catch (Exception e) {
                Log.e(tag, "Error while querying language from tts", e);
            }
            return supported;
        }

        public void speak(Context context, String text, Locale locale) {
            if (tts != null) {
                // Language, rate and pitch are set on every call, so setting changes apply to the
                // next utterance; QUEUE_FLUSH drops anything still queued.
                tts.setLanguage(locale);
                tts.setSpeechRate(AppSettings.getInstance().getVoiceSpeed());
                tts.setPitch(AppSettings.getInstance().getVoicePitch());

                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        public void stop() {
            try {
                if (tts != null) {
                    tts.stop();
                }
            } catch (Exception e) {
                Log.e(tag, "Error while stopping speaker!", e);
            }
        }

        public void shutdown() {
            try {
                Log.d(tag, "Shutdown is called!");
                // An engine that is not ready is left alone; clearing ready makes
                // isLocaleSupported report false afterwards.
                if (tts != null && ready) {
                    tts.stop();
                    tts.shutdown();
                    ready = false;
                    tts = null;
                }
            } catch (Exception e) {
                Log.e(tag, "Error while trying to shut down speaker", e);
            }
        }
    }
}
