/*
 * Guice module that binds a DataSource for an embedded Derby database at the given path, and binds
 * IDbz to the Derby store as a singleton.
 */
package org.norlalia.dbz.modules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import javax.sql.DataSource;

import org.norlalia.dbz.IDbz;
import org.norlalia.dbz.impl.DbzOnDerbyImpl;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

public class DerbyStorageModule extends AbstractModule {
  private final String path;

  public DerbyStorageModule(String path) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "null/empty path");
    this.path = path;
  }

  @Override
  protected void configure() {
    // For example, the path data/kv gives jdbc:derby:data/kv;create=true; create=true makes Derby
    // create the database if it is missing.
    final String jdbcUrl = String.format("jdbc:derby:%s;create=true", path);
    SimpleDriverDataSource dataSource = new SimpleDriverDataSource(new EmbeddedDriver(), jdbcUrl);
    bind(DataSource.class).toInstance(dataSource);
    // The singleton scope means table setup in the constructor runs once per injector.
    bind(IDbz.class).to(DbzOnDerbyImpl.class).in(Singleton.class);
  }
}
