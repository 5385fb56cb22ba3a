/*
 * Turns a JSON input into one GraphQL call per entry and writes every response to the output
 * stream. integrate reads the whole input tree and builds a request from each array element's root
 * fields, or sends a request with no variables. handleResponse blocks for the result, checks that
 * call's error limit and writes the response with its variables as one comma-separated JSON
 * element. The output stream, the first-element flag, the call count and the list of all errors
 * are shared across calls. The overall error limit is checked only after every call has been
 * written.
 */
package com.drarara.xdi.component.graphql.runtime;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.graphql.ResponseError;
import org.springframework.graphql.client.ClientGraphQlResponse;
import org.springframework.graphql.client.GraphQlClient;

import reactor.core.publisher.Mono;

public final class GraphQlIntegrator {

    /**
     * Serialized by Jackson as an object with response and variables, each of which wraps its
     * value under a root property; variables is null for calls sent without variables.
     */
    private record Output(Output.OutputElement response, Output.OutputElement variables) {

        private record OutputElement(Object root) {}
    }

    /**
     * Turning off AUTO_CLOSE_TARGET stops writeValue from closing the output stream, so later
     * elements, commas and the caller's closing bracket can still be written.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private final InputStream inputStream;

    private final OutputStream outputStream;

    private final GraphQlClient graphQlClient;

    private final String operation;

    /**
     * A negative limit turns its check off; zero or more is the largest error count that is still
     * accepted.
     */
    private final int byQueryPartialResponseToleratedErrorsNumber;

    private final int overallPartialResponseToleratedErrorsNumber;

    /**
     * Cleared after the first element is written, so a comma goes before every later element and
     * never before the first.
     */
    private boolean firstResponse = true;

    private int graphQlCallsNumber = 0;

    /**
     * Collects the cleaned errors of every call so the overall limit can be checked once the input
     * is used up.
     */
    private List<ResponseError> overallErrors = new ArrayList<>();

    public GraphQlIntegrator(
            InputStream inputStream,
            OutputStream outputStream,
            GraphQlClient graphQlClient,
            String operation,
            int byQueryPartialResponseToleratedErrorsNumber,
            int overallPartialResponseToleratedErrorsNumber) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.graphQlClient = graphQlClient;
        this.operation = operation;
        this.byQueryPartialResponseToleratedErrorsNumber = byQueryPartialResponseToleratedErrorsNumber;
        this.overallPartialResponseToleratedErrorsNumber = overallPartialResponseToleratedErrorsNumber;
    }

    /**
     * Returns the number of calls whose responses were written; an empty array makes no calls and
     * returns 0.
     */
    public final int integrate() throws SQLException, IOException {
        JsonNode superRoot = OBJECT_MAPPER.readTree(this.inputStream);
        if (superRoot.isArray()) {
            for (final JsonNode rootElement : superRoot) {
                // An array element without a root property still makes a call, but without
                // variables.
                JsonNode root = rootElement.get("root");
                if (root != null) {
                    GraphQlClient.RequestSpec request = this.graphQlClient.document(this.operation);
                    Iterator<Map.Entry<String, JsonNode>> variables = root.fields();
                    while (variables.hasNext()) {
                        Map.Entry<String, JsonNode> variable = variables.next();
                        String name = variable.getKey();
                        JsonNode value = variable.getValue();
                        request = request.variable(name, value);
                    }
                    Mono<ClientGraphQlResponse> call = request.execute();
                    this.handleResponse(call, root);
                } else {
                    this.queryWithoutVariable();
                }
            }
        } else {
            // Any input that is not an array, an object included, leads to exactly one call
            // without variables.
            this.queryWithoutVariable();
        }
        handlePartialErrors(this.overallErrors, this.overallPartialResponseToleratedErrorsNumber);
        return this.graphQlCallsNumber;
    }

    private void queryWithoutVariable() throws SQLException, IOException {
        Mono<ClientGraphQlResponse> call = this.graphQlClient.document(this.operation).execute();
        this.handleResponse(call, null);
    }

    private void handleResponse(Mono<ClientGraphQlResponse> call, JsonNode variables) throws SQLException, IOException {
        // Waits for the reactive call to finish, so calls run one after another in input order.
        ClientGraphQlResponse response = call.block();

        List<ResponseError> byQueryErrors = response.getErrors();
        // Extensions are cleared before the errors are stored, written or turned into exceptions,
        // so none of these carry them.
        GraphQlIntegrator.cleanErrors(byQueryErrors);
        this.overallErrors.addAll(byQueryErrors);
        // This call's errors are added to the overall list before its own limit is checked, and a
        // response over that limit is never written.
        handlePartialErrors(byQueryErrors, this.byQueryPartialResponseToleratedErrorsNumber);

        Output output = new Output(
                new Output.OutputElement(response),
                new Output.OutputElement(variables));

        if (this.firstResponse) {
            this.firstResponse = false;
        } else {
            this.outputStream.write(',');
        }
        OBJECT_MAPPER.writeValue(this.outputStream, output);

        // Counted only after the element has been written in full.
        this.graphQlCallsNumber++;
    }

    private static void cleanErrors(List<ResponseError> errors) {
        for (ResponseError error : errors) {
            error.getExtensions().clear();
        }
    }

    private static void handlePartialErrors(List<ResponseError> errors, int errorsLimitNumber)
            throws JsonProcessingException, SQLException {
        int errorsCount = errors.size();
        // For example, a limit of 2 accepts 2 errors and throws at 3. A throw always means at
        // least one error, so toSQLException gets a non-empty list.
        if ((errorsLimitNumber >= 0) && (errorsLimitNumber < errorsCount)) {
            throw toSQLException(errors);
        }
    }

    /**
     * Builds a chain with one exception per error: the reason is the error message and the cause
     * holds the error as JSON. For three errors, the first links to the second through
     * setNextException and the second links to the third.
     */
    private static SQLException toSQLException(List<ResponseError> errors) throws JsonProcessingException {
        ResponseError firstError = errors.get(0);
        String reason = firstError.getMessage();
        String message = OBJECT_MAPPER.writeValueAsString(firstError);
        Throwable cause = new Throwable(message);
        SQLException firstException = new SQLException(reason, cause);
        if (errors.size() > 1) {
            List<ResponseError> nextErrors = errors.subList(1, errors.size());
            SQLException nextException = toSQLException(nextErrors);
            firstException.setNextException(nextException);
        }
        return firstException;
    }
}
