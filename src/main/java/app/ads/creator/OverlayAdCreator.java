/*
 * Creates the ad overlay from an Activity instead of a plain Context. createLocal calls zzba.r
 * with "ad_overlay" and returns null. createRemote calls n0 on the supplied creator with only the
 * wrapped activity. createDynamite calls zzbcv.a and reads the zzbcv.oa flag. When the flag is
 * true it loads ChimeraAdOverlayCreatorImpl and passes the result of zze through zzbtl.z6. When it
 * is false it returns whatever zzba.l(broker).c(activity) gives.
 */
package app.ads.creator;

import android.app.Activity;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzbe;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.util.client.zzp;
import com.google.android.gms.ads.internal.util.client.zzq;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbcv;
import com.google.android.gms.internal.ads.zzbtl;
import com.google.android.gms.internal.ads.zzbtm;
import com.google.android.gms.internal.ads.zzbto;
import com.google.android.gms.internal.ads.zzbtp;
import com.google.android.gms.internal.ads.zzbup;

/**
 * Creates the ad overlay, through the dynamite module when the flag is enabled.
 */
public final class OverlayAdCreator extends AdCreator {

  public final Activity activity;

  public final zzba broker;

  public OverlayAdCreator(zzba broker, Activity activity) {
    this.activity = activity;
    this.broker = broker;
  }

  @Override
  public final Object createLocal() {
    zzba.r(activity, "ad_overlay");
    return null;
  }

  @Override
  public final Object createRemote(zzcp creator) {
    return creator.n0(ObjectWrapper.wrap(activity));
  }

  @Override
  public final Object createDynamite() {
    zzbcv.a(activity);
    if ((Boolean) zzbe.c().a(zzbcv.oa)) {
      try {
        IObjectWrapper p = ObjectWrapper.wrap(activity);
        zzbtm creator = zzbtl.z6(
                ((zzbtp)
                        zzq.b(
                                activity,
                                "com.google.android.gms.ads.ChimeraAdOverlayCreatorImpl",
                                binder -> zzbto.z6((IBinder) binder)))
                        .zze(p));
        return creator;
      } catch (zzp | RemoteException | NullPointerException e) {
        // On failure, zzba.q first gives the broker a zzbup built from the application context,
        // and then zzba.n(broker) receives the exception with the method name. Control then falls
        // through to the final return null.
        zzba.q(broker, zzbup.c(activity.getApplicationContext()));
        zzba.n(broker).a(e, "ClientApiBroker.createAdOverlay");
      }
    } else {
      return zzba.l(broker).c(activity);
    }
    return null;
  }
}
