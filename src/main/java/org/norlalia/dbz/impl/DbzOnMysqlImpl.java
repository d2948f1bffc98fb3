/*
 * Stores byte-array values in a MySQL InnoDB table KEYVALUE through a Spring JdbcTemplate built
 * from the injected DataSource. The constructor sets the data source and then creates the table if
 * it is missing. get, set and delete each run one parameterized statement. set also records the
 * write time in INSERTTIMESTAMP.
 */
package org.norlalia.dbz.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.io.IOException;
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
 * MySQL based key-value store.
 *
 */
public class DbzOnMysqlImpl extends JdbcDaoSupport implements IDbz {
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  @Inject
  public DbzOnMysqlImpl(DataSource dataSource) {
    Preconditions.checkArgument(dataSource != null, "null dataSource");

    // This has to come before createTableIfNotExists, because getJdbcTemplate is built from this
    // data source.
    setDataSource(dataSource);

    createTableIfNotExists();
  }

  private void createTableIfNotExists() {
    logger.info("trying to create the table if not exists");
    // IF NOT EXISTS makes a second run harmless, and any failure propagates out of the
    // constructor. Under the utf8_unicode_ci collation, keys that differ only in letter case match
    // the same row.
    String createTableStatement = "CREATE TABLE IF NOT EXISTS `KEYVALUE` ("
        + "`GUID` varchar(128) CHARACTER SET utf8 COLLATE utf8_unicode_ci NOT NULL DEFAULT ''," +
        "  `VALUEBYTES` longblob," +
        "  `INSERTTIMESTAMP` bigint(11) NOT NULL," +
        "  PRIMARY KEY (`GUID`) " +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
    getJdbcTemplate().update(createTableStatement);
  }

  private final RowMapper keyValueRowMapper = new KeyValueRowMapper();

  @Override
  public byte[] get(String guid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");

    String query = "SELECT GUID,VALUEBYTES,INSERTTIMESTAMP FROM KEYVALUE WHERE GUID=?";
    List objectList = getJdbcTemplate().query(query, new Object[] {guid}, keyValueRowMapper);

    // No row gives null. GUID is the primary key, so at most one row matches.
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

    // When the GUID already exists, the row's value and timestamp are overwritten. For example,
    // two sets of "a" leave a single row with the second value and the second call's millisecond
    // time.
    String insertQuery = "INSERT INTO KEYVALUE (GUID,VALUEBYTES,INSERTTIMESTAMP) VALUES (?,?,?) " +
        "ON DUPLICATE KEY UPDATE GUID=VALUES(GUID), VALUEBYTES=VALUES(VALUEBYTES), INSERTTIMESTAMP=VALUES(INSERTTIMESTAMP)";
    getJdbcTemplate().update(insertQuery, new Object[] {guid, value, System.currentTimeMillis()});
  }

  @Override
  public void delete(String guid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guid), "null/empty guid");

    String deleteQuery = "DELETE FROM KEYVALUE WHERE `GUID` = ?";
    // A missing key affects zero rows and raises no error.
    getJdbcTemplate().update(deleteQuery, new Object[] {guid});
  }

  /**
   * Reads only VALUEBYTES and ignores GUID and INSERTTIMESTAMP.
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
