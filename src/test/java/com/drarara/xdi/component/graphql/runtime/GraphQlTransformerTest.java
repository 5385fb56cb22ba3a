/*
 * Tests drive GraphQlTransformer end to end against a local GraphQL server that each test starts
 * on a free loopback port and that is stopped after each test. The helper transform points the
 * transformer at that server, applies extra properties given as name/value pairs, collects
 * statistics into a map, and parses the written output as JSON. The tests cover how input rows map
 * to calls, how error limits turn into chained SQLExceptions, bearer tokens, mutual TLS, timeouts
 * and the response buffer size.
 */
package com.drarara.xdi.component.graphql.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import graphqlserver.GraphQlServer;

import io.netty.handler.timeout.ReadTimeoutException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBufferLimitException;
import org.springframework.graphql.client.GraphQlTransportException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

class GraphQlTransformerTest {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The id is a variable, so each input row's root object fills $id.
     */
    private static final String BOOK = "query Book($id: ID!) { book(id: $id) { id title } }";

    private static final String FIRST_BOOK = "{ book(id: \"1\") { title } }";

    /**
     * Two aliased fields with unknown ids give one response carrying two errors, which is what the
     * by-query limit counts.
     */
    private static final String TWO_UNKNOWN_BOOKS = "{ a: book(id: \"8\") { title } b: book(id: \"9\") { title } }";

    /**
     * The server returns "x" repeated, after an optional delay; this drives the timeout and
     * buffer-size tests.
     */
    private static final String TEXT =
            "query Text($repeat: Int!, $delayMs: Int) { text(repeat: $repeat, delayMs: $delayMs) }";

    private static final String TLS = "stubs/tls/";

    /**
     * With -1 for both limits, errors pass without a throw; with 1 by query, a second error in one
     * response throws.
     */
    private static final String BY_QUERY = "byQueryPartialResponseToleratedErrorsNumber";

    private static final String OVERALL = "overallPartialResponseToleratedErrorsNumber";

    /**
     * Filled by the statistic handler; a later value under the same name replaces the earlier one,
     * and the map is never cleared between calls within one test.
     */
    private final Map<String, Integer> statistics = new HashMap<>();

    /**
     * Kept in a field so a test can still read what was written after transform threw.
     */
    private ByteArrayOutputStream output;

    private HttpServer server;

    @AfterEach
    void stopServer() {
        // Every test assigns server before calling transform, which reads the server's port; a
        // delay of 0 stops it without waiting.
        this.server.stop(0);
    }

    @Test
    void eachRowIsOneCallWithItsVariables() throws Exception {
        // Port 0 lets the system choose a free port, which the helper reads back.
        this.server = GraphQlServer.start(0, null, null, null);
        // Two rows give two calls; each output element holds the response under /response/root and
        // the row's variables under /variables/root.
        JsonNode output = this.transform("[{\"root\":{\"id\":\"1\"}},{\"root\":{\"id\":\"2\"}}]", "http", BOOK);

        assertEquals(2, output.size());
        assertEquals("Dune", output.get(0).at("/response/root/data/book/title").asText());
        assertEquals("Emma", output.get(1).at("/response/root/data/book/title").asText());
        assertEquals(OBJECT_MAPPER.readTree("{\"id\":\"2\"}"), output.get(1).at("/variables/root"));
        // The statistic counts calls, so two rows give 2.
        assertEquals(Map.of("GRAPHQL_OPERATION", 2), this.statistics);
    }

    @Test
    void inputWithoutRowsIsOneCallWithoutVariables() throws Exception {
        this.server = GraphQlServer.start(0, null, null, null);
        // An object without rows and an array whose rows lack a root key both give exactly one
        // call.
        for (final String input : new String[] { "{}", "[{\"other\":{\"id\":\"1\"}}]" }) {
            JsonNode output = this.transform(input, "http", "{ book(id: \"3\") { title } }");

            assertEquals(1, output.size());
            assertEquals("Ulysses", output.get(0).at("/response/root/data/book/title").asText());
            assertTrue(output.get(0).at("/variables/root").isNull());
        }
    }

    @Test
    void errorsOverTheLimitThrowSqlExceptions() throws Exception {
        this.server = GraphQlServer.start(0, null, null, null);
        // With default limits, a single error already throws; the message ends with the GraphQL
        // error text.
        SQLException one = assertThrows(SQLException.class,
                () -> this.transform("[{\"root\":{\"id\":\"9\"}}]", "http", BOOK));
        assertTrue(one.getMessage().endsWith("Unknown book: 9"));
        // The cause's message is the whole GraphQL error as JSON, here with empty extensions.
        JsonNode error = OBJECT_MAPPER.readTree(one.getCause().getMessage());
        assertEquals(one.getMessage(), error.get("message").asText());
        assertTrue(error.get("extensions").isEmpty());
        assertNull(one.getNextException());

        // Both errors of the one response are reported in field order: book 8 first, then book 9
        // through getNextException.
        SQLException two = assertThrows(SQLException.class,
                () -> this.transform("{}", "http", TWO_UNKNOWN_BOOKS, BY_QUERY, "1", OVERALL, "-1"));
        assertTrue(two.getMessage().endsWith("Unknown book: 8"));
        assertTrue(two.getNextException().getMessage().endsWith("Unknown book: 9"));
        assertNull(two.getNextException().getNextException());
    }

    @Test
    void limitsLetErrorsThroughByQueryAndOverall() throws Exception {
        this.server = GraphQlServer.start(0, null, null, null);
        String rows = "[{\"root\":{\"id\":\"8\"}},{\"root\":{\"id\":\"9\"}}]";
        // Rows 8 and 9 each produce one error: 1 per response and 2 overall tolerate both, so the
        // second row is written with its error.
        JsonNode byQuery = this.transform(rows, "http", BOOK, BY_QUERY, "1", OVERALL, "2");
        assertEquals(1, byQuery.get(1).at("/response/root/errors").size());
        JsonNode none = this.transform("{}", "http", TWO_UNKNOWN_BOOKS, BY_QUERY, "-1", OVERALL, "-1");
        assertEquals(2, none.get(0).at("/response/root/errors").size());

        // With 1 overall, the second row's error exceeds the limit.
        SQLException overall = assertThrows(SQLException.class,
                () -> this.transform(rows, "http", BOOK, BY_QUERY, "1", OVERALL, "1"));
        assertTrue(overall.getMessage().endsWith("Unknown book: 8"));
        // The exception names book 8, yet the output already holds text from the row with book 9.
        assertTrue(this.output.toString(StandardCharsets.UTF_8).contains("Unknown book: 9"));
    }

    @Test
    void bearerTokenPassesTheEndpointsCheck() throws Exception {
        // The server answers 401 unless the request carries the header "Bearer s3cret", so the JWT
        // property value must reach that header.
        this.server = GraphQlServer.start(0, "s3cret", null, null);
        JsonNode output = this.transform("{}", "http", FIRST_BOOK,
                GraphQlTransformer.JWT_PROPERTY, "s3cret");
        assertEquals("Dune", output.get(0).at("/response/root/data/book/title").asText());

        // Without the token, the 401 comes back as a transport exception caused by
        // WebClientResponseException.Unauthorized.
        GraphQlTransportException e = assertThrows(GraphQlTransportException.class,
                () -> this.transform("{}", "http", FIRST_BOOK));
        assertInstanceOf(WebClientResponseException.Unauthorized.class, e.getCause());
    }

    @Test
    void httpsValidatesTheCertificatesBothWays() throws Exception {
        // A server trust store makes the server demand a client certificate.
        this.server = GraphQlServer.start(0, null, Path.of(TLS + "server.p12"), Path.of(TLS + "server-trust.p12"));
        String[] clientKey = { "keystore.filepath", TLS + "client.p12", "keystore.password", "changeit" };
        JsonNode output = this.transform("{}", "https", FIRST_BOOK,
                "keystore.filepath", TLS + "client.p12", "keystore.password", "changeit",
                "truststore.filepath", TLS + "client-trust.p12", "truststore.password", "changeit");
        assertEquals("Dune", output.get(0).at("/response/root/data/book/title").asText());

        // With only the client key store and no client trust store, the TLS handshake fails; the
        // SSLHandshakeException sits two causes deep.
        GraphQlTransportException e = assertThrows(GraphQlTransportException.class,
                () -> this.transform("{}", "https", FIRST_BOOK, clientKey));
        assertInstanceOf(SSLHandshakeException.class, e.getCause().getCause());

        // A store path that does not exist fails with IllegalArgumentException rather than a
        // transport error.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> this.transform("{}", "https", FIRST_BOOK, "truststore.filepath", TLS + "missing.p12"));
        assertTrue(missing.getMessage().startsWith("Store file does not exist"));
    }

    @Test
    void httpsWithoutCertificateValidationTrustsAnyServer() throws Exception {
        // No server trust store means no client certificate is needed; turning validation off lets
        // the client accept the server without a trust store.
        this.server = GraphQlServer.start(0, null, Path.of(TLS + "server.p12"), null);
        JsonNode output = this.transform("{}", "https", FIRST_BOOK, "enableCertificateValidation", "false");
        assertEquals("Dune", output.get(0).at("/response/root/data/book/title").asText());
    }

    @Test
    void timeoutsShorterThanTheResponseFail() throws Exception {
        this.server = GraphQlServer.start(0, null, null, null);
        // The server sleeps 2000 ms, ten times the 200 ms timeout.
        String slow = "[{\"root\":{\"repeat\":1,\"delayMs\":2000}}]";
        // Both the read timeout and the response timeout end in the same ReadTimeoutException, two
        // causes deep.
        for (final String timeout : new String[] { "timeout.read", "timeout.response" }) {
            GraphQlTransportException e = assertThrows(GraphQlTransportException.class,
                    () -> this.transform(slow, "http", TEXT, timeout, "200"));
            assertInstanceOf(ReadTimeoutException.class, e.getCause().getCause());
        }
    }

    @Test
    void responsesOverTheDefaultBufferNeedItsSize() throws Exception {
        this.server = GraphQlServer.start(0, null, null, null);
        // A 300000-character string in its JSON response exceeds the client's default buffer.
        String large = "[{\"root\":{\"repeat\":300000}}]";
        GraphQlTransportException e = assertThrows(GraphQlTransportException.class,
                () -> this.transform(large, "http", TEXT));
        assertInstanceOf(DataBufferLimitException.class, e.getCause());

        // 400000 bytes holds the 300000 characters plus the JSON around them.
        JsonNode output = this.transform(large, "http", TEXT, "byQueryNettyBufferSizeInBytes", "400000");
        assertEquals(300000, output.get(0).at("/response/root/data/text").asText().length());
    }

    /**
     * Extra properties come as name/value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException at properties[i + 1].
     */
    private JsonNode transform(final String input, final String scheme, final String operation,
            final String... properties) throws Exception {
        GraphQlTransformer transformer = new GraphQlTransformer();
        // The path /graphql must match the context the server registers.
        transformer.setProperty(GraphQlTransformer.ENDPOINT_URL_PROPERTY,
                scheme + "://localhost:" + this.server.getAddress().getPort() + "/graphql");
        transformer.setProperty(GraphQlTransformer.OPERATION_PROPERTY, operation);
        for (int i = 0; i < properties.length; i += 2) {
            transformer.setProperty(properties[i], properties[i + 1]);
        }
        transformer.setStatisticHandler(this.statistics::put);
        // A fresh stream for each call, so output always holds the latest call's bytes.
        this.output = new ByteArrayOutputStream();
        transformer.transform(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), this.output);
        return OBJECT_MAPPER.readTree(this.output.toByteArray());
    }
}
