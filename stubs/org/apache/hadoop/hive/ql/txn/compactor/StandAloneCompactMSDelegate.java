/*
 * Stand-in for the engine's stand-alone compaction delegate, which is the host's: the metastore's
 * id is made from the URIs that name it, so every service on the same metastore shares it.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.metadata.Hive;

public class StandAloneCompactMSDelegate implements CompactMSDelegate {

  private final Hive db;

  /**
   * The read-only sleep time is for the compaction work, which is not rebuilt.
   */
  public StandAloneCompactMSDelegate(Hive db, long readOnlySleepTime) {
    this.db = db;
  }

  @Override
  public String getMetaId() {
    String uris = HiveConf.getVar(db.getConf(), HiveConf.ConfVars.METASTOREURIS).trim();
    return UUID.nameUUIDFromBytes(uris.getBytes(StandardCharsets.UTF_8)).toString();
  }
}
