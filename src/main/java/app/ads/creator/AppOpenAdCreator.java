/*
 * Builds an app open ad manager through the three factory methods it overrides. createLocal calls
 * zzba.r with the "app_open" tag and returns a new zzfl. createRemote calls v3 on the supplied
 * zzcp. createDynamite calls c on the object that zzba.b returns for the stored broker. All three
 * read only the final fields that the constructor sets once.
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
 * Creates an app open ad manager.
 */
public final class AppOpenAdCreator extends AdCreator {

  public final zzba broker;

  public final Context context;

  public final zzs adSize;

  public final String adUnitId;

  public final zzbpl settings;

  public AppOpenAdCreator(
          zzba broker, Context context, zzs adSize, String adUnitId, zzbpl settings) {
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.settings = settings;
    this.broker = broker;
  }

  @Override
  public final Object createLocal() {
    zzba.r(context, "app_open");
    return new zzfl();
  }

  @Override
  public final Object createRemote(zzcp creator) {
    // The context goes through ObjectWrapper.wrap before it crosses to the creator, and the other
    // arguments pass unchanged; the same trailing constant appears in every remote call in these
    // creators.
    return creator.v3(
            ObjectWrapper.wrap(context),
            adSize,
            adUnitId,
            settings,
            243220000);
  }

  @Override
  public final Object createDynamite() {
    // The final argument is 4 here, where the banner, interstitial and search creators pass 1, 2
    // and 3 to the same c call.
    return zzba.b(broker).c(context, adSize, adUnitId, settings, 4);
  }
}
