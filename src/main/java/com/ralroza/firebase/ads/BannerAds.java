package com.ralroza.firebase.ads;

import lib.common.ads.AdsManager;
import lib.common.ads.R;
import a.d.b.a.a.e;
import a.d.b.a.a.f;
import a.d.b.a.a.l;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Support Banner for AdMob and Facebook Audience Network
 * <pre>
 * {@code For Fragment
 *  BannerAds bannerAds;
 *  @Override
 *  public void onCreate(Bundle savedInstanceState) {
 *    ...
 *    bannerAds = new BannerAds(requireActivity(), null);
 *    parent.addView(bannerAds);
 *  }
 *
 *  @Override
 *  public void onPause() {
 *    bannerAds.onPause();
 *    super.onPause();
 *  }
 *
 *  @Override
 *  public void onResume() {
 *    bannerAds.onResume();
 *    super.onResume();
 *  }
 *
 *  @Override
 *  public void onDestroy() {
 *    if (isRemoving()) {
 *      bannerAds.onDestroy();
 *    }
 *    super.onDestroy();
 *  }}
 * </pre>
 */
public class BannerAds extends LinearLayout {
  public boolean facebookFailed;
  public boolean showAds = true;
  public boolean destroyed;

  public com.facebook.ads.AdView facebookAdView;
  public AdView adView;

  public BannerAds(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);
    // When ads aren't allowed, or the app is ad-free, nothing is loaded and the layout stays
    // empty.
    if (AdsManager.getInstance(context).canShowAds() && !AdsManager.isAdFree(context)) {
      loadAdMobBanner();
    }
  }

  /**
   * Set view visibility
   */
  public void setShowAds(boolean show) {
    showAds = show;
    if (adView != null) {
      adView.setVisibility(showAds ? VISIBLE : GONE);
    }
    if (facebookAdView != null) {
      facebookAdView.setVisibility(showAds ? VISIBLE : GONE);
    }
    // This reloads even when show is true. When it is false, loadAdMobBanner returns at once.
    loadAdMobBanner();
  }

  private f getAdSize() {
    // Ad width in dp, taken from the display width.
    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay()
        .getMetrics(displayMetrics);
    // Width is converted from pixels to dp and truncated. For example, 1080 px at density 2.625
    // gives 411.
    int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

    return f.a(getContext(), adWidth);
  }

  /**
   * Load or reload AdMob Banner
   */
  public final void loadAdMobBanner() {
    if (!showAds || destroyed) {
      return;
    }
    // The AdView and its listener are created once and reused on every reload.
    if (adView == null) {
      adView = new AdView(getContext());
      adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
      adView.setAdSize(getAdSize());
      addView(adView);
      adView.setAdListener(new a.d.b.a.a.b_2() {
        @Override
        public void E(l loadAdError) {
          // This hands over to the Facebook banner.
          loadFacebookBanner();
        }

        @Override
        public void I() {
          // Callbacks can arrive after onDestroy, so they are ignored from then on.
          if (destroyed) {
            return;
          }
          if (showAds) {
            adView.setVisibility(VISIBLE);
          }
          if (facebookAdView != null) {
            facebookAdView.setVisibility(GONE);
          }
        }

        @Override
        public void C() {
          loadAdMobBanner();
        }
      });
    }
    // The view stays hidden until a load callback makes it visible.
    adView.setVisibility(GONE);
    adView.b(new e.a_2().d());
  }


  /**
   * Load or reload Facebook Banner
   */
  public final void loadFacebookBanner() {
    if (!showAds || destroyed) {
      return;
    }
    if (facebookAdView == null) {
      facebookAdView = new com.facebook.ads.AdView(
          getContext(),
          "YOUR_FACEBOOK_BANNER_PLACEMENT_ID",
          getResources().getBoolean(R.bool.is_tablet) ?
              AdSize.BANNER_HEIGHT_90 :
              AdSize.BANNER_HEIGHT_50);
      addView(facebookAdView);
    }
    // The view stays hidden until onAdLoaded shows it.
    facebookAdView.setVisibility(GONE);
    facebookAdView.loadAd(
        facebookAdView
            .buildLoadAdConfig()
            .withAdListener(new AbstractAdListener() {
              @Override
              public void onError(Ad ad, AdError error) {
                // facebookFailed is set only once, so a Facebook error hands back to AdMob at most
                // once per view. This bounds the back-and-forth between the two networks.
                if (!facebookFailed) {
                  facebookFailed = true;
                  loadAdMobBanner();
                }
              }

              @Override
              public void onAdLoaded(Ad ad) {
                if (destroyed) {
                  return;
                }
                // The view is shown only if ads are wanted and the loaded ad is still valid.
                if (showAds && ad != null && !ad.isAdInvalidated()) {
                  facebookAdView.setVisibility(VISIBLE);
                }
                if (adView != null) {
                  adView.setVisibility(GONE);
                }
              }

              @Override
              public void onAdClicked(Ad ad) {
                // A click triggers a reload of the Facebook banner.
                loadFacebookBanner();
              }
            })
            .build());
  }

  /**
   * Call this in Activity onDestroy
   * If ads failed to load, this will not affect
   */
  public void onDestroy() {
    // This flag is set before teardown, so any later load or callback becomes a no-op.
    destroyed = true;
    if (adView != null) {
      adView.a();
    }
    if (facebookAdView != null) {
      facebookAdView.destroy();
    }
  }

  /**
   * Call this from the host's onPause
   * If ads failed to load, this will not affect
   */
  public void onPause() {
    if (adView != null) {
      adView.c();
    }
  }

  /**
   * Call this from the host's onResume
   * If ads failed to load, this will not affect
   */
  public void onResume() {
    if (adView != null) {
      adView.d();
    }
  }
}
