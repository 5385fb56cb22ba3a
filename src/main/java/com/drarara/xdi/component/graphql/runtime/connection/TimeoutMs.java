/*
 * Connect, response, read and write timeouts, all in milliseconds.
 */
package com.drarara.xdi.component.graphql.runtime.connection;

public record TimeoutMs(int connect, int response, int read, int write) {}
