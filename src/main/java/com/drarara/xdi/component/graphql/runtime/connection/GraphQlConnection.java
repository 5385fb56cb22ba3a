/*
 * Builds an HttpConnection from the given settings and wraps its WebClient in an
 * HttpGraphQlClient, which is created once and returned by client. Exceptions from loading the key
 * or trust stores pass through the constructor unchanged.
 */
package com.drarara.xdi.component.graphql.runtime.connection;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.springframework.graphql.client.GraphQlClient;
import org.springframework.graphql.client.HttpGraphQlClient;
import org.springframework.web.reactive.function.client.WebClient;

public final class GraphQlConnection {

    private final GraphQlClient graphQlClient;

    public GraphQlConnection(
            final String endpointUrl,
            final TimeoutMs timeoutMs,
            final Security security,
            final int byQueryNettyBufferSizeInBytes)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        HttpConnection httpConnection = new HttpConnection(endpointUrl, timeoutMs, security,
                byQueryNettyBufferSizeInBytes);
        WebClient webClient = httpConnection.client();
        // Requests go to the WebClient's base URL, so they inherit its timeouts, TLS setup, buffer
        // limit and authorization header.
        this.graphQlClient = HttpGraphQlClient.create(webClient);
    }

    public final GraphQlClient client() {
        return this.graphQlClient;
    }
}
