/*
 * Shows dictionary entries as swipeable pages, one per entry in the Recents word list, with
 * currentIndex tracking the shown entry. onCreate loads the recents, picks the first translation
 * from saved state or intent extras, and records it through recordRecent. It then posts adapter
 * setup and the first page selection to the pager. The adapter calls back through createPage,
 * bindPage, refreshPage and getPageCount to build and bind pages. setScreenByView moves the
 * visible page's title bar into the action bar and starts a phrase search whose result lands in
 * handler, with pendingTranslation shared by both under a lock on handler.
 */
package com.mibetia.dict.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.mibetia.dict.AdHandlerActivity;
import com.mibetia.dict.AppSettings;
import com.mibetia.dict.InAppBilling;
import com.mibetia.dict.SpeechManager;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.UpgradeHelper;
import com.mibetia.dict.util.WordNormalizer;
import com.mibetia.dict.wordlists.WordLists;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Also observes SpeechManager while resumed; any notification makes the adapter detach all pages.
 */
public class DetailActivity extends AdHandlerActivity implements DetailPageSource, Observer {
    private static final String TAG = DetailActivity.class.getName();

    /**
     * Compared in onActivityResult so that only this request's result is passed to
     * SpeechManager.onVoiceCheckResult.
     */
    public static final int REQUEST_CODE_CHECK_TTS_DATA = 63535;

    private ViewPager pager;
    private DetailPagerAdapter adapter;

    /**
     * Mode given to every DetailView; pages bound later receive it in bindPageTranslation.
     */
    private DetailView.TapMode tapMode;
    /**
     * True when a voice exists for either language of the last translation checked; drives the
     * speaker button's enabled state.
     */
    private boolean voiceAvailable;

    /**
     * Backing list for the pager: page position equals index in this list, and it is reloaded
     * after every recents change.
     */
    private List<Translation> recents;
    /**
     * Index into recents of the shown entry; saved in onSaveInstanceState and kept in step with
     * the pager on page selection.
     */
    private int currentIndex;

    /**
     * Last tap-mode hint, kept so a new hint or onPause can cancel it.
     */
    private Toast toast;

    /**
     * Mirrors the speech-mode flag stored in AppSettings.
     */
    private boolean speechMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.mibetia.dict.engrus.free.R.layout.detail);

        AppSettings settings = AppSettings.getInstance();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        WordLists wordLists = WordLists.getInstance();
        // If the recents cannot be read, an empty list is used so later size checks still work.
        try {
            this.recents = wordLists.getList(WordLists.ListKind.Recents);
        } catch (IOException ignored) {
            this.recents = new ArrayList<Translation>();
        }

        boolean noRecentsUpdate = false;
        Translation initialTranslation = null;

        boolean recreated = savedInstanceState != null;
        if (recreated) {
            // A missing key yields -1, which sends control to the intent-extras branch below.
            this.currentIndex = savedInstanceState.getInt("com.mibetia.dict.RECENTS_IDX", -1);

            if (this.currentIndex != -1) {
                // Clamps an index past the end, e.g. saved 7 with 5 entries becomes 4. With an
                // empty list no translation is picked here, and the intent is not read either.
                if (this.currentIndex >= this.recents.size() && this.recents.size() > 0) {
                    this.currentIndex = this.recents.size() - 1;
                }
                if (this.currentIndex < this.recents.size()) {
                    initialTranslation = this.recents.get(this.currentIndex);
                    // A restored entry is already in the list, so recordRecent must not move it.
                    noRecentsUpdate = true;
                }
            }
        }

        // First launch, or no saved index: the entry comes from the word index and language passed
        // in the intent.
        if (!recreated || this.currentIndex == -1) {
            int idx = getIntent().getIntExtra("com.mibetia.dict.WORD_IDX", -1);
            int lang = getIntent().getIntExtra("com.mibetia.dict.WORD_LANG", -1);

            noRecentsUpdate = getIntent().getBooleanExtra("com.mibetia.dict.NO_RECENTS_UPDATE", false);

            initialTranslation = DatabaseCache.getInstance().getTranslation(idx, lang);
        }

        if (initialTranslation != null) {
            // Voice counts as available if either the entry's language or the other one (1 -
            // index) can be spoken, so languages are indexed 0 and 1.
            this.voiceAvailable = SpeechManager.getInstance().isLanguageAvailable(initialTranslation.getLanguageIndex()) ||
                    SpeechManager.getInstance().isLanguageAvailable(1 - initialTranslation.getLanguageIndex());
            this.speechMode = settings.isSpeechModeOnDetail();
        }

        // Sets currentIndex and reloads recents, so it must run before the adapter reads either.
        recordRecent(wordLists, initialTranslation, noRecentsUpdate);

        this.pager = (ViewPager)findViewById(R.detail.viewPager);

        this.adapter = new DetailPagerAdapter(this);

        // The adapter is set from the pager's queue after onCreate returns, not right away.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(adapter);
            }
        });

        // replace the pager's scroller through reflection
        try {
            // Swaps ViewPager's private mScroller for ViewPagerScroller by reflection; any failure
            // is only logged and the default scroller stays.
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(getBaseContext());
            mScrollerField.set(pager, scroller);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private boolean scaledDown;

            @Override
            public void onPageSelected(final int position) {
                // Waits 300 ms, matching the scale animation below, before syncing currentIndex
                // with the pager and applying the selected page to the screen.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = adapter.findViewAt(position);
                        currentIndex = pager.getCurrentItem();
                        setScreenByView(view);
                    }
                }, 300);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Rebinds pages on every scroll frame.
                adapter.updateAll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Animation anim = null;

                // Dragging shrinks the pager to 90% width and 95% height about its centre.
                // Settling, or going idle after a shrink, restores full size. scaledDown records
                // that a restore is owed.
                if (state == ViewPager.SCROLL_STATE_SETTLING || (scaledDown && state == ViewPager.SCROLL_STATE_IDLE)) {
                    scaledDown = false;
                    anim = new ScaleAnimation(0.9f, 1f, 0.95f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scaledDown = true;
                    anim = new ScaleAnimation(1, 0.9f, 1, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }

                if (anim != null) {
                    anim.setFillAfter(true); // Needed to keep the result of the animation
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(300);
                    pager.startAnimation(anim);
                }
            }
        });

        // Queued after the setAdapter runnable, so the adapter is in place when it runs.
        pager.post(new Runnable() {
            @Override
            public void run() {
                // With one entry or index 0 the pager already shows page 0 and onPageSelected
                // would not fire, so the screen is set directly. Otherwise setCurrentItem triggers
                // onPageSelected.
                if (recents.size() == 1 || currentIndex == 0) {
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View view = adapter.findViewAt(0);
                            setScreenByView(view);
                        }
                    }, 300);
                } else {
                    pager.setCurrentItem(currentIndex);
                }
            }
        });

        // The adapter is only set by the posted runnable, so here the mode mainly lands in tapMode
        // for later binds; the hint toast shows only if tap-mode help is on.
        applyTapMode(speechMode ? DetailView.TapMode.Speech : DetailView.TapMode.WordTap, true);

        // use the standard ad banner on this screen
        useStandardBanner = true;
    }

    private DetailView currentDetailView() {
        return detailViewAt(pager.getCurrentItem());
    }

    /**
     * Returns null if the page is not found or the lookup throws; callers must handle null.
     */
    private DetailView detailViewAt(int idx) {
        DetailView view = null;
        try {
            view = DetailPagerAdapter.getDetailView(adapter.findViewAt(idx));
        } catch (Exception e) {
        }
        return view;
    }

    private View currentPageView() {
        return pageViewAt(pager.getCurrentItem());
    }

    /**
     * Same null-on-failure rule as detailViewAt, but returns the whole page view.
     */
    private View pageViewAt(int idx) {
        View view = null;
        try {
            view = adapter.findViewAt(idx);
        } catch (Exception e) {
        }
        return view;
    }

    private void applyTapMode(DetailView.TapMode tapMode, boolean atStartup) {
        this.tapMode = tapMode;

        // Only the pager's current children are updated; pages created later get the mode in
        // bindPageTranslation.
        for (int i = 0; i < pager.getChildCount(); i++) {
            DetailView detailView = (DetailView)pager.getChildAt(i).findViewById(R.detail_view.detailView);
            detailView.setTapMode(tapMode);
        }

        // The startup call shows the hint only when tap-mode help is enabled. A user switch
        // (atStartup false) always shows it.
        if (!atStartup ||
                AppSettings.getInstance().isTapModeHelp()) {
            showTapModeToast(tapMode);
        }
    }

    private void switchTapMode(DetailView.TapMode tapMode) {
        applyTapMode(tapMode, false);
    }

    private void showTapModeToast(DetailView.TapMode tapMode) {
        // Cancels the previous hint so hints do not queue up one after another.
        if (toast != null) {
            toast.cancel();
        }
        if (tapMode == DetailView.TapMode.WordTap) {
            toast = Toast.makeText(this, "You are in word-tap mode! Tap on any word you would like to see detailed!", Toast.LENGTH_LONG);
        } else if (tapMode == DetailView.TapMode.Speech) {
            toast = Toast.makeText(this, "You are in speech mode! Tap on any word you would like to hear pronounced!", Toast.LENGTH_LONG);
        }
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored under the key onCreate reads back, so a recreated activity reopens the same
        // entry.
        bundle.putInt("com.mibetia.dict.RECENTS_IDX", currentIndex);
    }

    /**
     * Applies a page to the screen. Its title bar, held in PageHolder.view, becomes the action
     * bar's custom view. The page scrolls to the top, the buttons sync with the entry, and a
     * phrase search starts if the page has none yet.
     */
    public void setScreenByView(View view) {
        if (null != view) {
            View titleBar = ((DetailPagerAdapter.PageHolder)view.getTag()).view;

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(titleBar);

            DetailView detailView = DetailPagerAdapter.getDetailView(view);

            ScrollView scrollView = (ScrollView)view.findViewById(R.detail_view.scrollView);
            scrollView.scrollTo(0, 0);

            getFavoritesButton(view).setSelected(detailView.isInFavorites());

            // Locks on handler, as handleMessage does, so pendingTranslation is not replaced while
            // a result is being applied. Only a result matching the newest pending translation is
            // used.
            synchronized (handler) {
                if (detailView.getPhrases() == null) {
                    pendingTranslation = detailView.getTranslation();
                    getPhraseProgress(view).setVisibility(View.VISIBLE);
                    DatabaseCache.getInstance().searchPhrases(WordNormalizer.normalizeForSearch(pendingTranslation.getWord()), pendingTranslation.getLanguageIndex(), handler);
                }
            }

            // Enables buttons by bounds, e.g. index 0 of 3 entries: previous off, next on; index
            // 2: next off.
            getPrevButton(view).setEnabled(currentIndex > 0);
            getNextButton(view).setEnabled(currentIndex < recents.size() - 1);

            updateZoomButtons(view);

            // Re-enables the speaker button from voiceAvailable, whose value comes from the page
            // refreshed last.
            getTapButton(view).setSelected(!speechMode);
            getSpeakerButton(view).setSelected(speechMode);
            getSpeakerButton(view).setEnabled(voiceAvailable);
        }
    }

    /**
     * Logs an open event, then places the translation in Recents and sets currentIndex. There are
     * three cases. If the entry is found and noUpdate is set, its index is kept. If it is not
     * found, it is added. If it is found and updating is allowed, it is removed and added again.
     * In the last two cases the index becomes the last position, e.g. [a,b,c] with b and noUpdate
     * false gives index 2. If the reload fails, the old list stays and the error is logged.
     */
    private void recordRecent(WordLists wordLists, Translation translation, boolean noUpdate) {
        if (translation != null) {
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("detail", "open", translation.getLabel(), Long.valueOf(translation.getLanguageIndex())).build());
        }

        if (this.recents != null && translation != null) {
            currentIndex = this.recents.indexOf(translation);
            if (currentIndex >= 0 && !noUpdate) {
                wordLists.remove(WordLists.ListKind.Recents, translation);
            }
            boolean newRecent = false;

            if (currentIndex < 0 || !noUpdate) {
                wordLists.add(WordLists.ListKind.Recents, translation);
                newRecent = true;
            }

            try {
                this.recents = wordLists.getList(WordLists.ListKind.Recents);
                if (noUpdate && !newRecent) {
                    // we already have the current index, just reloaded it
                } else {
                    currentIndex = this.recents.size() - 1;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while reading recents", e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts activity tracking for analytics and tells the application this activity is
        // running.
        EasyTracker.getInstance(this).activityStart(this);
        StaticContextApplication.activityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Observation covers only the resumed period; onPause removes it.
        SpeechManager.getInstance().addObserver(this);
        SpeechManager.getInstance().checkVoiceData(this);
    }

    @Override
    protected void onPause() {
        // Cancels the hint, stops observing SpeechManager and stops any speech when the screen
        // loses focus.
        if (toast != null) {
            toast.cancel();
        }

        SpeechManager.getInstance().deleteObserver(this);
        SpeechManager.getInstance().stop();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Remembers the shown entry's language and persists the zoom mode before stopping.
        DetailView currentDetailView = currentDetailView();
        if (currentDetailView != null && currentDetailView.getTranslation() != null) {
            DatabaseCache.getInstance().saveLastLanguage(currentDetailView.getTranslation().getLanguageIndex());
        }

        StaticContextApplication.activityStopped(this);

        // save latest applied settings
        AppSettings.getInstance().setZoomModeOnDetail(TextZoom.getZoomMode());

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Billing sees every result, while the voice check sees only its own request code and only
        // if the activity is not finishing.
        InAppBilling.getInstance().onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHECK_TTS_DATA && !isFinishing()) {
            SpeechManager.getInstance().onVoiceCheckResult(this, resultCode, data);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // The notification argument is ignored; pages are detached so they rebind with the new
        // speech state.
        adapter.detachAll();
    }

    /**
     * Zoom level is global in TextZoom: the buttons and text update only on the current page, and
     * other pages pick up the level when rebound.
     */
    private void zoomOut() {
        TextZoom.zoomOut();
        updateZoomButtons(currentPageView());
        currentDetailView().applyZoom();
    }

    private void zoomIn() {
        TextZoom.zoomIn();
        updateZoomButtons(currentPageView());
        currentDetailView().applyZoom();
    }

    private void updateZoomButtons(View view) {
        getZoomInButton(view).setEnabled(TextZoom.canZoomIn());
        getZoomOutButton(view).setEnabled(TextZoom.canZoomOut());
    }

    @Override
    public View createPage(int position) {
        final DetailActivity _this = this;
        LayoutInflater inflater = LayoutInflater.from(_this);

        final AppSettings settings = AppSettings.getInstance();

        View view = inflater.inflate(R.layout.detail_view, null, false);

        final DetailPagerAdapter.PageHolder holder = new DetailPagerAdapter.PageHolder();
        view.setTag(holder);

        View titleBar = view.findViewById(R.detail_view.titleBar);
        ((ViewGroup)titleBar.getParent()).removeView(titleBar);
        titleBar.setBackgroundResource(0);
        holder.view = titleBar;

        View dividerView = titleBar.findViewById(R.detail_view.dividerView);
        ((ViewGroup)dividerView.getParent()).removeView(dividerView);

        getFavoritesButton(view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the current page's entry, not on the page that owns the button.
                DetailView detailView = currentDetailView();

                Translation translation = detailView.getTranslation();

                EasyTracker tracker = EasyTracker.getInstance(_this);

                if (detailView.isInFavorites()) {
                    // always allow deleting favourites
                    WordLists.getInstance().remove(WordLists.ListKind.Favorites, translation);
                    detailView.setInFavorites(false);
                    view.setSelected(detailView.isInFavorites());
                    tracker.send(MapBuilder.createEvent("detail", "favorites_remove", translation.getLabel(), Long.valueOf(translation.getLanguageIndex())).build());
                } else {
                    // Removing a favourite is always allowed. With ads enabled, adding stops at
                    // 20, e.g. 19 entries lets one more in and 20 shows the limit dialog. A failed
                    // read counts as at the limit.
                    if (AppSettings.getInstance().isAdsEnabled()) {
                        List<Translation> favorites;
                        try {
                            favorites = WordLists.getInstance().getList(WordLists.ListKind.Favorites);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while getting favorites", ex);
                            favorites = null;
                        }

                        if (favorites == null || favorites.size() >= 20) {
                            UpgradeHelper.showFavoritesLimit(_this);
                            tracker.send(MapBuilder.createEvent("detail", "favorites_limit", translation.getLabel(), Long.valueOf(translation.getLanguageIndex())).build());
                        } else {
                            WordLists.getInstance().add(WordLists.ListKind.Favorites, translation);
                            detailView.setInFavorites(true);
                            view.setSelected(detailView.isInFavorites());
                            tracker.send(MapBuilder.createEvent("detail", "favorites_add", translation.getLabel(), Long.valueOf(translation.getLanguageIndex())).build());
                        }
                    } else {
                        WordLists.getInstance().add(WordLists.ListKind.Favorites, translation);
                        detailView.setInFavorites(true);
                        view.setSelected(detailView.isInFavorites());
                        tracker.send(MapBuilder.createEvent("detail", "favorites_add", translation.getLabel(), Long.valueOf(translation.getLanguageIndex())).build());
                    }
                }
            }
        });

        getZoomInButton(view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });

        getZoomOutButton(view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });

        updateZoomButtons(view);

        // Previous and next disable themselves until setScreenByView enables them again for the
        // newly selected page.
        getPrevButton(view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex > 0) {
                    view.setEnabled(false);

                    --currentIndex;
                    pager.setCurrentItem(currentIndex);
                }
            }
        });

        getNextButton(view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex < recents.size() - 1) {
                    view.setEnabled(false);

                    ++currentIndex;
                    pager.setCurrentItem(currentIndex);
                }
            }
        });

        final ImageButton tapButton = getTapButton(view);
        final ImageButton speakerButton = getSpeakerButton(view);

        // Does nothing if tap mode is already selected; otherwise saves the setting and switches
        // every page to word-tap mode.
        tapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tapButton.isSelected()) {
                    tapButton.setSelected(true);
                    speakerButton.setSelected(false);

                    settings.setSpeechModeOnDetail(false);

                    switchTapMode(DetailView.TapMode.WordTap);
                    speechMode = false;
                }
            }
        });

        // Mirror of the tap button for speech mode.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!speakerButton.isSelected()) {
                    speakerButton.setSelected(true);
                    tapButton.setSelected(false);

                    settings.setSpeechModeOnDetail(true);

                    switchTapMode(DetailView.TapMode.Speech);
                    speechMode = true;
                }
            }
        });

        // Binds the page to the recents entry at its position.
        Translation translation = recents.get(position);
        bindPageTranslation(translation, view);

        return view;
    }

    @Override
    public void bindPage(View view, int position) {
        Translation translation = recents.get(position);

        bindPageTranslation(translation, view);
    }

    /**
     * Binds an entry to a page. A null view falls back to the current page's DetailView, and the
     * method returns if none is found. The order matters: tap mode and phrase-search state must be
     * set before setTranslation.
     */
    private void bindPageTranslation(Translation translation, View view) {
        final WordLists wordLists = WordLists.getInstance();

        DetailView detailView = null;
        if (view != null) {
            detailView = (DetailView)view.findViewById(R.detail_view.detailView);
        } else {
            detailView = currentDetailView();
        }
        if (detailView == null) {
            return;
        }
        final DetailView detail = detailView;

        detailView.setWordTapListener(new DetailView.WordTapListener() {
            @Override
            public void onWordTap(String word, int lang) {
                // Speech mode speaks the tapped word if its language has a voice. Word-tap mode
                // with ads enabled offers an upgrade instead. Otherwise the word's best match
                // opens as a new entry.
                if (detail.getTapMode() == DetailView.TapMode.Speech) {
                    if (SpeechManager.getInstance().isLanguageAvailable(lang)) {
                        SpeechManager.getInstance().speak(DetailActivity.this, WordNormalizer.normalizeForSpeech(word), lang);
                    } else {
                        // Language 0 uses the lang0 string and any other value uses lang1; the
                        // string is taken as a locale code for the display name.
                        String langStr = getString(lang == 0 ?
                                com.mibetia.dict.engrus.free.R.string.lang0 :
                                com.mibetia.dict.engrus.free.R.string.lang1);
                        langStr = new Locale(langStr).getDisplayLanguage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                        builder.setTitle("Not Available!").setMessage(
                                "Voice for " + langStr + " language is not availble on your device, so it is not possible to say this text!"
                        ).setNegativeButton("Aww, I see!", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else if (AppSettings.getInstance().isAdsEnabled()) {
                    UpgradeHelper.showWordTapUpgrade(DetailActivity.this);
                } else {
                    List<Translation> translations = DatabaseCache.getInstance().search(word, lang, 1, DatabaseCache.LookupMode.WordTap);
                    if (translations != null && translations.size() > 0) {
                        Translation fromTranslation = currentDetailView().getTranslation();
                        Translation toTranslation = translations.get(0);

                        EasyTracker.getInstance(DetailActivity.this).send(MapBuilder.createEvent("detail", "wordtap", fromTranslation.getLabel() + ";" + toTranslation.getLabel(), Long.valueOf(fromTranslation.getLanguageIndex())).build());

                        WordLists wordLists = WordLists.getInstance();

                        // recordRecent moves currentIndex to the new entry. If it stays the same,
                        // e.g. the tapped word is the entry already last in the list, the pages
                        // are only reattached and the screen reapplied. Otherwise the adapter is
                        // refreshed and the jump is posted so it runs after the new page count
                        // applies.
                        int oldIndex = currentIndex;
                        recordRecent(wordLists, toTranslation, false);

                        if (currentIndex == oldIndex) {
                            adapter.attachAll();
                            setScreenByView(currentPageView());
                        } else {
                            adapter.notifyDataSetChanged();

                            pager.post(new Runnable() {
                                @Override
                                public void run() {
                                    pager.setCurrentItem(currentIndex);
                                    adapter.attachAll();
                                }
                            });
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                        builder.setTitle("Not Found!").setMessage(
                                "The word '" + word + "' could not be found!"
                        ).setPositiveButton("That's bad", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        try {
            // An entry counts as a favourite only if the favourites read succeeds and contains it.
            detailView.setInFavorites(wordLists.getList(WordLists.ListKind.Favorites).contains(translation));
        } catch (IOException e) {
            detailView.setInFavorites(false);
        }

        refreshSpeechState(view, translation);

        detailView.setTapMode(tapMode);

        // Marks the page as waiting for phrases; handler clears this when results arrive.
        detailView.setPhraseSearch(true);

        detailView.setTranslation(translation);
    }

    @Override
    public void refreshPage(View view, int position) {
        Translation translation = recents.get(position);
        refreshSpeechState(view, translation);
    }

    public void refreshSpeechState(View view, Translation translation) {
        // Recomputes the shared voiceAvailable and speechMode fields for this page's entry, so
        // they reflect the page refreshed last.
        synchronized (this) {
            voiceAvailable = SpeechManager.getInstance().isLanguageAvailable(translation.getLanguageIndex()) ||
                    SpeechManager.getInstance().isLanguageAvailable(1 - translation.getLanguageIndex());
            speechMode = AppSettings.getInstance().isSpeechModeOnDetail();

            getTapButton(view).setSelected(!speechMode);
            getSpeakerButton(view).setSelected(speechMode);
            getSpeakerButton(view).setEnabled(voiceAvailable);
        }
    }

    @Override
    public int getPageCount() {
        return recents.size();
    }

    private ImageButton getPrevButton(View view) { return findImageButton(view, R.detail_view.prevButton); }

    private ImageButton getNextButton(View view)  { return findImageButton(view, R.detail_view.nextButton); }

    private ImageButton getFavoritesButton(View view)  { return findImageButton(view, R.detail_view.favoritesButton); }

    private ImageButton getZoomInButton(View view)  { return findImageButton(view, R.detail_view.zoomInButton); }

    private ImageButton getZoomOutButton(View view)  { return findImageButton(view, R.detail_view.zoomOutButton); }

    private ImageButton getTapButton(View view)  { return findImageButton(view, R.detail_view.tapButton); }

    private ImageButton getSpeakerButton(View view)  { return findImageButton(view, R.detail_view.speakerButton); }

    private ImageButton findImageButton(View view, int id) {
        return (ImageButton)findChildView(view, id);
    }

    private ProgressBar getPhraseProgress(View view)  { return (ProgressBar)findChildView(view, R.detail_view.phraseProgress); }

    /**
     * The view must be a page from createPage: buttons live in the detached title bar, so lookups
     * go through the tag instead of the page itself.
     */
    private View findChildView(View view, int id) {
        return ((DetailPagerAdapter.PageHolder)view.getTag()).view.findViewById(id);
    }

    /**
     * Entry whose phrase search is in flight, or null when none is; read and written only under
     * the lock on handler.
     */
    private Translation pendingTranslation;

    /**
     * Receives the phrase list in msg.obj. It applies the list only if the current page still
     * shows pendingTranslation, so results for a page that is no longer shown are dropped.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DetailView detailView = currentDetailView();

            synchronized (handler) {
                if (detailView != null && pendingTranslation != null &&
                        detailView.getTranslation() != null &&
                        pendingTranslation.equals(detailView.getTranslation())) {
                    final List<Translation> phrases = (List<Translation>)msg.obj;

                    List<Translation> finalPhrases;

                    // skip the first phrase when it is the translation itself
                    if (phrases == null || phrases.size() == 0 ||
                            phrases.get(0).getId() != detailView.getTranslation().getId()) {
                        finalPhrases = phrases;
                    } else {
                        finalPhrases = phrases.subList(1, phrases.size());
                    }

                    detailView.setPhraseSearch(false);
                    detailView.setPhrases(finalPhrases);
                    // Hides the spinner on the current page, which the check above shows to be the
                    // page that started the search.
                    getPhraseProgress(currentPageView()).setVisibility(View.GONE);

                    pendingTranslation = null;
                }
            }
        }
    };
}
