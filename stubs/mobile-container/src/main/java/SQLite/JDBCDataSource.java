// Stand-in for the mobile container's SQLite data source: hands on to sqlite-jdbc through SQLite.JDBCDriver.
package SQLite;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class JDBCDataSource {
  private final String url;

  public JDBCDataSource(String url) {
    this.url = url;
  }

  public Connection getConnection() throws SQLException {
    return new JDBCDriver().connect(url, new Properties());
  }
}
