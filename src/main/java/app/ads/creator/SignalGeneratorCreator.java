/*
 * Supplies the signal generator from a context and zzbpl settings. createLocal has no local object
 * and returns null, and createRemote calls v5 on the supplied creator. createDynamite loads
 * DynamiteSignalGeneratorCreatorImpl through zzq.b, turns the binder into a zzbzo with zzbzn.z6,
 * and calls l0 with the wrapped context, the settings and the shared constant.
 */
package app.ads.creator;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.util.client.zzp;
import com.google.android.gms.ads.internal.util.client.zzq;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbpl;
import com.google.android.gms.internal.ads.zzbzl;
import com.google.android.gms.internal.ads.zzbzn;
import com.google.android.gms.internal.ads.zzbzo;

/**
 * Creates the signal generator; failures in the dynamite module yield null.
 */
public final class SignalGeneratorCreator extends AdCreator {

  public final Context context;

  public final zzbpl settings;

  public SignalGeneratorCreator(zzba broker, Context context, zzbpl settings) {
    this.context = context;
    this.settings = settings;
  }

  @Override
  public final Object createLocal() {
    // Callers of this path get null, so they have to handle a missing signal generator.
    return null;
  }

  @Override
  public final Object createRemote(zzcp creator) {
    return creator.v5(ObjectWrapper.wrap(context), settings, 243220000);
  }

  @Override
  public final Object createDynamite() {
    IObjectWrapper p = ObjectWrapper.wrap(context);
    // The result stays null if loading, the binder conversion or l0 throws zzp, RemoteException or
    // NullPointerException. The exception is not passed on.
    zzbzl proxy = null;
    try {
      proxy =
              ((zzbzo)
                      zzq.b(
                              context,
                              "com.google.android.gms.ads.DynamiteSignalGeneratorCreatorImpl",
                              binder -> zzbzn.z6((IBinder) binder)))
                      .l0(p, settings, 243220000);
    } catch (zzp | RemoteException | NullPointerException e) {
    }
    return proxy;
  }
}
