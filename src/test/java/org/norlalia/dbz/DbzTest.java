/*
 * Runs the same set, get and delete checks against the Berkeley DB, Derby and MySQL stores, each
 * built through its own Guice module. The file-based stores are also reopened to show that values
 * survive. The tests also check that each implementation rejects bad arguments with
 * IllegalArgumentException and the exact same message. The MySQL cases use the module's default
 * settings, so they need a server reachable with those defaults.
 */
package org.norlalia.dbz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.norlalia.dbz.impl.DbzOnBDBImpl;
import org.norlalia.dbz.modules.BdbStorageModule;
import org.norlalia.dbz.modules.DerbyStorageModule;
import org.norlalia.dbz.modules.MySQLStorageModule;

public class DbzTest {
  private static final byte[] ONE = {1};
  private static final byte[] TWO = {2, 2};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A DbzOnDerbyImpl shuts all of Derby down when it is finalized, so every store opened here is kept. */
  private static final List<IDbz> opened = new ArrayList<>();

  /**
   * Each call builds a fresh injector, so opening the same path twice yields two separate store
   * instances.
   */
  private static IDbz open(Module module) {
    IDbz dbz = Guice.createInjector(module).getInstance(IDbz.class);
    opened.add(dbz);
    return dbz;
  }

  /** Sets alpha and beta, sets beta again, deletes alpha: beta is left holding TWO. */
  private static void setGetDelete(IDbz dbz) throws Exception {
    dbz.set("alpha", ONE);
    dbz.set("beta", ONE);
    dbz.set("beta", TWO);
    assertArrayEquals(ONE, dbz.get("alpha"));
    assertArrayEquals(TWO, dbz.get("beta"));
    dbz.delete("alpha");
    assertNull(dbz.get("alpha"));
  }

  @Test
  public void bdbStoreKeepsValuesAfterClose() throws Exception {
    // The directory is nested and does not exist yet when the store is opened.
    String dir = new File(folder.getRoot(), "not/yet/there").getPath();
    IDbz dbz = open(new BdbStorageModule(dir));
    setGetDelete(dbz);
    ((DbzOnBDBImpl) dbz).close();

    // A second instance on the same directory, opened after close, must see the state that
    // setGetDelete left behind.
    IDbz reopened = open(new BdbStorageModule(dir));
    assertArrayEquals(TWO, reopened.get("beta"));
    assertNull(reopened.get("alpha"));
    ((DbzOnBDBImpl) reopened).close();
  }

  @Test
  public void derbyStoreKeepsValuesOnReopening() throws Exception {
    String path = new File(folder.getRoot(), "derby").getPath();
    setGetDelete(open(new DerbyStorageModule(path)));

    // The first Derby instance is never closed, and it stays referenced in opened while the second
    // one reads the same database.
    IDbz reopened = open(new DerbyStorageModule(path));
    assertArrayEquals(TWO, reopened.get("beta"));
    assertNull(reopened.get("alpha"));
  }

  @Test
  public void mysqlStoreSetsGetsAndDeletes() throws Exception {
    setGetDelete(open(new MySQLStorageModule()));
  }

  @Test
  public void everyStoreRefusesNullOrEmptyGuidAndNullValue() throws Exception {
    DbzOnBDBImpl bdb = (DbzOnBDBImpl) open(new BdbStorageModule(folder.newFolder().getPath()));
    // Each test gets its own TemporaryFolder, so this derby path does not collide with the one in
    // the reopening test.
    IDbz derby = open(new DerbyStorageModule(new File(folder.getRoot(), "derby").getPath()));
    for (IDbz dbz : new IDbz[] {bdb, derby, open(new MySQLStorageModule())}) {
      // The empty string and null are both expected to fail the guid check with the same message.
      assertRefused("null/empty guid", () -> dbz.get(""));
      assertRefused("null/empty guid", () -> dbz.set(null, ONE));
      assertRefused("null value", () -> dbz.set("alpha", null));
      assertRefused("null/empty guid", () -> dbz.delete(null));
    }
    // BDB is the only store closed here, since the other two implementations are used only through
    // IDbz.
    bdb.close();
  }

  private static void assertRefused(String message, ThrowingRunnable call) {
    // Both the exception type and the exact Preconditions message must match, so rewording a
    // message in an implementation breaks these tests.
    assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
  }
}
