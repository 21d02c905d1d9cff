/*
 * Creates the H5 ads manager in three ways. createLocal returns a new zzblf and uses none of the
 * stored fields. The remote and dynamite paths both wrap the context with ObjectWrapper and wrap
 * the listener in a new zzbks. The dynamite path loads DynamiteH5AdsManagerCreatorImpl through
 * zzq.b, turns its binder into a zzblb with zzbla.z6, and calls P3.
 */
package app.ads.creator;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.ads.h5.OnH5AdsEventListener;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.util.client.zzp;
import com.google.android.gms.ads.internal.util.client.zzq;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbks;
import com.google.android.gms.internal.ads.zzbky;
import com.google.android.gms.internal.ads.zzbla;
import com.google.android.gms.internal.ads.zzblb;
import com.google.android.gms.internal.ads.zzblf;
import com.google.android.gms.internal.ads.zzbpl;

/**
 * Creates the H5 ads manager, passing the event listener on to it.
 */
public final class H5AdsManagerCreator extends AdCreator {

  public final Context context;

  public final OnH5AdsEventListener h5Listener;

  public final zzbpl settings;

  public H5AdsManagerCreator(
          zzba broker, Context context, zzbpl settings, OnH5AdsEventListener h5Listener) {
    this.context = context;
    this.settings = settings;
    this.h5Listener = h5Listener;
  }

  @Override
  public final Object createLocal() {
    return new zzblf();
  }

  @Override
  public final Object createRemote(zzcp creator) {
    IObjectWrapper p = ObjectWrapper.wrap(context);
    // Each call builds its own zzbks around the same stored listener, so separate creations do not
    // share a wrapper.
    zzbks proxy = new zzbks(h5Listener);
    return creator.U4(p, settings, 243220000, proxy);
  }

  @Override
  public final Object createDynamite() {
    IObjectWrapper p = ObjectWrapper.wrap(context);
    // The result starts as null so that it stays null if loading, the binder conversion or P3
    // throws zzp, RemoteException or NullPointerException.
    zzbky proxy = null;
    try {
      proxy =
              ((zzblb)
                      zzq.b(
                              context,
                              "com.google.android.gms.ads.DynamiteH5AdsManagerCreatorImpl",
                              binder -> zzbla.z6((IBinder) binder)))
                      .P3(
                              p,
                              settings,
                              243220000,
                              new zzbks(h5Listener));
    } catch (zzp | RemoteException | NullPointerException e) {
    }
    // This is null after any caught exception, and otherwise it is the manager that P3 returned.
    return proxy;
  }
}
