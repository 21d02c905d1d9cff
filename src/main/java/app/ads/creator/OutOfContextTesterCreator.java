/*
 * Creates the out-of-context tester only when the zzbcv.X8 flag, read through zzbe.c(), is true.
 * Both createRemote and createDynamite call zzbcv.a with the context before they read the flag,
 * and each returns null without further work when the flag is false. createLocal calls zzba.r with
 * its tag and also returns null. Unlike the offline and signal generator loaders, a dynamite
 * failure here is reported to zzbup before null is returned.
 */
package app.ads.creator;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzae;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzbe;
import com.google.android.gms.ads.internal.client.zzcp;
import com.google.android.gms.ads.internal.client.zzdu;
import com.google.android.gms.ads.internal.client.zzdv;
import com.google.android.gms.ads.internal.util.client.zzp;
import com.google.android.gms.ads.internal.util.client.zzq;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbcv;
import com.google.android.gms.internal.ads.zzbpl;
import com.google.android.gms.internal.ads.zzbup;

/**
 * Creates the out-of-context tester; remote and dynamite creation only run when the flag is
 * enabled.
 */
public final class OutOfContextTesterCreator extends AdCreator {

  public final Context context;

  public final zzbpl settings;

  public OutOfContextTesterCreator(zzba broker, Context context, zzbpl settings) {
    this.context = context;
    this.settings = settings;
  }

  @Override
  public final Object createLocal() {
    zzba.r(context, "out_of_context_tester");
    return null;
  }

  @Override
  public final Object createRemote(zzcp creator) {
    Context context = this.context;
    IObjectWrapper p = ObjectWrapper.wrap(context);
    // This is called with the context before X8 is read, in the same order that createDynamite and
    // OverlayAdCreator use.
    zzbcv.a(context);
    // The flag value is cast to Boolean and unboxed, so a null value would throw
    // NullPointerException here instead of returning null.
    if ((Boolean) zzbe.c().a(zzbcv.X8)) {
      return creator.y4(p, settings, 243220000);
    } else {
      return null;
    }
  }

  @Override
  public final Object createDynamite() {
    Context context = this.context;
    IObjectWrapper p = ObjectWrapper.wrap(context);
    zzbcv.a(context);
    if ((Boolean) zzbe.c().a(zzbcv.X8)) {
      zzdu proxy = null;
      try {
        // Loads DynamiteOutOfContextTesterCreatorImpl with a zzae instance as the converter and
        // calls h3 with the wrapped context, the settings and the same constant as the remote
        // path.
        proxy =
                ((zzdv)
                        zzq.b(
                                this.context,
                                "com.google.android.gms.ads.DynamiteOutOfContextTesterCreatorImpl",
                                new zzae()))
                        .h3(p, settings, 243220000);
      } catch (zzp | RemoteException | NullPointerException e) {
        // The caught exception goes to zzbup.c(context).a together with the name of the caller;
        // proxy stays null and is returned below.
        zzbup.c(context).a(e, "ClientApiBroker.getOutOfContextTester");
      }
      return proxy;
    } else {
      return null;
    }
  }
}
