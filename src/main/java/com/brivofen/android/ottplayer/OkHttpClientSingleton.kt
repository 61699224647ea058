/*
 * Builds one shared OkHttpClient on first use and returns the same instance after that. On Android
 * versions before N it reads the app's network security config XML with
 * NetworkSecurityConfigXmlParser and turns the listed certificate resources into the client's
 * trust settings. On N and later, or when nothing usable is found, the client keeps OkHttp's
 * default trust.
 */
package com.brivofen.android.ottplayer

import android.content.Context
import android.os.Build
import com.brivofen.android.ottplayer.utils.NetworkSecurityConfigXmlParser
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates

@Suppress("DEPRECATION")
object OkHttpClientSingleton {

    private lateinit var client: OkHttpClient

    fun get(context: Context): OkHttpClient {
        // Only the first call builds the client, so the context and certificate set of that call
        // fix the configuration for the whole process.
        if (!::client.isInitialized) {
            val handshakeCertificates = getHandshakeCertificates(context)
            val builder = OkHttpClient.Builder()
            if (handshakeCertificates != null) {
                builder.sslSocketFactory(
                        handshakeCertificates.sslSocketFactory(),
                        handshakeCertificates.trustManager
                )
            }
            client = builder.build()
        }
        return client
    }

    // Before Android N the network security config is not applied by the platform, so its certificates are loaded manually
    private fun getHandshakeCertificates(context: Context): HandshakeCertificates? {
        var rawCertificates: ArrayList<X509Certificate>? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                rawCertificates = ArrayList()
                val certificateFactory = CertificateFactory.getInstance("X.509")
                val parser = NetworkSecurityConfigXmlParser()
                val xmlResourceParser = context.resources.getXml(R.xml.network_security_config)
                val xmlParserResources = parser.parse(xmlResourceParser)
                var containsSystemCertificates = false
                for (resource in xmlParserResources) {
                    // The entry "system" means the platform CAs are trusted as well. Every other
                    // entry is read as the raw resource id of a certificate file.
                    if (resource == "system") {
                        containsSystemCertificates = true
                    } else {
                        try {
                            // Entries that are not integers or not valid X.509 files are skipped
                            // one at a time, and the remaining entries are still read.
                            @Suppress("NAME_SHADOWING") val resource = Integer.parseInt(resource)
                            val cert = certificateFactory.generateCertificate(context.resources.openRawResource(resource)) as X509Certificate
                            rawCertificates.add(cert)
                        } catch (ignored: Exception) {
                        }
                    }
                }

                // With custom certificates and no "system" entry, only the listed certificates are
                // trusted. With "system", the platform ones are added. With neither, null leaves
                // the default trust in place.
                return if (containsSystemCertificates || rawCertificates.isNotEmpty()) {
                    val handshakeCertificatesBuilder = HandshakeCertificates.Builder()
                    for (certificate in rawCertificates) {
                        handshakeCertificatesBuilder.addTrustedCertificate(certificate)
                    }
                    if (containsSystemCertificates) {
                        handshakeCertificatesBuilder.addPlatformTrustedCertificates()
                    }
                    handshakeCertificatesBuilder.build()
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any failure while reading the XML or creating the factory falls back to the
                // default trust.
                return null
            }
        }
        return null
    }
}
