/*
 * Builds a search ad manager from a context, a zzs size and an ad unit id, with no zzbpl settings.
 * createLocal calls zzba.r with "search" and returns a new zzfl. createRemote calls f1 with four
 * arguments, and createDynamite uses the broker's shared c call.
 */
package app.ads.creator;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.client.zzfl;
import com.google.android.gms.ads.internal.client.zzs;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Creates a search ad manager.
 */
public final class SearchAdCreator extends AdCreator {

  public final zzba broker;

  public final Context context;

  public final zzs adSize;

  public final String adUnitId;

  public SearchAdCreator(zzba broker, Context context, zzs adSize, String adUnitId) {
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.broker = broker;
  }

  @Override
  public final Object createLocal() {
    zzba.r(context, "search");
    return new zzfl();
  }

  @Override
  public final Object createRemote(zzcp creator) {
    return creator.f1(
            ObjectWrapper.wrap(context),
            adSize,
            adUnitId,
            243220000);
  }

  @Override
  public final Object createDynamite() {
    // Passes null in the position where the other size-based creators pass settings, and 3 as the
    // final argument.
    return zzba.b(broker).c(context, adSize, adUnitId, null, 3);
  }
}
