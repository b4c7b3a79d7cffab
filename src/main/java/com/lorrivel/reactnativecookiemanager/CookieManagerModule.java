/*
 * Serves the JS cookie API from the platform's WebView cookie store. Most calls go through settle,
 * which resolves the promise with the work's result or rejects it with whatever the work throws.
 * Writes go through set, which checks the URL, stores a Set-Cookie string and, while observing is
 * on, emits a change event. Reads go through pairs, which splits the store's Cookie header, and
 * through cookie, which turns each pair into a name/value map.
 */
package com.lorrivel.reactnativecookiemanager;

import android.webkit.CookieManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

/**
 * The CookieManager module over Android's cookie store. The store gives back only name=value per URL;
 * domain, path, expiry and flags reach it as the attributes of the Set-Cookie string it is handed.
 */
public class CookieManagerModule extends NativeCookieManagerSpec {
  private static final String NO_LISTING =
    "Android's cookie store cannot list the cookies of every site; ask for the cookies of a URL";

  /**
   * This flag only gates events. No listener is registered with the store, so only changes made
   * through this module are reported.
   */
  private volatile boolean observing;

  public CookieManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void setCookie(String url, ReadableMap cookie, boolean useWebKit, boolean iosBelowLabNext, Promise promise) {
    settle(promise, () -> {
      // Builds a Set-Cookie string from name=value followed by each attribute that is present and
      // non-null. For example, name a, value 1, path / and secure true give "a=1; Path=/; Secure".
      StringBuilder header = new StringBuilder(cookie.getString("name")).append('=').append(cookie.getString("value"));
      if (has(cookie, "domain")) header.append("; Domain=").append(cookie.getString("domain"));
      if (has(cookie, "path")) header.append("; Path=").append(cookie.getString("path"));
      if (has(cookie, "expires")) {
        // JS gives an ISO 8601 date; a Set-Cookie string carries an HTTP date.
        OffsetDateTime expires = OffsetDateTime.parse(cookie.getString("expires"));
        // The instant is kept and moved to UTC before formatting, so an offset of +02:00 moves the
        // clock time back two hours and the string ends in GMT.
        header.append("; Expires=").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(expires.atZoneSameInstant(ZoneOffset.UTC)));
      }
      // The secure and httpOnly flags are added only when true; a false or absent value adds
      // nothing.
      if (has(cookie, "secure") && cookie.getBoolean("secure")) header.append("; Secure");
      if (has(cookie, "httpOnly") && cookie.getBoolean("httpOnly")) header.append("; HttpOnly");
      set(url, header.toString(), "setCookie");
      return true;
    });
  }

  @Override
  public void setFromResponse(String url, String cookie, Promise promise) {
    settle(promise, () -> {
      set(url, cookie, "setFromResponse");
      return true;
    });
  }

  @Override
  public void getFromResponse(String urlString, Promise promise) {
    settle(promise, () -> {
      // A non-HTTP URL fails the cast and an unreachable host fails on the first header read.
      // Either way the exception makes settle reject.
      HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
      try {
        WritableMap cookies = Arguments.createMap();
        // Header by header, so that the cookies are stored in the order the response sets them.
        String value;
        // Index 0 is the status line, whose key is null, so the equalsIgnoreCase test skips it.
        // The loop ends at the first index that has no header.
        for (int i = 0; (value = connection.getHeaderField(i)) != null; i++) {
          if (!"Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) continue;
          // Only the first segment, name=value, goes into the result, while the whole header with
          // its attributes is stored. If two cookies share a name, the map keeps only the later
          // one.
          WritableMap cookie = cookie(value.split(";", 2)[0].trim());
          set(urlString, value, "getFromResponse");
          cookies.putMap(cookie.getString("name"), cookie);
        }
        return cookies;
      } finally {
        connection.disconnect();
      }
    });
  }

  @Override
  public void getCookies(String url, @Nullable Boolean useWebKit, Promise promise) {
    settle(promise, () -> {
      WritableMap cookies = Arguments.createMap();
      for (String pair : pairs(url)) {
        WritableMap cookie = cookie(pair);
        cookies.putMap(cookie.getString("name"), cookie);
      }
      return cookies;
    });
  }

  @Override
  public void getAsArray(String url, @Nullable Boolean useWebKit, Promise promise) {
    settle(promise, () -> {
      WritableArray cookies = Arguments.createArray();
      for (String pair : pairs(url)) cookies.pushMap(cookie(pair));
      return cookies;
    });
  }

  @Override
  public void getCookieHeader(String url, @Nullable Boolean useWebKit, Promise promise) {
    settle(promise, () -> String.join("; ", pairs(url)));
  }

  @Override
  public void getAll(@Nullable Boolean useWebKit, Promise promise) {
    // This rejects at once, without settle, because the store has no way to enumerate its cookies.
    promise.reject("E_NOT_SUPPORTED", NO_LISTING);
  }

  @Override
  public void getAllAsArray(@Nullable Boolean useWebKit, Promise promise) {
    promise.reject("E_NOT_SUPPORTED", NO_LISTING);
  }

  @Override
  public void clearByName(String url, String name, @Nullable Boolean useWebKit, Promise promise) {
    // The store removes the cookie that a Set-Cookie with a past expiry names.
    settle(promise, () -> {
      set(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT", "clearByName");
      return true;
    });
  }

  @Override
  public void clearAll(@Nullable Boolean useWebKit, Promise promise) {
    removeAll("clearAll", promise);
  }

  @Override
  public void clearAllStores(Promise promise) {
    removeAll("clearAllStores", promise);
  }

  @Override
  public void removeSessionCookies(boolean useWebKit, boolean iosBelowLabNext, Promise promise) {
    // The store knows which cookies were set without an expiry, and tells whether any were removed.
    CookieManager.getInstance().removeSessionCookies(removed -> {
      // The promise resolves with the store's flag. An event with null url and null name goes out
      // only when something was removed.
      if (removed) changed("removeSessionCookies", null, null);
      promise.resolve(removed);
    });
  }

  @Override
  public void flush(Promise promise) {
    CookieManager.getInstance().flush();
    promise.resolve(null);
  }

  @Override
  public void startCookieChangeObserving() {
    observing = true;
  }

  @Override
  public void stopCookieChangeObserving() {
    observing = false;
  }

  /**
   * Shared by clearAll and clearAllStores, which differ only in the cause their event carries.
   * Unlike removeSessionCookies, the promise here always resolves with true.
   */
  private void removeAll(String cause, Promise promise) {
    CookieManager.getInstance().removeAllCookies(removed -> {
      if (removed) changed(cause, null, null);
      promise.resolve(true);
    });
  }

  private void set(String url, String setCookie, String cause) throws MalformedURLException {
    CookieManager.getInstance().setCookie(valid(url), setCookie);
    // The reported name is the text before the first = or ;, so both "a=1; Path=/" and "a; Path=/"
    // report a.
    changed(cause, url, setCookie.split("[=;]", 2)[0].trim());
  }

  private void changed(String cause, @Nullable String url, @Nullable String name) {
    if (!observing) return;
    WritableMap event = Arguments.createMap();
    event.putString("cause", cause);
    event.putString("url", url);
    event.putString("name", name);
    emitOnCookieChange(event);
  }

  /** The name=value pairs the store holds for the URL, as its Cookie header lists them. */
  private static List<String> pairs(String url) throws MalformedURLException {
    // getCookie gives null when the store has nothing for the URL. Both that case and blank
    // segments yield no entries; for example, "a=1; b=2" gives ["a=1", "b=2"].
    String header = CookieManager.getInstance().getCookie(valid(url));
    List<String> pairs = new ArrayList<>();
    if (header != null) {
      for (String pair : header.split(";")) {
        if (!pair.trim().isEmpty()) pairs.add(pair.trim());
      }
    }
    return pairs;
  }

  private static WritableMap cookie(String pair) {
    // Splitting at the first = only keeps any later = in the value, so "t=x=y" gives name t and
    // value x=y, and "flag" gives an empty value.
    String[] parts = pair.split("=", 2);
    WritableMap cookie = Arguments.createMap();
    cookie.putString("name", parts[0]);
    cookie.putString("value", parts.length > 1 ? parts[1] : "");
    return cookie;
  }

  private static String valid(String url) throws MalformedURLException {
    // The URL object is built only so that a bad URL throws MalformedURLException before the store
    // sees it; the string itself is returned unchanged.
    new URL(url);
    return url;
  }

  private static boolean has(ReadableMap map, String key) {
    return map.hasKey(key) && !map.isNull(key);
  }

  private interface Work {
    Object run() throws Exception;
  }

  /**
   * Anything the work throws, checked or unchecked, becomes a rejection. Its result, whether true,
   * a map, an array or a string, becomes the resolved value.
   */
  private static void settle(Promise promise, Work work) {
    try {
      promise.resolve(work.run());
    } catch (Exception e) {
      promise.reject(e);
    }
  }
}
