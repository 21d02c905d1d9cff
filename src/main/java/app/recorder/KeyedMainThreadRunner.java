/*
 * Posts runnables to the main thread, optionally grouped under a string key. postDelayedKeyed
 * takes a per-key Token from the shared tokens map through acquireToken, which raises its count,
 * and attaches it as the message object. The custom mainHandler runs such a message and then calls
 * finishToken, which lowers the count and drops the map entry at zero. All map access holds the
 * tokens lock, so posts from any thread and releases on the main thread work on one consistent
 * map.
 */
package app.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public abstract class KeyedMainThreadRunner {
  public static final Map<String, Token> tokens = new HashMap<>();
  public static final Handler mainHandler = 
      new Handler(Looper.getMainLooper()){
    @Override
    public void dispatchMessage(Message msg) {
      Runnable callback = msg.getCallback();
      // Keyed posts carry their token; an unkeyed post is dispatched as usual.
      if (callback != null && msg.obj != null) {
        callback.run();
        finishToken((KeyedMainThreadRunner.Token)msg.obj);
      } else {
        super.dispatchMessage(msg);
      }
    }
  };

  /*
   * Shared, reference-counted token per key; it is passed as the message
   * token so that all callbacks posted under one key use the same object.
   */
  public static final class Token {
    public int refCount = 0;
    public final String key;

    public Token (String key) {
      this.key = key;
    }
  }

  public static void postDelayedKeyed(
        final String key,
        Runnable runnable,
        long delayMillis) {
    if ("".equals(key)) {
      mainHandler.postDelayed(runnable, delayMillis);
    } else {
      // postAtTime is measured against uptimeMillis, so the delay is added to that clock rather
      // than to wall time.
      long when = SystemClock.uptimeMillis() + delayMillis;
      Token token = acquireToken(key);
      mainHandler.postAtTime(runnable, token, when);
    }
  }

  public static Token acquireToken(String key) {
    synchronized (tokens) {
      Token token = tokens.get(key);
      if (token == null) {
        tokens.put(key, token = new Token(key));
      }
      token.refCount++;
      return token;
    }
  }

  public static void finishToken(Token token) {
    releaseToken(token);
  }

  public static void releaseToken(Token token) {
    synchronized (tokens) {
      if (--token.refCount == 0) {
        Token replace = tokens.remove(token.key);
        // If the key now maps to a different token, that token is put back, so only the entry of
        // the token that reached zero is dropped.
        if (replace != null && replace != token)
          tokens.put(token.key, replace);
      }
    }
  }

}
