// Stand-in for the host ETL runtime's base class of output stream transformers (the host is not in this repo):
// the host hands in the properties and the statistic handler, then calls transform.
package com.indy.engine.common.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class OutputStreamTransformer {

    public interface OutputStreamTransformerStatisticHandler {

        void handle(String name, int value);
    }

    private final Map<String, String> properties = new HashMap<>();

    private OutputStreamTransformerStatisticHandler statisticHandler;

    public abstract void transform(InputStream inputStream, OutputStream outputStream) throws Exception;

    public void setProperty(final String name, final String value) {
        this.properties.put(name, value);
    }

    public String getProperty(final String name) {
        return this.properties.get(name);
    }

    public void setStatisticHandler(final OutputStreamTransformerStatisticHandler statisticHandler) {
        this.statisticHandler = statisticHandler;
    }

    public OutputStreamTransformerStatisticHandler getStatisticHandler() {
        return this.statisticHandler;
    }
}
