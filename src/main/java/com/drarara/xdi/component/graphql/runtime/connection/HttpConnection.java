/*
 * Builds a WebClient for one endpoint from a Reactor Netty HttpClient. The client gets connect and
 * response timeouts plus read and write handlers on each connection. Only https URLs get a TLS
 * context, which uses the optional trust and key stores or a trust manager that accepts any
 * certificate when validation is off. A positive buffer size raises the codec in-memory limit. A
 * non-blank bearer token is sent as a default Authorization header.
 */
package com.drarara.xdi.component.graphql.runtime.connection;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public final class HttpConnection {

    /**
     * Both factories use the JVM's default algorithms, resolved once when the class loads.
     */
    private static final String TRUSTSTORE_ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();
    private static final String KEYSTORE_ALGORITHM = KeyManagerFactory.getDefaultAlgorithm();

    private final WebClient webClient;

    public HttpConnection(
            final String endpointUrl,
            final TimeoutMs timeoutMs,
            final Security security,
            final int byQueryNettyBufferSizeInBytes)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {
        Objects.requireNonNull(endpointUrl, "endpointUrl cannot be null");
        Objects.requireNonNull(timeoutMs, "timeoutMs cannot be null");
        Objects.requireNonNull(security, "security cannot be null");

        // All four values are milliseconds taken from TimeoutMs. New read and write timeout
        // handlers are added to the pipeline of each connection once it is connected.
        HttpClient httpClient = HttpClient
                .create()
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeoutMs.connect())
                .responseTimeout(Duration.ofMillis(timeoutMs.response()))
                .doOnConnected(
                        connection -> connection.addHandlerLast(
                                new ReadTimeoutHandler(timeoutMs.read(), TimeUnit.MILLISECONDS))
                                .addHandlerLast(new WriteTimeoutHandler(timeoutMs.write(), TimeUnit.MILLISECONDS)));

        boolean isHttps = endpointUrl.toLowerCase().startsWith("https://");
        if (isHttps) {
            httpClient = HttpConnection.sslContext(security, httpClient);
        }

        WebClient.Builder webClientBuilder = WebClient.builder()
                .baseUrl(endpointUrl)
                .clientConnector(new ReactorClientHttpConnector(httpClient));

        ExchangeStrategies exchangeStrategies = HttpConnection.exchangeStrategies(byQueryNettyBufferSizeInBytes);

        // A null strategy leaves the builder's default codecs in place.
        if (exchangeStrategies != null) {
            webClientBuilder = webClientBuilder.exchangeStrategies(exchangeStrategies);
        }

        final String bearerToken = security.bearerToken();
        // A null or blank token sends no Authorization header.
        if ((bearerToken != null) && !bearerToken.isBlank()) {
            webClientBuilder = webClientBuilder.defaultHeader("Authorization", "Bearer " + bearerToken);
        }

        this.webClient = webClientBuilder.build();
    }

    private static final HttpClient sslContext(final Security security, HttpClient httpClient)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException {

        SslContextBuilder sslBuilder = SslContextBuilder.forClient();

        SslContext sslContext;
        // With validation on, both stores are optional, and a blank path leaves that part of the
        // builder unchanged. With validation off, InsecureTrustManagerFactory accepts any server
        // certificate and the key store is not used.
        if (security.validateCertificates()) {
            sslBuilder = trustStore(security.trustStore(), sslBuilder);
            sslBuilder = keyStore(security.keyStore(), sslBuilder);
            sslContext = sslBuilder.build();
        } else {
            sslContext = sslBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE).build();
        }
        httpClient = httpClient.secure(ssl -> ssl.sslContext(sslContext));

        return httpClient;
    }

    /**
     * With no store or a blank path, no trust manager is set, so the builder's own default trust
     * applies.
     */
    private static final SslContextBuilder trustStore(final SslStore trustStoreInfo, SslContextBuilder sslBuilder)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        if (trustStoreInfo != null) {
            String trustPathString = trustStoreInfo.path();
            if ((trustPathString != null) && !trustPathString.isBlank()) {

                KeyStore trustStore = store(trustStoreInfo);

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TRUSTSTORE_ALGORITHM);
                trustManagerFactory.init(trustStore);

                sslBuilder = sslBuilder.trustManager(trustManagerFactory);
            }
        }

        return sslBuilder;
    }

    private static final SslContextBuilder keyStore(final SslStore keyStoreInfo, SslContextBuilder sslBuilder)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            UnrecoverableKeyException {

        if (keyStoreInfo != null) {
            String keystorePathString = keyStoreInfo.path();
            if ((keystorePathString != null) && !keystorePathString.isBlank()) {

                KeyStore keyStore = store(keyStoreInfo);

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KEYSTORE_ALGORITHM);

                String keyStorePassword = keyStoreInfo.password();
                // The store password also unlocks the private keys, so each key must share the
                // store's password.
                keyManagerFactory.init(keyStore, (keyStorePassword != null) ? keyStorePassword.toCharArray() : null);

                sslBuilder = sslBuilder.keyManager(keyManagerFactory);
            }
        }

        return sslBuilder;
    }

    /**
     * Loads a store from a file, throwing IllegalArgumentException for a null path or a missing
     * file. A null type falls back to KeyStore.getDefaultType(), and a null password loads the
     * store without one.
     */
    private static final KeyStore store(final SslStore sslStore)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        String pathString = sslStore.path();
        if (pathString == null) {
            throw new IllegalArgumentException("SSL store path cannot be null");
        }
        Path storePath = Path.of(pathString);
        if (!Files.exists(storePath)) {
            throw new IllegalArgumentException("Store file does not exist: " + storePath);
        }
        String storeType = sslStore.type();
        storeType = (storeType != null) ? storeType : KeyStore.getDefaultType();
        KeyStore store = KeyStore.getInstance(storeType);
        String password = sslStore.password();
        char[] storePassword = (password != null) ? password.toCharArray() : null;
        try (InputStream inputStream = Files.newInputStream(storePath)) {
            store.load(inputStream, storePassword);
        }
        return store;
    }

    /**
     * Returns null unless the size is positive. For 1048576, each decoded response may be buffered
     * up to 1 MiB in memory.
     */
    private static final ExchangeStrategies exchangeStrategies(final int byQueryNettyBufferSizeInBytes) {
        ExchangeStrategies strategies = null;

        if (byQueryNettyBufferSizeInBytes > 0) {
            strategies = ExchangeStrategies.builder()
                    .codecs(
                            configurer -> configurer.defaultCodecs()
                                    .maxInMemorySize(byQueryNettyBufferSizeInBytes))
                    .build();
        }

        return strategies;
    }

    public final WebClient client() {
        return this.webClient;
    }
}
