// Stand-in for a GraphQL endpoint, for the tests and the example: graphql-java executes each POSTed query against a
// small schema over in-memory books, and the JDK's HttpServer (HttpsServer when given a key store) serves it on
// loopback. Given a token, it answers 401 to a request without that bearer token; given a trust store too, it
// requires a client certificate.
package graphqlserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class GraphQlServer {

    private record Request(String query, Map<String, Object> variables) {}

    private static final String SCHEMA = """
            type Query {
                book(id: ID!): Book
                text(repeat: Int!, delayMs: Int): String
            }
            type Book {
                id: ID!
                title: String!
            }
            """;

    private static final Map<String, String> BOOKS = Map.of("1", "Dune", "2", "Emma", "3", "Ulysses");

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private GraphQlServer() {}

    public static void main(final String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), null, null, null);
        System.out.println("GraphQL stand-in on http://localhost:" + server.getAddress().getPort() + "/graphql");
    }

    public static HttpServer start(final int port, final String token, final Path keyStore, final Path trustStore)
            throws Exception {
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", type -> type
                        .dataFetcher("book", environment -> book(environment.getArgument("id")))
                        .dataFetcher("text", environment -> text(environment.getArgument("repeat"),
                                environment.getArgument("delayMs"))))
                .build();
        GraphQL graphQl = GraphQL.newGraphQL(
                new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA), wiring)).build();

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            SSLContext sslContext = sslContext(keyStore, trustStore);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure(final HttpsParameters parameters) {
                    SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
                    sslParameters.setNeedClientAuth(trustStore != null);
                    parameters.setSSLParameters(sslParameters);
                }
            });
            server = httpsServer;
        }
        server.createContext("/graphql", exchange -> handle(exchange, graphQl, token));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static Map<String, String> book(final String id) {
        String title = BOOKS.get(id);
        if (title == null) {
            throw new IllegalArgumentException("Unknown book: " + id);
        }
        return Map.of("id", id, "title", title);
    }

    private static String text(final int repeat, final Integer delayMs) throws InterruptedException {
        if (delayMs != null) {
            Thread.sleep(delayMs);
        }
        return "x".repeat(repeat);
    }

    private static void handle(final HttpExchange exchange, final GraphQL graphQl, final String token)
            throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if ((token != null) && !("Bearer " + token).equals(authorization)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            // This server reads only query and variables from the POSTed body and skips any other
            // field, such as operationName, whereas a GraphQL endpoint uses operationName to
            // choose among several operations in one document.
            Request request = OBJECT_MAPPER.readValue(exchange.getRequestBody(), Request.class);
            ExecutionResult result = graphQl.execute(ExecutionInput.newExecutionInput()
                    .query(request.query())
                    .variables((request.variables() != null) ? request.variables() : Map.of())
                    .build());
            byte[] body = OBJECT_MAPPER.writeValueAsBytes(result.toSpecification());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static SSLContext sslContext(final Path keyStore, final Path trustStore) throws Exception {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(KeyStore.getInstance(keyStore.toFile(), STORE_PASSWORD), STORE_PASSWORD);
        TrustManager[] trustManagers = null;
        if (trustStore != null) {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(KeyStore.getInstance(trustStore.toFile(), STORE_PASSWORD));
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        return sslContext;
    }
}
