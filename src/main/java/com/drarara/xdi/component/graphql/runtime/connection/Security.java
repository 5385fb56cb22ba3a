/*
 * Groups the bearer token, trust and key stores and certificate-validation flag.
 */
package com.drarara.xdi.component.graphql.runtime.connection;

public record Security(String bearerToken, SslStore trustStore, SslStore keyStore, boolean validateCertificates) {}
