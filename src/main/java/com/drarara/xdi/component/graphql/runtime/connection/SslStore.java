/*
 * Filesystem path, KeyStore type and password for one key store.
 */
package com.drarara.xdi.component.graphql.runtime.connection;

public record SslStore(String path, String type, String password) {}
