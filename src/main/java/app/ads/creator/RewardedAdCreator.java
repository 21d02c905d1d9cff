/*
 * Builds the rewarded ad object from a context, an ad unit id and zzbpl settings, with no zzs ad
 * size, unlike the banner-style creators. createLocal calls zzba.r with "rewarded" and returns a
 * new zzfr. createRemote calls k4, and createDynamite hands everything to zzbxr.a.
 */
package app.ads.creator;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.client.zzfr;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbpl;
import com.google.android.gms.internal.ads.zzbxr;

/**
 * Creates a rewarded ad through the client creator, the dynamite module or a local stub.
 */
public final class RewardedAdCreator extends AdCreator {

  public final Context context;

  public final String adUnitId;


  public final zzbpl settings;

  public RewardedAdCreator(zzba broker, Context context, String adUnitId, zzbpl settings) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.settings = settings;
  }

  @Override
  public final Object createLocal() {
    zzba.r(context, "rewarded");
    return new zzfr();
  }

  @Override
  public final Object createRemote(zzcp creator) {
    return creator.k4(ObjectWrapper.wrap(context), adUnitId, settings, 243220000);
  }

  @Override
  public final Object createDynamite() {
    return zzbxr.a(context, adUnitId, settings);
  }
}
