/*
 * Resolves named service URLs by reading TXT records of a fixed domain over DNS, falling back on a
 * process-wide map preloaded with built-in URLs. getInstance must be called first, because
 * creating the instance is what fills the static map with defaults. findUrlFromDns answers from
 * that map at once when it can, then starts a background TXT lookup in every case. The parsed
 * key-value map from that lookup is merged into the shared map and, if no cached answer was given,
 * reported to the caller. The background task retries empty lookups recursively before handing its
 * result back on the main thread.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsManager {
    /**
     * Domain whose TXT records are queried; it is also quoted in the missing-URL error message.
     */
    private static final String DNS_RECORD_DOMAIN = "url-records.dns-config.example";

    /**
     * Keys below are matched against the text before the first pipe in each TXT record.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Created lazily by getInstance, which is also the only place the defaults are loaded into the
     * static map.
     */
    private static DnsManager instance;

    /** Cache is initialised with existing urls, it means our application will use predefined urls  */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * Passed as the retry budget to lookupForTXT, so one refresh can make up to 11 lookups: the
     * first plus ten retries.
     */
    private static final int retryCount = 10;

    private DnsManager() {
        // empty default constructor, protected from external instance creation by  `new DnsManager()`
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            // Defaults go in only on first creation, so later calls do not overwrite DNS values
            // already merged.
            addDefaultUrlsToCache();
        }

        return instance;
    }

    /**
     * This method is used for finding specific url with key, like "serverAPIUrl".
     * @param context context
     * @param urlKey urlKey for finding in dns. E.g. "serverAPIUrl"
     * @param callback callback when result is fetched
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // True when a URL is already known, whether a default or an earlier DNS value; the caller
        // is answered right away and the refresh below then only updates the map, so this callback
        // fires once.
        final boolean finalCompletionCalled = cache.get(urlKey) != null;
        if (finalCompletionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> refreshedDnsMap) {
                // The whole refreshed map, empty values included, is merged only when the
                // requested key came back non-empty; otherwise the shared map is left untouched
                // even if other keys were found.
                if (refreshedDnsMap.containsKey(urlKey) && !TextUtils.isEmpty(refreshedDnsMap.get(urlKey))) {
                    DnsManager.updateCache(refreshedDnsMap);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(refreshedDnsMap.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    // Unable to find this url
                    if (NetworkUtils.isConnected(context)) {
                        // Code -2 is sent when the device is connected but the records lack this
                        // key, and -1 when there is no connection; neither is sent if a cached URL
                        // was already delivered.
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, DNS_RECORD_DOMAIN), -2);
                    }
                    else { // no connexion
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        // A new task is created per call because an AsyncTask instance can execute only once; the
        // pair carries the context and the domain to query.
        DnsSpotifyAsyncTask dnsSpotifyAsyncTask = new DnsSpotifyAsyncTask(refreshDnsCallback);
        dnsSpotifyAsyncTask.execute(new Pair<>(context, DNS_RECORD_DOMAIN));
    }

    /**
     * Loads a built-in URL for each known key, so callers get an immediate answer even before any
     * DNS refresh succeeds.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> initialUrls = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.works-council.example/login_site.php#creation?webViewMode=1")) {
            initialUrls.put(ACCOUNT_CREATION_URL, "https://www.works-council.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.works-council.example/gestion/api/v1")) {
            initialUrls.put(SERVER_API_URL, "https://www.works-council.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.works-council.example/")) {
            initialUrls.put(SERVER_URL, "https://www.works-council.example/");
        }
        if (!TextUtils.isEmpty("https://www.works-council.example/gestion/api/v1.1")) {
            initialUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.works-council.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.works-council.example/oublie_login.php?webViewMode=1")) {
            initialUrls.put(FORGET_PASSWORD_URL, "https://www.works-council.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.works-council.example/meyclub_autoconnect.php")) {
            initialUrls.put(MEY_CLUB_URL, "https://www.works-council.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.works-council.example/page.php?id=-200")) {
            initialUrls.put(MY_ACCOUNT_URL, "https://www.works-council.example/page.php?id=-200");
        }
        updateCache(initialUrls);
    }

    /**
     * Existing keys are overwritten, and keys absent from the update keep their old values.
     */
    private static void updateCache(Map<String, String> update) {
        cache.putAll(update);
    }

    /**
     * Runs the TXT lookup in doInBackground off the main thread and delivers the parsed map to the
     * callback on the main thread in onPostExecute.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            super();
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... info) {
            // Never returns null: a null domain or a null lookup result yields an empty map, which
            // the callback treats as a missing key.
            Map<String, String> result = null;
            String domainQuery = info[0].second;
            if (domainQuery != null) {
                List<String> records = lookupForTXT(info[0].first, domainQuery, retryCount);
                if (records != null) {
                    Map<String, String> recordsHash = new HashMap<>();

                    for (String record : records) {
                        String recordCleaned = record.replace("\"", "");
                        String[] keyValue = recordCleaned.split("\\|");
                        if (keyValue.length < 1) {
                            Log.e("DNS", "Incorrect record format : " + record);
                            continue;
                        }
                        if (keyValue.length < 2) {
                            recordsHash.put(keyValue[0], "");
                            continue;
                        }
                        // When two records share a key, the one listed later wins.
                        recordsHash.put(keyValue[0], keyValue[1]);
                    }
                    result = recordsHash;
                }
            }
            if (result == null) {
                result = new HashMap<>();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Map<String, String> result) {
            super.onPostExecute(result);
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Queries TXT records over TCP with a fresh DNS cache per attempt and recurses with
         * retryCount minus one while nothing is found. It returns null only for a query of three
         * characters or fewer; otherwise it returns a list that may be empty.
         */
        private List<String> lookupForTXT(Context context, final String query, int retryCount) {
            Log.i("DNS", "performLookup for " + query);

            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(query, org.xbill.DNS.Type.TXT);
                SimpleResolver resolver = new SimpleResolver(); // default to current network's nameserver
                // use TCP only
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        String recordValue = record.rdataToString();
                        Log.i("DNS", recordValue);
                        result.add(recordValue);
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            }
            catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            cache.clearCache();
            // Starting from 10, this gives up after the eleventh empty attempt and returns the
            // empty list.
            if (result.isEmpty() && retryCount > 0) { // retry while no record was found
                return lookupForTXT(context, query, retryCount - 1);
            }
            return result;
        }
    }
}
