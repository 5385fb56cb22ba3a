/*
 * Reads its settings as string properties, builds the GraphQL client and runs the integrator
 * between the array brackets it writes. Connection settings (URL, bearer token, key and trust
 * stores, certificate validation, four timeouts, buffer size) go into the connection records,
 * which become a GraphQlConnection. The operation and the two error limits go to
 * GraphQlIntegrator. The number of calls made is reported to the statistic handler when there is
 * one.
 */
package com.drarara.xdi.component.graphql.runtime;

import com.indy.engine.common.tools.OutputStreamTransformer;
import com.drarara.xdi.component.graphql.runtime.connection.GraphQlConnection;
import com.drarara.xdi.component.graphql.runtime.connection.Security;
import com.drarara.xdi.component.graphql.runtime.connection.SslStore;
import com.drarara.xdi.component.graphql.runtime.connection.TimeoutMs;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.graphql.client.GraphQlClient;

public final class GraphQlTransformer extends OutputStreamTransformer {

    static final String ENDPOINT_URL_PROPERTY = "endpointUrl";

    static final String JWT_PROPERTY = "com.stambia.security.bearerToken.bearerToken";

    private static final String KEY_STORE_FILEPATH_PROPERTY = "keystore.filepath";

    private static final String KEY_STORE_TYPE_PROPERTY = "keystore.type";

    private static final String KEY_STORE_PASSWORD_PROPERTY = "keystore.password";

    private static final String TRUST_STORE_FILEPATH_PROPERTY = "truststore.filepath";

    private static final String TRUST_STORE_TYPE_PROPERTY = "truststore.type";

    private static final String TRUST_STORE_PASSWORD_PROPERTY = "truststore.password";

    private static final String ENABLE_CERTIFICATE_VALIDATION_PROPERTY = "enableCertificateValidation";

    private static final String CONNECT_TIMEOUT_PROPERTY = "timeout.connect";

    private static final String READ_TIMEOUT_PROPERTY = "timeout.read";

    private static final String RESPONSE_TIMEOUT_PROPERTY = "timeout.response";

    private static final String WRITE_TIMEOUT_PROPERTY = "timeout.write";

    static final String OPERATION_PROPERTY = "operation";

    /**
     * Read as an integer, and 0 when absent or blank, so by default any GraphQL error fails the
     * run. A negative value accepts any number of errors.
     */
    private static final String BY_QUERY_PARTIAL_RESPONSE_TOLERATED_ERRORS_NUMBER =
            "byQueryPartialResponseToleratedErrorsNumber";

    private static final String OVERALL_PARTIAL_RESPONSE_TOLERATED_ERRORS_NUMBER =
            "overallPartialResponseToleratedErrorsNumber";

    /**
     * 0 or absent keeps the default codec in-memory limit; only a positive value changes it.
     */
    private static final String BY_QUERY_NETTY_BUFFER_SIZE_IN_BYTES = "byQueryNettyBufferSizeInBytes";

    /**
     * Key under which the number of GraphQL calls is reported.
     */
    private static final String GRAPHQL_OPERATION_STATISTIC = "GRAPHQL_OPERATION";

    @Override
    public final void transform(final InputStream inputStream, final OutputStream outputStream) throws Exception {

        String endpointUrl = this.getProperty(ENDPOINT_URL_PROPERTY);

        String jsonWebToken = this.getProperty(JWT_PROPERTY);

        String keyStoreFilepath = this.getProperty(KEY_STORE_FILEPATH_PROPERTY);
        String keyStoreType = this.getProperty(KEY_STORE_TYPE_PROPERTY);
        String keyStorePassword = this.getProperty(KEY_STORE_PASSWORD_PROPERTY);

        String trustStoreFilepath = this.getProperty(TRUST_STORE_FILEPATH_PROPERTY);
        String trustStoreType = this.getProperty(TRUST_STORE_TYPE_PROPERTY);
        String trustStorePassword = this.getProperty(TRUST_STORE_PASSWORD_PROPERTY);

        String rawEnableCertificateValidation = this.getProperty(ENABLE_CERTIFICATE_VALIDATION_PROPERTY);
        // Validation stays on when the property is missing or blank. Any other text is trimmed and
        // must equal true, ignoring case, so "yes" turns validation off.
        boolean enableCertificateValidation = ((rawEnableCertificateValidation == null)
                || rawEnableCertificateValidation.isBlank()
                || Boolean.parseBoolean(rawEnableCertificateValidation.trim()));

        String rawConnectTimeout = this.getProperty(CONNECT_TIMEOUT_PROPERTY);
        // Each timeout is in milliseconds and becomes 0 when missing or blank. The text is not
        // trimmed, so " 5" throws NumberFormatException.
        int connectTimeout = ((rawConnectTimeout != null) && !rawConnectTimeout.isBlank())
                ? Integer.parseInt(rawConnectTimeout)
                : 0;

        String rawReadTimeout = this.getProperty(READ_TIMEOUT_PROPERTY);
        int readTimeout = ((rawReadTimeout != null) && !rawReadTimeout.isBlank())
                ? Integer.parseInt(rawReadTimeout)
                : 0;

        String rawResponseTimeout = this.getProperty(RESPONSE_TIMEOUT_PROPERTY);
        int responseTimeout = ((rawResponseTimeout != null) && !rawResponseTimeout.isBlank())
                ? Integer.parseInt(rawResponseTimeout)
                : 0;

        String rawWriteTimeout = this.getProperty(WRITE_TIMEOUT_PROPERTY);
        int writeTimeout = ((rawWriteTimeout != null) && !rawWriteTimeout.isBlank())
                ? Integer.parseInt(rawWriteTimeout)
                : 0;

        String operation = this.getProperty(OPERATION_PROPERTY);

        int byQueryPartialResponseToleratedErrorsNumber =
                this.mappingParameterToInteger(BY_QUERY_PARTIAL_RESPONSE_TOLERATED_ERRORS_NUMBER);
        int overallPartialResponseToleratedErrorsNumber =
                this.mappingParameterToInteger(OVERALL_PARTIAL_RESPONSE_TOLERATED_ERRORS_NUMBER);

        int byQueryNettyBufferSizeInBytes = this.mappingParameterToInteger(BY_QUERY_NETTY_BUFFER_SIZE_IN_BYTES);

        // The arguments go in record order: connect, response, read, write.
        TimeoutMs timeoutMs = new TimeoutMs(
                connectTimeout,
                responseTimeout,
                readTimeout,
                writeTimeout);

        SslStore trustStore = new SslStore(
                trustStoreFilepath,
                trustStoreType,
                trustStorePassword);

        SslStore keyStore = new SslStore(
                keyStoreFilepath,
                keyStoreType,
                keyStorePassword);

        Security security = new Security(
                jsonWebToken,
                trustStore,
                keyStore,
                enableCertificateValidation);

        // Loading key or trust stores here can throw before anything is written to the output.
        GraphQlConnection graphQlConnection = new GraphQlConnection(
                endpointUrl,
                timeoutMs,
                security,
                byQueryNettyBufferSizeInBytes);
        GraphQlClient client = graphQlConnection.client();

        GraphQlIntegrator graphQlIntegrator = new GraphQlIntegrator(
                inputStream,
                outputStream,
                client,
                operation,
                byQueryPartialResponseToleratedErrorsNumber,
                overallPartialResponseToleratedErrorsNumber);

        // Together with the commas written by the integrator, the brackets make the output one
        // JSON array. If integrate throws, the closing bracket is never written.
        outputStream.write('[');
        int graphQlCallsNumber = graphQlIntegrator.integrate();
        outputStream.write(']');

        // With no handler set, the call count is dropped.
        OutputStreamTransformerStatisticHandler statHandler = this.getStatisticHandler();
        if (statHandler != null) {
            statHandler.handle(GRAPHQL_OPERATION_STATISTIC, graphQlCallsNumber);
        }
    }

    /**
     * Reads a property as an integer, with 0 for missing or blank text; text that is not a number
     * throws NumberFormatException.
     */
    private int mappingParameterToInteger(String mappingParameterName) {
        String stringMappingParameter = this.getProperty(mappingParameterName);
        return ((stringMappingParameter != null) && !stringMappingParameter.isBlank())
                ? Integer.parseInt(stringMappingParameter)
                : 0;
    }
}
