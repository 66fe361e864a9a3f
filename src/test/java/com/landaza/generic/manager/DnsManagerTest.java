/*
 * Robolectric tests that drive DnsManager through UrlResult. They cover the default URL returned
 * at once, URLs replaced after a DNS refresh, error codes for a missing key and for lost
 * connectivity, and lookups sent to the active network's DNS servers.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.landaza.generic.R;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static final String STUB_URL_KEY = "helpUrl";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** A new instance with an empty cache starts again from the built-in defaults. */
    @Before
    public void resetDnsManager() throws Exception {
        // The singleton is a private static field, so reflection clears it and getInstance builds
        // a new one; renaming the field breaks every test here.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cache is static too, so it outlives the reset instance and must be emptied
        // separately.
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    @Test
    public void defaultUrlAtOnceThenUrlsFromDns() throws Exception {
        // No await here: the url is already set, so the callback ran before find returned, with
        // the built-in default.
        assertEquals("https://www.works-council.example/gestion/api/v1", UrlResult.find(context, DnsManager.SERVER_API_URL).url);
        assertEquals("https://help.dns-config.example/", UrlResult.find(context, STUB_URL_KEY).await().url);
        // After the awaited refresh, the same key now yields the value from DNS.
        assertEquals("https://api.dns-config.example/v2", UrlResult.find(context, DnsManager.SERVER_API_URL).url);
        assertEquals("https://www.works-council.example/page.php?id=-200", UrlResult.find(context, DnsManager.MY_ACCOUNT_URL).url);
    }

    @Test
    public void missingUrlOrLostConnection() throws Exception {
        UrlResult missing = UrlResult.find(context, "noSuchKey").await();
        // -2 marks a key the records lack; its message must name both the key and the record
        // domain.
        assertEquals(-2, missing.errorCode);
        assertTrue(missing.message.contains("noSuchKey") && missing.message.contains("url-records.dns-config.example"));

        // Removing the active NetworkInfo simulates being offline, so the lookup fails with -1 and
        // the no-internet string.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        UrlResult offline = UrlResult.find(context, "noSuchKey").await();
        assertEquals(-1, offline.errorCode);
        assertEquals(context.getString(R.string.networking_noInternet_message), offline.message);
    }

    @Test
    public void lookupAsksTheActiveNetworksDnsServer() throws Exception {
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.2")));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        // The stub key resolves normally, so -2 here shows the lookup asked the server set on the
        // active network.
        assertEquals(-2, UrlResult.find(context, STUB_URL_KEY).await().errorCode);
    }
}
