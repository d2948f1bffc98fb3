/*
 * Stores byte-array values in an embedded Derby table KEYVALUE, keyed by GUID, through a Spring
 * JdbcTemplate built from the injected DataSource. The constructor sets the data source and then
 * makes sure the table exists. get, set and delete each run one parameterized statement.
 * KeyValueRowMapper turns a result row into the stored bytes.
 */
package org.norlalia.dbz.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.norlalia.dbz.IDbz;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Derby based key-value store.
 *
 */
public class DbzOnDerbyImpl extends JdbcDaoSupport implements IDbz {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Inject
  public DbzOnDerbyImpl(DataSource dataSource) {
    Preconditions.checkArgument(dataSource != null, "null dataSource");

    // This has to come before createTableIfNotExists, because getJdbcTemplate is built from this
    // data source.
    setDataSource(dataSource);

    createTableIfNotExists();
  }

  private void createTableIfNotExists() {
    logger.info("trying to create the table if not exists");
    // The plain CREATE TABLE fails when the table already exists, and the catch only logs the
    // error, so opening an existing database still works. Any other failure is logged the same
    // way, and the constructor still returns.
    try {
      // GUID is limited to 128 characters and is the primary key; a value can be up to 16M bytes.
      String createTableStatement = "CREATE TABLE KEYVALUE "
          + "(GUID varchar(128) NOT NULL PRIMARY KEY," + "  VALUEBYTES blob(16M)  " + ")";
      getJdbcTemplate().update(createTableStatement);
    } catch (Exception e) {
      logger.error("exception while trying to create table", e);
    }
  }

  private final RowMapper keyValueRowMapper = new KeyValueRowMapper();

  @Override
  public byte[] get(String guid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");

    String query = "SELECT GUID,VALUEBYTES FROM KEYVALUE WHERE GUID=?";
    List objectList = getJdbcTemplate().query(query, new Object[] {guid}, keyValueRowMapper);

    // No matching row gives null. Because GUID is the primary key, at most one row can match.
    if (objectList == null || objectList.isEmpty()) {
      return null;
    } else if (objectList.size() == 1) {
      return (byte[]) objectList.get(0);
    } else {
      throw new AssertionError("should never reach here");
    }
  }

  @Override
  public void set(String guid, byte[] value) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");
    Preconditions.checkArgument(value != null, "null value");

    // SYSDUMMY1 supplies a single source row, so this is an upsert. The four parameters bind in
    // order: for key "a" and bytes v they are a, v, a, v, which fill ON GUID, the UPDATE value and
    // the two INSERT values.
    String mergeQuery = "MERGE INTO KEYVALUE USING SYSIBM.SYSDUMMY1 ON GUID = ? "
        + "WHEN MATCHED THEN UPDATE SET VALUEBYTES = ? WHEN NOT MATCHED THEN INSERT (GUID,VALUEBYTES) VALUES (?,?)";
    getJdbcTemplate().update(mergeQuery, new Object[] {guid, value, guid, value});
  }

  @Override
  public void delete(String guid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");

    String deleteQuery = "DELETE FROM KEYVALUE WHERE GUID = ?";
    // Deleting a key that does not exist affects zero rows and raises no error.
    getJdbcTemplate().update(deleteQuery, new Object[] {guid});
  }

  @Override
  protected void finalize() throws Throwable {
    logger.info("finalizing derbydb");
    super.finalize();
    DriverManager.getConnection("jdbc:derby:;shutdown=true");
  }

  /**
   * Returns only the VALUEBYTES column; the selected GUID is not read.
   */
  public static class KeyValueRowMapper implements RowMapper {
    private static final Logger logger = LoggerFactory.getLogger(KeyValueRowMapper.class);

    @Override
    public byte[] mapRow(ResultSet resultSet, int rowIgnored) throws SQLException {
      try {
        return resultSet.getBytes("VALUEBYTES");
      } catch (SQLException e) {
        logger.warn("caught exception mapping row to object", e);
        throw new RuntimeException(e);
      }
    }
  }
}
