/*
 * Default settings for the storage back ends, grouped into one nested holder class for the
 * embedded BDB store and one for a MySQL connection.
 */
package org.norlalia.dbz;

import com.google.common.net.HostAndPort;

public final class Constants {
  private Constants() {
    // Throwing here means even a reflective call cannot create an instance of this holder.
    throw new AssertionError();
  }

  public static final class BdbStorageModule {
    public static final String DEFAULT_BDB_HOME_DIRECTORY = "/tmp/dbz/";

    public static final String BDB_DATABASE_NAME = "default";
  }

  public static final class MySQLStorageModule {

    public static final HostAndPort DEFAULT_HOST_AND_PORT = HostAndPort.fromParts("localhost", 3306);

    public static final String DEFAULT_DATABASE = "dbz";

    public static final String DEFAULT_USERNAME = "root";

    public static final String DEFAULT_PASSWORD = null;
  }

}
