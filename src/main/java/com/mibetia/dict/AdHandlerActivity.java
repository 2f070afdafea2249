/*
 * Base activity that applies the user's chosen theme and then runs a bottom ad area through the
 * activity lifecycle. setContentView finds the ad container, onResume builds and reloads the ads,
 * and onPause pauses the banner, destroying it once the activity is finishing. The inner AdHelper
 * holds all ad views and the shared AdRequest. On first load it draws one random number from 0 to
 * 99, and that number picks which of three house banners shows in the banner's place. Subclasses
 * opt in through useStandardBanner and shouldShowInterstitial, and call showInterstitial with a
 * follow-up action.
 */
package com.mibetia.dict;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.util.AdIntents;
import com.mibetia.dict.util.DeviceUtils;
import com.mibetia.dict.util.UpgradeHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * A base class for activities that host ads.
 */
public class AdHandlerActivity extends ActionBarActivity {
	private AdHelper adHelper = new AdHelper();
	/**
	 * Subclasses set this to ask for the fixed-size banner view. That view is used only if
	 * DeviceUtils also allows it; otherwise the smart banner view is used.
	 */
	protected boolean useStandardBanner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getIdentifier finds the style by name at runtime and returns 0 if no style has that
		// name. The theme is set before super.onCreate so that views created from then on use it.
		setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));
		super.onCreate(savedInstanceState);
		adHelper.restoreState(savedInstanceState);
	}

	protected boolean themeApplied;

	@Override
	public void setTheme(int id) {
		// Only the first call takes effect and every later setTheme call is ignored. The theme
		// picked in onCreate therefore wins, as long as the manifest gives the activity no theme
		// (the framework sets that one before onCreate).
		if (!themeApplied) {
			themeApplied = true;
			super.setTheme(id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume. Setup happens only once, but a new banner request is sent each
		// time.
		adHelper.loadAds();
	}

	@Override
	protected void onPause() {
		adHelper.pauseBanner();
		super.onPause();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// adContainer is looked up here, so setContentView must be called before the first
		// onResume for loadAds to use it.
		adHelper.findContainer();
	}

	/**
	 * Subclasses return true to have loadAds create and load an interstitial. When this is false,
	 * interstitialAd stays null and showInterstitial just runs its callback.
	 */
	protected boolean shouldShowInterstitial() {
		return false;
	}

	/**
	 * @return the adHelper
	 */
	public AdHelper getAdHelper() {
		return adHelper;
	}

	public class AdHelper {
		private AdView bannerAd;
		private RelativeLayout adContainer;
		private InterstitialAd interstitialAd;
		private AdRequest adRequest;
		private LinearLayout mibetiaBanner;
		private ImageView mnemoBanner;
		private ImageView translatorBanner;

		public void restoreState(Bundle savedInstanceState) {

		}

		public void loadAds() {
			if (AppSettings.getInstance().isAdsEnabled()) {
				// True on the first load, and again after pauseBanner has destroyed the banner on
				// finish. setupBannerAd must run before loadInterstitial because it builds the
				// adRequest that both of them use.
				if (bannerAd == null || mibetiaBanner == null) {
					setupBannerAd();
					// One draw in 0..99 decides all three house banners, so exactly one is
					// visible. Below 33 shows the dictionary banner, 33 to 65 the mnemo banner,
					// and 66 and up the translator banner. For example, 50 shows only the mnemo
					// banner.
					int rnd = (int) (Math.random() * 100);
					setupMibetiaBanner(rnd);
					setupMnemoBanner(rnd);
					setupTranslatorBanner(rnd);
					loadInterstitial();
				}
				adContainer.setVisibility(View.VISIBLE);
				bannerAd.loadAd(adRequest);
			}

		}

		public void pauseBanner() {
			if (bannerAd != null) {
				bannerAd.pause();
				if (isFinishing()) {
					// On finish the listener is detached and the view destroyed. Nulling the field
					// makes any posted onAdLoaded runnable return early and lets loadAds rebuild
					// the banner.
					bannerAd.setAdListener(null);
					bannerAd.destroy();

					bannerAd = null;
				}
			}
		}

		private void findContainer() {
			adContainer = (RelativeLayout) findViewById(R.id.adContainer);
		}

		private void setupBannerAd() {
			if (useStandardBanner && DeviceUtils.canUseStandardBanner()) {
				bannerAd = (AdView) adContainer.findViewById(R.id.adViewBanner);
			} else {
				bannerAd = (AdView) adContainer.findViewById(R.id.adViewSmartBanner);
			}
			bannerAd.setVisibility(View.VISIBLE);
			bannerAd.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);

					// A zero height means no ad is on screen, so the house banners are drawn again
					// with the same 33/33/34 split used at setup.
					if (bannerAd != null && bannerAd.getHeight() == 0) {
						int share = 33;
						int rnd = (int) (Math.random() * 100);
						if (rnd < share) {
							EasyTracker.getInstance(AdHandlerActivity.this)
									.send(MapBuilder.createEvent("adverts",
											"dictionary_appeared", null, 0L).build());
							mibetiaBanner.setVisibility(View.VISIBLE);
						} else {
							mibetiaBanner.setVisibility(View.INVISIBLE);
						}
						if (rnd >= share && rnd < share + share) {
							EasyTracker.getInstance(AdHandlerActivity.this)
									.send(MapBuilder.createEvent("adverts",
											"mnemolingo_appeared", null, 0L).build());
							mnemoBanner.setVisibility(View.VISIBLE);
						} else {
							mnemoBanner.setVisibility(View.INVISIBLE);
						}

						if (rnd >= share + share) {
							EasyTracker.getInstance(AdHandlerActivity.this)
									.send(MapBuilder.createEvent("adverts",
											"translator_appeared", null, 0L).build());
							translatorBanner.setVisibility(View.VISIBLE);
						} else {
							translatorBanner.setVisibility(View.INVISIBLE);
						}
					}
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();

					if (bannerAd != null) {
						// Posted so the height is read on a later pass of the UI thread, after the
						// loaded ad has been laid out. Each house banner is then given that height
						// and hidden behind the ad.
						bannerAd.post(new Runnable() {
							@Override
							public void run() {
								if (bannerAd == null) {
									return;
								}
								ViewGroup.LayoutParams params = mibetiaBanner.getLayoutParams();
								params.height = bannerAd.getHeight();
								mibetiaBanner.setLayoutParams(params);
								mibetiaBanner.setVisibility(View.INVISIBLE);

								params = mnemoBanner.getLayoutParams();
								params.height = bannerAd.getHeight();
								mnemoBanner.setLayoutParams(params);
								mnemoBanner.setVisibility(View.INVISIBLE);

								params = translatorBanner.getLayoutParams();
								params.height = bannerAd.getHeight();
								translatorBanner.setLayoutParams(params);
								translatorBanner.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
			});

			// One request, which marks the emulator as a test device, is reused for every banner
			// and interstitial load.
			adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		}

		private void loadInterstitial() {
			if (!shouldShowInterstitial()) {
				return;
			}

			interstitialAd = new InterstitialAd(AdHandlerActivity.this);
			interstitialAd.setAdUnitId(getString(R.string.adInterstialUnitId));
			// A NoClassDefFoundError from the ads library is caught and ignored. The interstitial
			// then stays unloaded, so showInterstitial falls through to running its callback.
			try {
				interstitialAd.loadAd(adRequest);
			} catch (NoClassDefFoundError ex) {

			}
		}

		private void setupMibetiaBanner(int rnd) {
			mibetiaBanner = (LinearLayout) adContainer.findViewById(R.id.mibetia_banner_layout);
			TextView text = (TextView) mibetiaBanner.findViewById(R.id.mibetia_banner_text);

			// The label is the buy-full text, then " of ", then the app_name string from the
			// com.jess.ui resources, then "!".
			text.setText(getResources().getString(R.string.buyFullTextLabel) + " of "
					+ getResources().getString(com.jess.ui.R.string.app_name) + "!");

			mibetiaBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getInstance(AdHandlerActivity.this)
							.send(MapBuilder.createEvent("adverts", "dictionary_click",
									null, 0L).build());

					// Each house banner logs a click event under "adverts" before opening its
					// target.
					startActivity(AdIntents.fullVersionIntent(AdHandlerActivity.this));
				}
			});

			int share = 33;
			if (rnd < share) {
				EasyTracker.getInstance(AdHandlerActivity.this)
						.send(MapBuilder.createEvent("adverts", "dictionary_appeared", null, 0L)
								.build());
				mibetiaBanner.setVisibility(View.VISIBLE);
			} else {
				mibetiaBanner.setVisibility(View.INVISIBLE);
			}
		}

		private void setupMnemoBanner(int rnd) {
			mnemoBanner = (ImageView) adContainer.findViewById(R.id.mnemo_banner_image);

			mnemoBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getInstance(AdHandlerActivity.this)
							.send(MapBuilder.createEvent("adverts", "mnemolingo_click",
									null, 0L).build());

					startActivity(AdIntents.mnemolingoIntent());
				}
			});

			int share = 33;
			if (rnd >= share && rnd < share + share) {
				EasyTracker.getInstance(AdHandlerActivity.this)
						.send(MapBuilder.createEvent("adverts", "mnemolingo_appeared", null, 0L)
								.build());
				mnemoBanner.setVisibility(View.VISIBLE);
			} else {
				mnemoBanner.setVisibility(View.INVISIBLE);
			}
		}

		private void setupTranslatorBanner(int rnd) {
			translatorBanner = (ImageView) adContainer.findViewById(R.id.translator_banner_image);

			translatorBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getInstance(AdHandlerActivity.this)
							.send(MapBuilder.createEvent("adverts", "translator_click",
									null, 0L).build());

					startActivity(AdIntents.translatorIntent());
				}
			});

			int share = 33;
			if (rnd >= share + share) {
				EasyTracker.getInstance(AdHandlerActivity.this)
						.send(MapBuilder.createEvent("adverts", "translator_appeared", null, 0L)
								.build());
				translatorBanner.setVisibility(View.VISIBLE);
			} else {
				translatorBanner.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * The callback runs after the ad is closed, or at once when no interstitial is loaded. One
		 * that exists but is not loaded yet is reloaded for the next time.
		 */
		public void showInterstitial(final Runnable callback) {
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						callback.run();

						// Clearing the listener before reloading means a later close of the
						// reloaded ad will not run this callback again. The next showInterstitial
						// call sets a new listener.
						interstitialAd.setAdListener(null);
						try {
							interstitialAd.loadAd(adRequest);
						} catch (NoClassDefFoundError e) {

						}
					}
				});
				interstitialAd.show();
			} else {
				if (interstitialAd != null) {
					try {
						interstitialAd.loadAd(adRequest);
					} catch (NoClassDefFoundError e) {

					}
				}
				// Here the callback runs synchronously inside showInterstitial, unlike the loaded
				// case, where it waits for the ad to close.
				callback.run();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Volume keys go to UpgradeHelper, and its return value is reported as whether the key was
		// handled. All other keys get the default handling.
		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			handled = UpgradeHelper.volumeDown(this);
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			handled = UpgradeHelper.volumeUp(this);
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
}
