/*
 * Builds a banner ad manager from a context, a zzs size, an ad unit id and zzbpl settings.
 * createLocal calls zzba.r with the "banner" tag and returns a new zzfl, and createRemote calls f3
 * on the supplied creator. createDynamite shares the broker's c call with the other size-based
 * creators.
 */
package app.ads.creator;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.client.zzfl;
import com.google.android.gms.ads.internal.client.zzs;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbpl;

/**
 * Creates a banner ad manager.
 */
public final class BannerAdCreator extends AdCreator {

  public final zzba broker;

  public final Context context;

  public final zzs adSize;

  public final String adUnitId;

  public final zzbpl settings;

  public BannerAdCreator(
          zzba broker, Context context, zzs adSize, String adUnitId, zzbpl settings) {
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.settings = settings;
    this.broker = broker;
  }

  @Override
  public final Object createLocal() {
    zzba.r(context, "banner");
    return new zzfl();
  }

  @Override
  public final Object createRemote(zzcp creator) {
    return creator.f3(
            ObjectWrapper.wrap(context),
            adSize,
            adUnitId,
            settings,
            243220000);
  }

  @Override
  public final Object createDynamite() {
    // The trailing 1 is the only argument that differs from the app open, interstitial and search
    // dynamite calls.
    return zzba.b(broker).c(context, adSize, adUnitId, settings, 1);
  }
}
