// The host's part, for trying the component: it creates the transformer, hands it the properties of the file named
// as first argument and a statistic handler that prints each statistic to standard error, and transforms standard
// input into standard output.
import com.drarara.xdi.component.graphql.runtime.GraphQlTransformer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class GraphQlTransformerExample {

    private GraphQlTransformerExample() {}

    public static void main(final String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        GraphQlTransformer transformer = new GraphQlTransformer();
        for (final String name : properties.stringPropertyNames()) {
            transformer.setProperty(name, properties.getProperty(name));
        }
        transformer.setStatisticHandler((name, value) -> System.err.println(name + ": " + value));
        transformer.transform(System.in, System.out);
        System.out.println();
    }
}
