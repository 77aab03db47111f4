package com.norbera.common.Manager;

/**
 * Place of the event's search index in ApplicationData. The index itself is read through
 * Table/DataIndexTable (EPTableFactory "dataindex"), so this manager holds no state of its own.
 */
public class DataIndexMgr {
}
