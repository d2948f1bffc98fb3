/*
 * Keeps byte-array values in an embedded Berkeley DB Java Edition database inside a home directory
 * and exposes them as a map. The constructor opens each object in turn: the environment, then the
 * database, then a class catalog and serial bindings on that database. It wraps them in a
 * StoredMap, and get, set and delete all go through that map. close releases the database, the
 * catalog and the environment once the store is no longer needed.
 */
package org.norlalia.dbz.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.ClassCatalog;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.collections.StoredMap;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;
import java.io.IOException;

import org.norlalia.dbz.IDbz;

/**
 * File system based key-value store.
 *
 */
public class DbzOnBDBImpl implements IDbz {
  private final EnvironmentConfig environmentConfig = new EnvironmentConfig();

  private final Environment environment;
  private final DatabaseConfig databaseConfig;
  private final Database database;
  private final ClassCatalog classCatalog;
  private final EntryBinding<String> keyBinding;
  private final EntryBinding<byte[]> valueBinding;
  private final StoredMap<String, byte[]> storedMap;

  public DbzOnBDBImpl(String homeDirectory, String databaseName) throws DatabaseException {
    environmentConfig.setAllowCreate(true);
    // The environment and the database are both transactional, because a transactional database
    // can only be opened in a transactional environment.
    environmentConfig.setTransactional(true);

    // The home directory must already exist; BdbStorageModule creates it before it calls this
    // constructor.
    environment = new Environment(new File(homeDirectory), environmentConfig);

    databaseConfig = new DatabaseConfig();
    databaseConfig.setTransactional(true);
    databaseConfig.setAllowCreate(true);

    database = environment.openDatabase(null, databaseName, databaseConfig);
    classCatalog = new StoredClassCatalog(database);
    // Keys and values are written with Java serialization through the catalog, so the stored bytes
    // are a serialized array, not the raw array.
    keyBinding = new SerialBinding<String>(classCatalog, String.class);
    valueBinding = new SerialBinding<byte[]>(classCatalog, byte[].class);

    // The last argument makes the map writable; without it, put and remove would throw.
    storedMap = new StoredMap<String, byte[]>(database, keyBinding, valueBinding, true);
  }

  @Override
  public byte[] get(String guid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");

    // Follows Map semantics, so a missing key returns null.
    return getStoredMap().get(guid);
  }

  @Override
  public void set(String guid, byte[] value) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");
    Preconditions.checkArgument(value != null, "null value");

    // A put on an existing key replaces its previous value.
    getStoredMap().put(guid, value);
  }

  @Override
  public void delete(String guid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");

    getStoredMap().remove(guid);
  }

  public StoredMap<String, byte[]> getStoredMap() {
    return storedMap;
  }

  /**
   * The database and catalog handles are closed before the environment that owns them.
   */
  public void close() throws DatabaseException {
    database.close();
    classCatalog.close();
    environment.close();
  }
}
