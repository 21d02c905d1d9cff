/*
 * Acts as a launch gate that tries to show one app-open ad and then opens MainActivity. Each path
 * ends in openMainActivity: the skip checks, a load failure, a show failure, or dismissal of the
 * ad. Only a dismissed ad records a timestamp in the default shared preferences, and that
 * timestamp opens a window in which later launches skip the ad.
 */
package com.ralroza.screenrecorder.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.service.ScreenRecorderService;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import billing.BillingHelper;

public class AppOpenAdsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_open_ads);
        // Skips the ad for premium users, while the recorder is not idle, when offline, or within
        // 300000 ms of the last dismissal. For example, a dismissal at 10000 and a launch at
        // 250000 differ by 240000, so the ad is skipped. A missing timestamp reads as 0, so the
        // first launch passes this check.
        if (
                BillingHelper.isPremium(this) ||
                        !ScreenRecorderService.isIdle() ||
                        !isNetworkConnected() ||
                        System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(this).getLong("time_app_open_ads", 0) < 300000
        ) {
            openMainActivity();
            return;
        }
        final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        AppOpenAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        openMainActivity();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Stamped only on dismissal, so failed loads or shows do not start the
                        // cooldown.
                        PreferenceManager.getDefaultSharedPreferences(AppOpenAdsActivity.this)
                                .edit().putLong("time_app_open_ads", System.currentTimeMillis()).apply();
                        openMainActivity();
                    }
                });
                appOpenAd.show(AppOpenAdsActivity.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                openMainActivity();
            }
        });
    }

    /**
     * Finishing the gate keeps it off the back stack, so Back from MainActivity does not return
     * here.
     */
    public final void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * True only when the connectivity service exists and its active network reports connected; no
     * active network counts as offline.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

}
