package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * dnsjava can't find the device's DNS servers on Android: ask those of the active network, over TCP.
 * Where the network names none, the resolver that the caller set stays.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val dnsServers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers
    if (dnsServers.isNullOrEmpty()) {
        return
    }
    setResolver(ExtendedResolver(dnsServers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
