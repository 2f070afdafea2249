/*
 * Translucent, dialog-style activity that translates one piece of text and shows it in a
 * DetailView. onCreate sizes and dims the window, moves the layout's title bar into the action
 * bar, and opens the databases. It then takes the text from a share, a quick-search suggestion, a
 * third-party search action or the clipboard. translateText shortens the word one letter at a
 * time, looks each form up in both dictionaries and scores the matches, so showResult can display
 * the closest one. showResult also records that entry in Recents, wires the favorites toggle and
 * loads related phrases in the background.
 */
package com.mibetia.dict;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.db.DictionaryFile;
import com.mibetia.dict.db.MatchType;
import com.mibetia.dict.detail.ClipboardReader;
import com.mibetia.dict.detail.DetailView;
import com.mibetia.dict.model.Translation;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.UpgradeHelper;
import com.mibetia.dict.util.WordNormalizer;
import com.mibetia.dict.wordlists.WordLists;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.List;

public class ShareTranslateActivity extends ActionBarActivity {

	private static final String logTag = ShareTranslateActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared so the transparent theme below still applies even if setTheme already ran before
		// onCreate.
		themeApplied = false;
		setTheme(getResources().getIdentifier(AppSettings.getInstance().getTransparentThemeName(), "style",
				getPackageName()));

		// Window features must be requested before content is set. The window is sized from
		// dimension resources, and whatever is behind it is dimmed by half.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = getResources().getDimensionPixelSize(R.dimen.share_translate_width);
		params.height = getResources().getDimensionPixelSize(R.dimen.share_translate_height);
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_translate);

		View actionView = findViewById(R.detail_view.titleBar);

		// The title bar must leave its parent before it can become the action bar's custom view,
		// because a view can have only one parent.
		ViewGroup actionViewParent = (ViewGroup) actionView.getParent();
		actionViewParent.removeView(actionView);

		actionView.setBackgroundResource(0);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionView);

		View divider = actionView.findViewById(R.detail_view.dividerView);
		ViewGroup dividerParent = (ViewGroup) divider.getParent();
		dividerParent.removeView(divider);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		TextView sourceTitle = (TextView) findViewById(R.detail_view.sourceTitle);
		final DetailView view = (DetailView) findViewById(R.detail_view.detailView);

		layoutTitleBar(view);

		boolean databasesOpen = true;

		try {
			DatabaseManager.getInstance().open();
		} catch (IOException ioex) {
			databasesOpen = false;

			DatabaseManager.getInstance().close();

			AlertDialog.Builder downloadInfo = new AlertDialog.Builder(this);
			downloadInfo
					.setMessage(
							"The dictionary database has not been downloaded yet! Please start dictionary to download!")
					.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							ShareTranslateActivity.this.finish();
						}
					});
			AlertDialog alert = downloadInfo.create();
			alert.show();
		}

		if (databasesOpen) {
			// In every branch, missing text shows "Nothing to translate!" in the source title. For
			// a share, text that is blank after trimming does the same.
			if ("android.intent.action.SEND".equals(action) && "text/plain".equals(type)) {
				// Text shared from another app.
				String stringToTranslate = intent.getStringExtra(Intent.EXTRA_TEXT);
				sourceTitle.setText(R.string.title_source_share);
				if (stringToTranslate != null) {
					stringToTranslate = stringToTranslate.trim();
					if (stringToTranslate.length() > 0) {
						translateText(stringToTranslate);
					} else {
						sourceTitle.setText("Nothing to translate!");
					}
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			} else if (Intent.ACTION_VIEW.equals(action)) {
				sourceTitle.setText(R.string.title_source_quicksearch);

				// User clicked view is needing to show detail of a search
				// suggestion
				String data = intent.getDataString();
				if (data != null) {
					// The data is "id,dictionaryIndex" as written by QuickSearchProvider, so
					// "42,1" loads entry 42 from dictionary 1. A non-number or a missing second
					// part throws and lands in the catch.
					String[] parts = data.split(",");
					try {
						int id = Integer.parseInt(parts[0]);
						int dictionaryIndex = Integer.parseInt(parts[1]);

						Translation t = DatabaseCache.getInstance().getTranslation(id, dictionaryIndex);

						showResult("Quick search", t);
					} catch (Exception e) {
						// Data is possibly the search text
						translateText(data);
					}

				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			} else if ("colordict.intent.action.SEARCH".equals(action)) {
				// ColorDict sends user to translate dialog
				// on search
				String toTranslate = intent.getStringExtra("EXTRA_QUERY");
				sourceTitle.setText(R.string.title_source_share);
				if (toTranslate != null) {
					translateText(toTranslate);
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			} else {
				String toTranslate = ClipboardReader.getInstance().readText(this);

				sourceTitle.setText(R.string.title_source_clipboard);
				if (toTranslate != null) {
					translateText(toTranslate);
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			}

			// Free builds show an overlay and a buy dialog. The listener handed to that dialog
			// finishes this activity.
			if (AppSettings.getInstance().isAdsEnabled()) {
				findViewById(R.share_translate.freeOverlay).setVisibility(View.VISIBLE);

				UpgradeHelper.showBuyDialogWithCallback(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ShareTranslateActivity.this.finish();
					}
				});
			}
		}
	}

	protected boolean themeApplied;

	@Override
	public void setTheme(int id) {
		if (!themeApplied) {
			themeApplied = true;
			super.setTheme(id);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		StaticContextApplication.activityStarted(this);
	}

	@Override
	protected void onStop() {
		StaticContextApplication.activityStopped(this);
		super.onStop();

		// Calls release for both dictionary indexes, 0 and 1, that translateText and showResult
		// look up, every time the activity stops.
		DatabaseCache.getInstance().release(0);
		DatabaseCache.getInstance().release(1);

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		InAppBilling.getInstance().releaseForOffer();
		super.onDestroy();
	}

	/**
	 * Returns the longer length minus the shared prefix. For example, "runn" against "running"
	 * shares 4 characters and gives 7 - 4 = 3. Equal strings give 0.
	 */
	private int mismatchLength(String s, String t) {
		int sl = s.length();
		int tl = t.length();

		int sameCount = 0;

		int minLength = Math.min(sl, tl);
		for (int i = 0; i < minLength; i++) {
			if (s.charAt(i) != t.charAt(i)) {
				break;
			} else {
				sameCount++;
			}
		}

		return Math.max(sl, tl) - sameCount;
	}

	private void translateText(String stringToTranslate) {
		Translation bestTranslation1 = null;
		Translation bestTranslation2 = null;
		int bestDifference1 = Integer.MAX_VALUE;
		int bestDifference2 = Integer.MAX_VALUE;

		String toTranslate = stringToTranslate;
		// Only the first line of multi-line text is looked up, and it is then trimmed and
		// lowercased.
		if (toTranslate.contains("\n")) {
			toTranslate = toTranslate.substring(0, toTranslate.indexOf("\n"));
		}
		if (toTranslate != null) {
			toTranslate = toTranslate.trim();
			if (toTranslate.length() > 0) {
				toTranslate = toTranslate.toLowerCase();
			}
		}

		DictionaryFile dict;

		dict = DatabaseManager.getInstance().getDatabase();
		try {
			// The extra space is dropped on the first pass, so pass 0 looks up the whole text.
			// Each later pass drops one more trailing character.
			String term = toTranslate + " ";
			// Gives at least one pass and at most four, and only texts longer than four characters
			// get more than one. "running" (7) gives min(4, 4) = 4 passes: "running", "runnin",
			// "runni", "runn". "cat" gives max(0, 1) = 1, and so does empty text.
			int count = Math.max(Math.min(4, toTranslate.length() - 3), 1);

			for (int i = 0; i < count; i++) {
				term = term.substring(0, term.length() - 1);
				int diff = toTranslate.length() - term.length();

				int index = dict.indexOf(term, MatchType.WORD, false, 0);
				if (index != -1) {
					Translation t = DatabaseCache.getInstance().getTranslation(index, 0);

					// The mismatch length counts twice as much as the
					// number of trimmed characters

					int length = mismatchLength(term, t.getWord().toLowerCase());

					int matchDifference = diff + (length * 2);
					
					// The >= means a later, shorter term replaces an equal score. For example,
					// "runnin" matched to "running" scores 1 + 2 * 1 = 3.
					if (bestDifference1 >= matchDifference) {
						bestDifference1 = matchDifference;
						bestTranslation1 = t;
					}
				}
				// The same scoring is repeated against dictionary index 1, with its own best score
				// and translation.
				index = dict.indexOf(term, MatchType.WORD, false, 1);
				if (index != -1) {
					Translation t = DatabaseCache.getInstance().getTranslation(index, 1);
					int length = mismatchLength(term, t.getWord().toLowerCase());

					int matchDifference = diff + (length * 2);
					
					if (bestDifference2 >= matchDifference) {
						bestDifference2 = matchDifference;
						bestTranslation2 = t;
					}
				}
			}

			Translation bestTranslation = null;
			// With no match in either dictionary both scores stay at Integer.MAX_VALUE. The first
			// branch is taken, fails the < 6 test, and showResult gets null, which shows the
			// not-found text.
			if (bestDifference1 <= bestDifference2) {
				// On a tie, prefer the match from the first dictionary
				if (bestDifference1 < 6) {
					bestTranslation = bestTranslation1;
				} else {
					// Too bad edit distance!
				}
			} else {
				if (bestDifference2 < 6) {
					bestTranslation = bestTranslation2;
				} else {
					// Too bad edit distance!
				}
			}

			showResult(toTranslate, bestTranslation);
		} catch (IOException e) {
			Log.e(logTag, "Error while looking up word", e);
			ShareTranslateActivity.this.finish();
		}
	}

	private void layoutTitleBar(DetailView view) {
		final ImageButton favoritesButton = (ImageButton) findViewById(R.detail_view.favoritesButton);
		ViewGroup header = (ViewGroup) findViewById(R.detail_view.titleBar);

		if (header != null) {
			int c = header.getChildCount();
			// Visible children other than the favorites button are hidden. Every other child,
			// including the favorites button and any children that were hidden, is made visible.
			for (int i = 0; i < c; i++) {
				View v = header.getChildAt(i);
				if (v.getVisibility() == View.VISIBLE && v != favoritesButton) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
			}
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoritesButton.getLayoutParams();
		params.addRule(RelativeLayout.LEFT_OF, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = 0;
		favoritesButton.setLayoutParams(params);
	}

	private void showResult(String queriedText, final Translation translation) {
		final DetailView view = (DetailView) findViewById(R.detail_view.detailView);

		if (translation != null) {
			view.setTranslation(translation);

			final ImageButton favoritesButton = (ImageButton) findViewById(R.detail_view.favoritesButton);

			final WordLists wordLists = WordLists.getInstance();
			// Removed first and then added again, so a translation already in Recents is re-added
			// rather than left where it was.
			wordLists.remove(WordLists.ListKind.Recents, translation);
			wordLists.add(WordLists.ListKind.Recents, translation, false);

			boolean isFavorite = WordLists.getInstance().contains(WordLists.ListKind.Favorites, translation);
			favoritesButton.setSelected(isFavorite);
			favoritesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selected state is flipped first, and the new state then decides whether
					// the translation is added to or removed from Favorites.
					favoritesButton.setSelected(!favoritesButton.isSelected());

					if (favoritesButton.isSelected()) {
						wordLists.add(WordLists.ListKind.Favorites, translation, false);
					} else {
						wordLists.remove(WordLists.ListKind.Favorites, translation);
					}
				}
			});

			// Phrase search state is on while the background lookup runs, and the handler clears
			// it when the results arrive.
			view.setPhraseSearch(true);
			DatabaseCache.getInstance().searchPhrases(WordNormalizer.normalize(translation.getWord()),
					translation.getLanguageIndex(),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Results arrive later, so they are ignored unless the view still
							// shows this same translation.
							if (view == null) {
								return;
							}
							if (translation == null) {
								return;
							}
							if (view.getTranslation() == null) {
								return;
							}
							if (!translation.equals(view.getTranslation())) {
								return;
							}
							List<Translation> translationList = (List<Translation>) msg.obj;

							// drop the first translation if it is the one
							// already shown.
							if (translationList != null && translationList.size() != 0) {
								// The first result is dropped only when its id matches the
								// translation on screen. subList is a view of the received list.
								if (translationList.get(0).getId() == view.getTranslation().getId()) {
									translationList = translationList.subList(1, translationList.size());
								}
							}

							view.setPhraseSearch(false);
							view.setPhrases(translationList);
						}
					});
		} else {
			// No translation found
			TextView notFound = (TextView) findViewById(R.detail_view.notFound);
			// Formatted with the queried text. That is the lowercased first line for shared text,
			// or "Quick search" when a suggestion's entry came back null.
			notFound.setText(getString(R.string.text_not_found, queriedText));
			notFound.setVisibility(View.VISIBLE);
		}
	}
}
