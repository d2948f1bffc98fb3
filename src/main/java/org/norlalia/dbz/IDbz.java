/*
 * Declares a store that reads, writes and removes byte-array values under string keys.
 */
package org.norlalia.dbz;

import java.io.IOException;

/**
 * Generic key-value store.
 *
 */
public interface IDbz {
  byte[] get(String guid) throws IOException;

  void set(String guid, byte[] value) throws IOException;

  void delete(String guid) throws IOException;
}
