/*
 * Guice module that opens the BDB-backed store while it is being configured and binds that single
 * instance as IDbz. The store's home directory comes from the constructor argument, or from the
 * default in Constants when no argument is given.
 */
package org.norlalia.dbz.modules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.AbstractModule;
import com.sleepycat.je.DatabaseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.norlalia.dbz.Constants;
import org.norlalia.dbz.IDbz;
import org.norlalia.dbz.impl.DbzOnBDBImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BdbStorageModule extends AbstractModule {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final String homeDirectory;

  /**
   * Uses the default home directory defined in Constants.
   */
  public BdbStorageModule() {
    logger.debug("BdbStorageModule()");
    homeDirectory = Constants.BdbStorageModule.DEFAULT_BDB_HOME_DIRECTORY;
  }

  public BdbStorageModule(String homeDirectory) {
    logger.debug("BdbStorageModule(homeDirectory)");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(homeDirectory), "null/empty home directory");
    this.homeDirectory = homeDirectory;
  }

  @Override
  protected void configure() {
    logger.debug("configure()");
    try {
      // The directory is created first, because the BDB environment needs an existing home
      // directory.
      if (!Files.exists(Paths.get(homeDirectory))) {
        Files.createDirectories(Paths.get(homeDirectory));
      }
      IDbz storage = new DbzOnBDBImpl(homeDirectory, Constants.BdbStorageModule.BDB_DATABASE_NAME);
      bind(IDbz.class).toInstance(storage);
    } catch (IOException | DatabaseException e) {
      // Wrapping the checked exceptions makes configuration fail at once, leaving no partially
      // bound module.
      throw new RuntimeException(e);
    }
  }
}
