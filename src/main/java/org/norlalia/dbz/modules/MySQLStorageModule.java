/*
 * Supplies a Guice binding that backs IDbz with a MySQL database reached through plain JDBC. The
 * constructor checks the connection settings and stores them. configure() turns them into a JDBC
 * URL and a driver-based DataSource. It then binds that DataSource for DbzOnMysqlImpl to use.
 */
package org.norlalia.dbz.modules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.mysql.cj.jdbc.Driver;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.norlalia.dbz.Constants;
import org.norlalia.dbz.IDbz;
import org.norlalia.dbz.impl.DbzOnMysqlImpl;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

public class MySQLStorageModule extends AbstractModule {
  private final HostAndPort hostAndPort;
  private final String database;
  private final String username;
  private final String password;

  public MySQLStorageModule() {
    this(Constants.MySQLStorageModule.DEFAULT_HOST_AND_PORT, Constants.MySQLStorageModule.DEFAULT_DATABASE,
        Constants.MySQLStorageModule.DEFAULT_USERNAME, Constants.MySQLStorageModule.DEFAULT_PASSWORD);
  }

  /**
   * Host, database and username are required, but password is not checked, so it may be null or
   * empty.
   */
  public MySQLStorageModule(HostAndPort hostAndPort, String database, String username, String password) {
    Preconditions.checkArgument(hostAndPort != null, "null host and port");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(database), "null/empty database");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "null/empty username");
    this.hostAndPort = hostAndPort;
    this.database = database;
    this.username = username;
    this.password = password;
  }

  @Override
  protected void configure() {
    final String jdbcUrl = String.format("jdbc:mysql://%s/%s", hostAndPort, database);
    try {
      // Constructing the MySQL Driver can throw SQLException, and configure() cannot declare a
      // checked exception, so it is rethrown wrapped in a RuntimeException and injector creation
      // fails.
      SimpleDriverDataSource dataSource = new SimpleDriverDataSource(new Driver(), jdbcUrl, username, password);
      bind(DataSource.class).toInstance(dataSource);
      // One DbzOnMysqlImpl is shared per injector, all using the single bound DataSource.
      bind(IDbz.class).to(DbzOnMysqlImpl.class).in(Singleton.class);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
}
