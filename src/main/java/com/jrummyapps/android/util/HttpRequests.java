package com.jrummyapps.android.util;

import com.jrummyapps.android.app.AppContext;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs HTTP requests on one OkHttp client whose disk cache lives in the app's cache folder.
 */
public class HttpRequests {

  private static final long CACHE_SIZE = 10 * 1024 * 1024;

  private static OkHttpClient client;
  private static File clientCacheDir;

  private static synchronized OkHttpClient getClient() {
    File cacheDir = new File(AppContext.getContext().getCacheDir(), "http");
    if (client == null || !cacheDir.equals(clientCacheDir)) {
      // one client per cache folder (a new application context may bring a new one)
      client = new OkHttpClient.Builder().cache(new Cache(cacheDir, CACHE_SIZE)).build();
      clientCacheDir = cacheDir;
    }
    return client;
  }

  /**
   * Runs the request.
   */
  public static Response execute(Request request) throws IOException {
    return getClient().newCall(request).execute();
  }

  /**
   * Runs the request, answering from the disk cache while the cached response is younger than {@code cacheAge} seconds.
   */
  public static Response executeCached(Request request, final int cacheAge) throws IOException {
    OkHttpClient cachingClient = getClient().newBuilder().addNetworkInterceptor(new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request()).newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=" + cacheAge)
            .build();
      }
    }).build();
    return cachingClient.newCall(request).execute();
  }
}
