/*
 * Stand-in for the engine's stand-alone Initiator, which is the host's: it runs until stopped.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

public class StandAloneInitiator extends CompactThread {
}
