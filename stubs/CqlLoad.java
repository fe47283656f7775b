// Stand-in for cqlsh, which can't be had here: runs the statements of a .cql file, split on ';'
// ("--" line comments dropped), on the Cassandra at 127.0.0.1:9042. Run by stubs/services with the
// driver that comes with cassandra-all:
//   java -cp "<cassandra jars>/*" stubs/CqlLoad.java file.cql
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CqlLoad {
    public static void main(String[] args) throws Exception {
        String cql = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)
                .replaceAll("(?m)^\\s*--.*$", "");
        try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").build();
             Session session = cluster.connect()) {
            for (String statement : cql.split(";")) {
                if (!statement.trim().isEmpty()) {
                    session.execute(statement);
                }
            }
        }
    }
}
