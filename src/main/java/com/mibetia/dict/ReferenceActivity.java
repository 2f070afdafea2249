/*
 * Runs the dictionary's home screen. It hosts a word list or grid, a navigation drawer of
 * reference sources and an action-bar search field with voice input and a language bar, and it
 * routes chosen entries to detail, wiki, settings or purchase screens. SearchDrawerController
 * reports source choices through onTabSelected. That method swaps the action-bar view and either a
 * custom content view or the shared adapter, using the shared state currentTab, adapter and
 * activeList. The search field exists only after onCreateOptionsMenu runs, so a tab chosen earlier
 * is stored with pendingTabSwitch and replayed there. Shared singletons and observers are released
 * once, in onPause when finishing or else in onDestroy.
 */
package com.mibetia.dict;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.model.MessageTab;
import com.mibetia.dict.model.ReferenceSource;
import com.mibetia.dict.model.SourceRegistry;
import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.detail.FloatingDetailActivity;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.DeviceUtils;
import com.mibetia.dict.util.FullVersionChecker;
import com.mibetia.dict.util.UpgradeHelper;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.stats.StatsTracker;
import com.mibetia.dict.info.Info;
import com.mibetia.dict.settings.SettingsActivity;
import com.mibetia.dict.tabs.SearchDrawerController;
import com.mibetia.dict.tabs.TabListAdapter;
import com.mibetia.dict.wiki.WikiPageActivity;
import com.mibetia.dict.wordlists.WordListImporter;
import com.mibetia.dict.wordlists.WordLists;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jess.ui.TwoWayGridView;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Home screen of the dictionary
 */
public class ReferenceActivity extends AdHandlerActivity implements TabListAdapter.SelectionListener, Observer {
	/**
	 * Number of entry openings allowed between interstitial ads, read once from an integer
	 * resource. openEntry shows an ad when its incremented counter goes above this value.
	 */
	private static final int interstitialFrequency = StaticContextApplication
			.getInteger(R.integer.interstitialDisplayFrequency);

	/**
	 * Used as the log tag when dismissing the import progress dialog throws.
	 */
	private static final String className = ReferenceActivity.class.getName();

	/**
	 * Custom view supplied by the current tab through getContentView. When it is non-null it sits
	 * in referenceContainer and the shared list or grid is hidden; when it is null the shared
	 * adapter shows the tab's words.
	 */
	private View contentView;

	/**
	 * Created lazily by the first tab that has no custom content view, then reused through
	 * setSource. cleanup unregisters it from four SourceRegistry observables.
	 */
	private WordListAdapter adapter;

	/**
	 * naviList gets a header view in onCreate. Both lists are handed to SearchDrawerController,
	 * which calls back into onTabSelected.
	 */
	private ListView naviList;
	private ListView tabList;
	private SearchDrawerController navigator;

	// Contains the listview which displays the words
	private ListView referenceList;
	// Contains the gridview which displays the words
	private TwoWayGridView referenceGrid;

	// Contains the active of the two containing lists/grids (only one is used
	// at
	// a time)
	private AdapterView<ListAdapter> activeList;

	// The container which holds the content view as a child
	private FrameLayout referenceContainer;

	// The search field at the top
	private EditText searchField;

	/**
	 * actionView is the search menu item's action view and stays null until initActionBar runs;
	 * onTabSelected uses that null to defer a switch. actionBarParent is captured on the first
	 * real switch so per-tab action-bar views can be swapped at the same position.
	 */
	private View actionView;
	private ViewGroup actionBarParent;

	/**
	 * True when the activity was re-created from saved state; onStart then skips the feedback
	 * prompt.
	 */
	private boolean wasRestored;

	/**
	 * Set by cleanup so onDestroy does not repeat it after a finishing onPause already ran it.
	 */
	private boolean cleanedUp;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ProgressDialog progressDialog;
	/**
	 * The intent last passed to navigator.readIntent. It is compared in onResume so an unchanged
	 * intent is not read twice.
	 */
	private Intent lastIntent;
	/**
	 * Prevents a second word-list import from starting while one is running; the import listener
	 * clears it.
	 */
	private boolean importing;
	/**
	 * The source on screen. While pendingTabSwitch is set, it is instead the source to show once
	 * the action bar exists.
	 */
	private ReferenceSource currentTab;
	private boolean pendingTabSwitch;

	private View mainLayout;

	/**
	 * These are found by setupLangBar, either inside the tab's action-bar view or in the main
	 * layout, and they are re-resolved whenever that view changes.
	 */
	private TextView fromLangText;
	private TextView toLangText;
	private View langChangeBar;
	private ImageButton langChangeIcon;
	/**
	 * Default handler for the language swap icon. It asks the registry for the source of the same
	 * type as currentTab. If that source is not among the active ones (index -1), it is enabled,
	 * and the active list and drawer are refreshed so the second lookup returns a valid drawer
	 * position.
	 */
	private View.OnClickListener langChangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentTab != null) {
				SourceRegistry reg = SourceRegistry.getInstance();
				ReferenceSource source = reg.findSameType(currentTab);
				int index = reg.indexOfActive(source);
				if (index == -1) {
					source.setEnabled(true);
					reg.refreshActive();
					navigator.refresh();
					index = reg.indexOfActive(source);
				}
				navigator.selectPosition(index);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a.a.a.a.c.a(this, new com.a.a.a_2());
		this.wasRestored = savedInstanceState != null;
		this.cleanedUp = false;
		// promptUpgrade builds its dialogs on this stored activity, and cleanup clears it again.
		StaticContextApplication.setCurrentActivity(this);
		AppSettings settings = AppSettings.getInstance();
		// On a fresh start this is null. Because getIntent() never equals null, the first onResume
		// always passes the launch intent to the navigator.
		lastIntent = (Intent) getLastNonConfigurationInstance();

		setContentView(R.layout.newmain);

		mainLayout = findViewById(R.main.mainLayout);

		drawerLayout = (DrawerLayout) findViewById(R.id.slidingmenulayout);

		// The keyboard is hidden while the drawer slides and is not yet fully open, and it is
		// shown again for the search field once the drawer closes.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_light,
				R.string.title_search_menu, R.string.searchtextHint) {
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (drawerLayout.isDrawerOpen(Gravity.LEFT) == false)
					DeviceUtils.hideKeyboard(ReferenceActivity.this, mainLayout, searchField);
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				DeviceUtils.showKeyboard(ReferenceActivity.this, searchField);
			}

		};

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer_light);

		AppSettings.ListLayout layout = settings.getListLayout();

		final FrameLayout holder = (FrameLayout) findViewById(R.id.mainlayoutholder);

		// Grid mode needs a tablet plus either the grid setting, or the portrait-list setting
		// while in landscape; && binds tighter than ||. A phone set to USE_GRID, or a tablet using
		// USE_LIST_PORTRAIT in portrait, gets the list layout.
		if (DeviceUtils.isTablet() && (layout == AppSettings.ListLayout.USE_GRID
				|| layout == AppSettings.ListLayout.USE_LIST_PORTRAIT && DeviceUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {
			// Display in grid mode
			holder.addView(this.getLayoutInflater().inflate(R.layout.maingrid, null));
		} else {
			// Display in list mode
			holder.addView(this.getLayoutInflater().inflate(R.layout.mainlist, null));
		}

		progressDialog = new ProgressDialog(this);

		referenceContainer = (FrameLayout) findViewById(R.main.referenceContainer);
		referenceList = (ListView) findViewById(R.main.referenceList);
		referenceGrid = (TwoWayGridView) findViewById(R.main.referenceGrid);
		// Only one of the two views exists, depending on the inflated layout, and the grid is
		// tested first. Later code uses referenceList != null to tell list mode from grid mode.
		activeList = (AdapterView<ListAdapter>) (referenceGrid == null ? referenceList : referenceGrid);

		naviList = (ListView) findViewById(R.main.naviList);
		final View header = getLayoutInflater().inflate(R.layout.tablist_header, null);
		naviList.addHeaderView(header);

		tabList = (ListView) findViewById(R.main.tabList);

		navigator = new SearchDrawerController(naviList, tabList, this, drawerLayout, drawerToggle);

		// Entries with language index -1 are ignored. Wiki entries open a web page, and other
		// entries go to openEntry, where the current tab decides whether recents are updated.
		activeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
				Translation dEnt = (Translation) parent.getItemAtPosition(pos);
				if (dEnt != null && dEnt.getLanguageIndex() != -1)
					if (dEnt.getSourceType() == Translation.SourceType.SourceWiki) {
						openWikiPage(dEnt);
					} else if (dEnt != null) {
						openEntry(dEnt, currentTab.updatesRecents());
					}
			}
		});

		// Returning false leaves scrolling and item clicks to the list; this listener only hides
		// the keyboard on the first touch-down.
		activeList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					DeviceUtils.hideKeyboard(ReferenceActivity.this, mainLayout, searchField);
				}

				return false;
			}
		});

		setupFooter();
	}

	/**
	 * Syncing after state restore makes the drawer indicator match the drawer's restored open or
	 * closed state.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * One listener dispatches on view id. Info starts normally, and Settings starts for result
	 * with code 50434, whose result codes onActivityResult handles. The rate button starts no
	 * intent, so the intent != null check skips it.
	 */
	private void setupFooter() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				Intent intent = null;
				int requestCode = -1;

				switch (source.getId()) {
				case R.tabFooter.infoButton:
					intent = new Intent(ReferenceActivity.this, Info.class);
					break;
				case R.tabFooter.settingsButton:
					intent = new Intent(ReferenceActivity.this, SettingsActivity.class);
					requestCode = 50434;
					break;
				case R.tabFooter.rateButton:
					com.zemariamm.appirater.a_2.c(ReferenceActivity.this);
					break;
				}

				if (intent != null) {
					DeviceUtils.hideKeyboard(ReferenceActivity.this, mainLayout, searchField);
					if (requestCode == -1)
						startActivity(intent);
					else
						startActivityForResult(intent, requestCode);
				}
			}
		};
		((ImageButton) findViewById(R.tabFooter.infoButton)).setOnClickListener(listener);
		((ImageButton) findViewById(R.tabFooter.settingsButton)).setOnClickListener(listener);

		final ImageButton bt = (ImageButton) findViewById(R.tabFooter.rateButton);
		if (!com.zemariamm.appirater.a_2.a()) {
			bt.setVisibility(View.GONE);
		} else {
			bt.setOnClickListener(listener);
		}
	}

	/**
	 * When the action-bar view holds its own language icon, or the activity has none at all, all
	 * four views are taken from parent. Otherwise the main layout's views are used. For example, a
	 * tab view without the icon, shown while the main layout has one, leaves the bar in the main
	 * layout. The icon may still be null afterwards, hence the check before wiring it.
	 */
	private void setupLangBar(View parent) {
		langChangeIcon = (ImageButton) findViewById(R.langChangeBar.langChangeIcon);
		if (langChangeIcon == null || parent.findViewById(R.langChangeBar.langChangeIcon) != null) {
			langChangeIcon = (ImageButton) parent.findViewById(R.langChangeBar.langChangeIcon);
			fromLangText = (TextView) parent.findViewById(R.langChangeBar.fromLangText);
			toLangText = (TextView) parent.findViewById(R.langChangeBar.toLangText);
			langChangeBar = parent.findViewById(R.langChangeBar.baseLayout);
		} else {
			fromLangText = (TextView) findViewById(R.langChangeBar.fromLangText);
			toLangText = (TextView) findViewById(R.langChangeBar.toLangText);
			langChangeBar = findViewById(R.main.langChangeBar);
		}

		if (langChangeIcon != null)
			langChangeIcon.setOnClickListener(langChangeClickListener);
	}

	/**
	 * Runs from onCreateOptionsMenu, so searchField is null before the menu exists.
	 */
	private void initActionBar(MenuItem searchItem) {
		Log.d("!!!!START!!!!", "initActionBarElements started");

		actionView = MenuItemCompat.getActionView(searchItem);
		setupLangBar(actionView);

		searchField = (EditText) actionView.findViewById(R.bar0.EditText);
		searchField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean consumed = false;
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// A touch on the clear icon at the right edge empties the field
					if (motionEvent.getX() > searchField.getMeasuredWidth() - searchField.getPaddingRight()
							- DeviceUtils.dpToPx(25, ReferenceActivity.this)) {
						searchField.setText("");
						consumed = true;
					} else if (searchField.hasFocus() && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawers();
					}
				}
				return consumed;
			}
		});

		// on focus: close sliding navigation drawer
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawers();
				}
			}
		});

		SourceRegistry.getInstance().attachTo(searchField);
		// update then scrolls the list to each new selection; cleanup removes this observer again.
		SourceRegistry.selectionChanged.addObserver(this);

		ImageButton ib = (ImageButton) actionView.findViewById(R.bar0.ImageButtonVoiceInput);

		SpeechManager.getInstance().checkVoiceData(this);

		PackageManager pm = getPackageManager();
		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The voice button is hidden when no installed activity handles ACTION_RECOGNIZE_SPEECH.
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		if (activities.size() == 0) {
			ib.setVisibility(View.GONE);
		} else {
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Defaults to lang0. When the current tab is a MessageTab with an Integer
					// target, 0 picks lang0 and any other value picks lang1.
					int lang = R.string.lang0;

					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

					if (currentTab instanceof MessageTab) {
						Object target = ((MessageTab) currentTab).getTarget();
						if (target instanceof Integer) {
							lang = (Integer) target == 0 ? R.string.lang0 : R.string.lang1;
						}
					}

					Locale loc = new Locale(getString(lang));
					String locValue = loc.getLanguage();

					// When the language has no country, the device's country is appended only if
					// an available locale pairs it with that language. For example, "en" with
					// device country GB and an available en_GB gives "en-GB"; with no match it
					// stays "en".
					if (loc.getCountry() == null || loc.getCountry().length() == 0) {
						Locale[] locs = Locale.getAvailableLocales();
						String country = Locale.getDefault().getCountry();

						for (Locale locale : locs) {
							if (locValue.equalsIgnoreCase(locale.getLanguage())
									&& country.equalsIgnoreCase(locale.getCountry())) {
								locValue += "-" + country;
								break;
							}
						}
					} else {
						locValue += "-" + loc.getCountry();
					}

					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locValue);
					// The result returns to onActivityResult with code 7890, where the first match
					// replaces the search text.
					startActivityForResult(intent, 7890);
				}
			});
		}

		Log.d("!!!!START!!!!", "initActionBarElements finished");
	}

	protected void onStart() {
		Log.d("!!!!!START!!!!!", "onstart start time:" + System.currentTimeMillis());
		super.onStart();

		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);
		AppSettings settings = AppSettings.getInstance();
		if (settings.isTranslateClipboard()) {
			UpgradeHelper.showNotification();
		}

		// The feedback prompt shows only on a fresh creation, not after a state restore.
		if (!wasRestored) {
			showFeedbackPrompt();
		}

		// The tabs-enabled statistic is sent when the settings request it and is marked as sent
		// right afterwards.
		if (settings.shouldSendTabsStat()) {
			tracker.send(MapBuilder.createEvent("usage", "tabsenabled", String.valueOf(settings.isTabsEnabled()), Long.valueOf(1)).build());
			settings.markTabsStatSent();
		}

		DeviceUtils.showKeyboard(this, searchField);
		Log.d("!!!!!START!!!!!", "onstart end time:" + System.currentTimeMillis());
	}

	protected void onStop() {
		// Saves the scroll position into the current tab so onTabSelected can restore it later.
		if (currentTab != null) {
			currentTab.setCurrentIndex(activeList.getFirstVisiblePosition());
		}

		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	protected void onResume() {
		Log.d("!!!!!START!!!!!", "onresume start time:" + System.currentTimeMillis());
		super.onResume();

		if (navigator != null) {
			Intent newIntent = getIntent();
			// The intent is re-read only when it differs from the one last read, while restore
			// runs on every resume.
			if (!newIntent.equals(lastIntent)) {
				lastIntent = newIntent;
				navigator.readIntent(getIntent());
			}

			navigator.restore();
		}

		AppSettings settings = AppSettings.getInstance();

		// An import starts only when none is running, the app is paid, it is not one of the three
		// listed store builds, and the filter import is not yet checked. The dialog cannot be
		// cancelled and stays up until onImportFinished.
		if (!importing && settings.isPayed() && !settings.isAmazon() && !settings.isNook() && !settings.isMobiroo()
				&& !settings.isFilterImportChecked()) {
			importing = true;
			WordListImporter listImporter = new WordListImporter(this, new WordListImporter.ImportListener() {
				@Override
				public void onImportFinished() {
					importing = false;
					if (navigator != null) {
						navigator.refresh();
					}
					// A failure while dismissing is only logged; importing has already been
					// cleared and the drawer refreshed.
					try {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						Log.d(className, "Error while dismissing dialog", e);
					}
				}
			});

			progressDialog.setMessage(getString(R.string.import_in_progress));
			progressDialog.setCancelable(false);
			progressDialog.show();

			listImporter.execute();
		}
		Log.d("!!!!!START!!!!!", "onresume end time:" + System.currentTimeMillis());
	}

	/**
	 * Hands lastIntent over for retention across a configuration change.
	 */
	public Object getLastCustomNonConfigurationInstance() {
		return lastIntent;
	}

	protected void onPause() {
		if (navigator != null) {
			navigator.pause();
		}
		// Cleanup runs only when finishing, so a rotation keeps the shared singletons open.
		if (isFinishing()) {
			cleanup();
		}
		super.onPause();
	}

	protected void onDestroy() {
		if (!cleanedUp) {
			cleanup();
		}
		InAppBilling.getInstance().destroyHelper();
		super.onDestroy();
	}

	/**
	 * Closes the shared singletons and detaches this activity and its adapter from the static
	 * registry observables. Observable holds strong references, so observers left attached would
	 * keep them reachable.
	 */
	private synchronized void cleanup() {
		this.cleanedUp = true;
		WordLists.getInstance().close();
		DatabaseCache.getInstance().close();
		SpeechManager.getInstance().shutdown();
		StaticContextApplication.clearCurrentActivity(this);
		StatsTracker.release();
		SourceRegistry.getInstance().clear();
		SourceRegistry.selectionChanged.deleteObserver(this);
		SourceRegistry.suggestionsChanged.deleteObserver(adapter);
		SourceRegistry.statusChanged.deleteObserver(adapter);
		SourceRegistry.selectAllChanged.deleteObserver(adapter);
		SourceRegistry.deleteRequested.deleteObserver(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu, menu);
		MenuItem searchItem = menu.findItem(R.id.quickSearch);
		initActionBar(searchItem);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		// Replays a tab chosen before actionView existed. currentTab is cleared first so
		// onTabSelected does not treat the same entry as the old tab. The switch is posted so it
		// runs after the action view is attached, because onTabSelected reads
		// actionView.getParent().
		if (pendingTabSwitch)
			actionView.post(new Runnable() {
				@Override
				public void run() {
					ReferenceSource entry = currentTab;
					currentTab = null;
					onTabSelected(entry);
				}
			});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle
		return drawerToggle.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		InAppBilling.getInstance().onActivityResult(requestCode, resultCode, data);

		// Settings returning 38290 relaunches the app's launch activity with CLEAR_TOP and then
		// kills this process. Settings returning 47525 opens the drawer instead.
		if (requestCode == 50434
				&& resultCode == 38290) {
			// Restart the program
			PackageManager pm = getBaseContext().getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Process.killProcess(Process.myPid());
		} else if (requestCode == 50434
				&& resultCode == 47525) {
			drawerLayout.openDrawer(Gravity.LEFT);
		} else if (requestCode == DetailActivity.REQUEST_CODE_CHECK_TTS_DATA) {
			if (!isFinishing()) {
				SpeechManager.getInstance().onVoiceCheckResult(this, resultCode, data);

				AppSettings settings = AppSettings.getInstance();
				if (settings.isAdsAllowedWithoutPremium()) {
					// This one-shot observer removes itself on its first notification, so
					// initHelper leads to at most one promptUpgrade.
					InAppBilling.getInstance().addObserver(new Observer() {
						@Override
						public void update(Observable observable, Object arg) {
							InAppBilling.getInstance().removeObserver(this);
							promptUpgrade();
						}
					});
					InAppBilling.getInstance().initHelper();
				}
			}
		} else if (requestCode == 7890) {
			// The first recognized phrase becomes the search text.
			if (data != null) {
				List<String> textMatchingList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (textMatchingList.size() > 0) {
					searchField.setText(textMatchingList.get(0));
				}
			}
		}
	}

	private void promptUpgrade() {
		if (!isFinishing()) {
			String fullPackage = getPackageName();
			// Stripping the 5-character ".free" suffix gives the full edition's package, so
			// "com.x.free" becomes "com.x".
			if (fullPackage.endsWith(".free")) {
				fullPackage = fullPackage.substring(0, fullPackage.length() - 5);
			}

			if (FullVersionChecker.isPackageInstalled(this, fullPackage)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StaticContextApplication.getCurrentActivity());
				final String fullPackageRef = fullPackage;
				builder.setMessage(
						"You have the FULL version of the dictionary installed, but still using the FREE version. Choose what you would like to do!")
						.setCancelable(false).setPositiveButton("Start the FULL version",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent fullLaunchIntent = getPackageManager()
												.getLaunchIntentForPackage(fullPackageRef);
										ReferenceActivity.this.startActivity(fullLaunchIntent);
										ReferenceActivity.this.finish();
									}
								})
						.setNeutralButton("Just leave me with this!", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//do nothing
							}
						})
						.setNegativeButton("Uninstall FREE version!", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_DELETE);
								intent.setData(Uri.parse("package:" + getPackageName()));

								startActivity(intent);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				AppSettings settings = AppSettings.getInstance();
				int freePopupCounter = settings.getFreePopupCounter();

				// The counter cycles through 0 to 5. At 0 the purchase dialog may show (only with
				// ads enabled) and 1 is stored. At 5 it is set to -1, then incremented and stored
				// as 0. So the dialog is considered on every sixth call.
				if (freePopupCounter == 0) {
					boolean adsEnabled = settings.isAdsEnabled();
					if (adsEnabled) {
						//Notify user
						AlertDialog.Builder builder = new AlertDialog.Builder(StaticContextApplication.getCurrentActivity());
						builder.setMessage(
								"You are using the FREE version of the application.\n\nDo you want to buy the full version for "
										+ InAppBilling.getInstance().getPrice() + "?\n\nFull version extensions:\n"
										+ getString(R.string.full_version_functions)).setCancelable(false)
								.setPositiveButton(R.string.buy_take_me_there, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										InAppBilling inAppBilling = InAppBilling.getInstance();
										inAppBilling.purchase(ReferenceActivity.this);
									}
								}).setNegativeButton(R.string.buy_not_this_time, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										//do nothing
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else if (freePopupCounter == 5) {
					freePopupCounter = -1;
				}
				freePopupCounter++;
				settings.setFreePopupCounter(freePopupCounter);
			}
		}
	}

	@Override
	public void onTabSelected(ReferenceSource entry) {
		// Before the menu exists there is no action bar to swap into, so the entry is only
		// remembered and replayed from onCreateOptionsMenu.
		if (actionView == null) {
			currentTab = entry;
			pendingTabSwitch = true;
		} else {
			if (actionBarParent == null) {
				actionBarParent = (ViewGroup) actionView.getParent();
			}

			View oldContent = null;
			if (currentTab != null) {
				// The old tab's scroll position is saved before the switch. Either tab may lack
				// its own action-bar view, in which case the shared search view stands in.
				currentTab.setCurrentIndex(activeList.getFirstVisiblePosition());
				oldContent = currentTab.getActionBarView(actionBarParent);
			}
			if (oldContent == null) {
				oldContent = actionView;
			}
			View newContent = entry.getActionBarView(actionBarParent);
			if (newContent == null) {
				newContent = actionView;
			}

			currentTab = entry;
			boolean originallyContent = contentView != null;

			View newContentView = currentTab.getContentView(referenceContainer);

			if (contentView != null)
				referenceContainer.removeView(contentView);

			contentView = newContentView;

			// With no custom view, the shared adapter shows the entry's words. List mode gets a
			// WordListAdapter and grid mode a DetailedWordListAdapter, created once and retargeted
			// afterwards.
			if (contentView == null) {
				if (adapter == null) {
					if (referenceList != null) {
						adapter = new WordListAdapter(entry);
					} else {
						adapter = new DetailedWordListAdapter(entry);
					}
					activeList.setAdapter(adapter);
				} else {
					adapter.setSource(entry);
				}
			}

			if (oldContent != newContent) {
				int oldIndex = actionBarParent.indexOfChild(oldContent);
				// When the old view is not found (-1), the new view is inserted at position 0.
				if (oldIndex == -1 || oldIndex > actionBarParent.getChildCount()) {
					oldIndex = 0;
				}

				actionBarParent.removeView(oldContent);

				// A view may have only one parent; addView would throw if newContent were still
				// attached elsewhere.
				if (newContent.getParent() != null)
					((ViewGroup) newContent.getParent()).removeView(newContent);

				actionBarParent.addView(newContent, oldIndex);
				setupLangBar(newContent);
			} else if (langChangeBar == null) {
				setupLangBar(newContent);
			}

			// A from label of -1 means the tab has no language pair, so the bar is hidden and the
			// icon loses its handler. A tab may supply its own swap listener, or else the default
			// one is used.
			if (currentTab.getFromLabel() != -1) {
				langChangeBar.setVisibility(View.VISIBLE);
				fromLangText.setText(currentTab.getFromLabel());
				toLangText.setText(currentTab.getToLabel());
				View.OnClickListener listener = currentTab.getLangChangeListener(langChangeBar);
				if (listener == null)
					listener = langChangeClickListener;
				langChangeIcon.setOnClickListener(listener);
			} else {
				if (langChangeBar != null)
					langChangeBar.setVisibility(View.GONE);
				if (langChangeIcon != null)
					langChangeIcon.setOnClickListener(null);
			}

			if (contentView == null) {
				// The list was hidden while a custom view was shown, so it is made visible again
				// before the saved scroll position is restored.
				if (originallyContent) {
					activeList.setVisibility(View.VISIBLE);
				}

				if (referenceList != null) {
					referenceList.setSelectionFromTop(entry.getCurrentIndex(), 0);
				} else {
					referenceGrid.setSelection(entry.getCurrentIndex());
				}
			} else {
				activeList.setVisibility(View.GONE);
				if (contentView.getParent() == null) {
					referenceContainer.addView(contentView);
				}
			}
		}
	}

	@Override
	public void onEntrySelected(final Translation entry) {
		// Callers may be off the UI thread, and openEntry requires the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openEntry(entry, true);
			}
		});
	}

	// Opens an entry. NOTE: This function must be run in the UI thread!
	public void openEntry(final Translation entry, final boolean updateRecents) {
		// Special language indices: -874 calls navigator.register, while -1, -875, -876, other
		// negative values and non-dictionary entries do nothing.
		switch (entry.getLanguageIndex()) {
		case -1:
			break;
		case -874:
			navigator.register();
			break;
		case -875:
			break;
		case -876:
			break;
		default:
			if (entry.getLanguageIndex() < 0 || entry.getSourceType() != Translation.SourceType.SourceDictionary) {
				break;
			}
			final Runnable showAction = new Runnable() {
				public void run() {
					Intent intent = new Intent(ReferenceActivity.this,
							DeviceUtils.isTablet() == false ? DetailActivity.class : FloatingDetailActivity.class);
					intent.putExtra("com.mibetia.dict.WORD_IDX", entry.getId());
					intent.putExtra("com.mibetia.dict.WORD_LANG", entry.getLanguageIndex());
					intent.putExtra("com.mibetia.dict.NO_RECENTS_UPDATE", !updateRecents);
					ReferenceActivity.this.startActivity(intent);
				}
			};

			int counter = -1;
			AppSettings settings = AppSettings.getInstance();

			// With ads on, each opening increments the stored counter. For example, with a
			// frequency of 3, counts 1 to 3 open directly, and the fourth opening resets the
			// counter to 0, logs an event and hands showAction to the interstitial helper. With
			// ads off the counter stays -1 and nothing is stored.
			if (settings.isAdsEnabled()) {
				counter = settings.getInterstitialCounter() + 1;
				if (counter > interstitialFrequency) {
					counter = 0;
					EasyTracker.getInstance(this).send(
							MapBuilder.createEvent("interstitial", "display", null, Long.valueOf(0)).build());
					getAdHelper().showInterstitial(showAction);
				} else {
					showAction.run();
				}
			} else {
				showAction.run();
			}

			if (counter != -1) {
				settings.setInterstitialCounter(counter);
			}
		}
	}

	private void openWikiPage(Translation translation) {
		Intent intent = new Intent(ReferenceActivity.this, WikiPageActivity.class);
		// The page's URL and title are passed under WikiPageActivity's intent keys.
		intent.putExtra("WikiPageActivity::INTENT_URL", translation.getUrl());
		intent.putExtra("WikiPageActivity::INTENT_TITLE", translation.getTitle());
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back key pressed
		// First event
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
			handled = true;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void update(Observable observable, Object arg) {
		// The selectionChanged argument is an Integer position, and the list or grid scrolls to
		// it.
		if (observable == SourceRegistry.selectionChanged) {
			if (referenceList != null) {
				referenceList.setSelectionFromTop((Integer) arg, 0);
			} else {
				referenceGrid.setSelection((Integer) arg);
			}
		}
	}

	@Override
	protected boolean shouldShowInterstitial() {
		return true;
	}

	private void showFeedbackPrompt() {
		// Called from onStart only on a fresh creation, and skipped while the activity is
		// finishing.
		if (!this.isFinishing())
			new com.b.a.a_2(this).a(true);
	}
}
