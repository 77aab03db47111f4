package com.norbera.common.Table;

import com.norbera.common.Data.BlocksData;
import com.norbera.common.Data.TableData;
import com.norbera.common.Manifest.NorbeRaDatabase;
import com.norbera.common.SessionBlock;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lays out the day schedule's buttons. Table blocks holds one row per session (id = sessionid,
 * categoryid, start, end, date; read by BlocksData). Blocks are put into buckets of blocks that
 * overlap in time; in a bucket with more blocks than fit, the sessions of one category that start
 * and end together are gathered into one block ("n sessions"), split again while columns are free;
 * PackBlocks then gives each block its column and width.
 */
public class BlocksTable extends EPTable {

    /**
     * Sorts by start, then by end descending, then by id as text. This gives a total order, so the
     * layout of equal slots is the same on every run.
     */
    private static final Comparator<SessionBlock> BY_TIME = new Comparator<SessionBlock>() {
        @Override
        public int compare(SessionBlock b1, SessionBlock b2) {
            if (b1.GetStartInt() != b2.GetStartInt()) {
                return b1.GetStartInt() < b2.GetStartInt() ? -1 : 1;
            }
            if (b1.GetEndInt() != b2.GetEndInt()) {
                // The longer block comes first, so PackBlocks gives it the leftmost free column
                // before the shorter ones that start with it.
                return b1.GetEndInt() > b2.GetEndInt() ? -1 : 1; // longer first
            }
            return String.valueOf(b1.GetId()).compareTo(String.valueOf(b2.GetId()));
        }
    };

    protected BlocksTable(NorbeRaDatabase epdb, String tableName) {
        super(epdb, tableName);

        tablePrimaryKey = "id";
        tableOrderField = "start";

        AddTable(tableName);
        tablePrimaryDataFieldList.add("id");
        tableAlternateNameFieldList.add("");
        tableOrderByFieldList.add("");
    }

    @Override
    public TableData createDataObject() {
        return new BlocksData();
    }

    /**
     * Buckets of the blocks of the given sessions (sessionIds: ids joined by ",", each may be in
     * single quotes: 'a','b').
     */
    public void GetOrganizedBlocksForSessions(String sessionIds, int maxPerBlock, ArrayList<ArrayList<SessionBlock>> blocks) {
        ArrayList<String> ids = new ArrayList<String>();
        for (String id : (sessionIds == null ? "" : sessionIds).split(",")) {
            id = id.trim();
            // Strips one pair of quotes and undoes doubled quotes, e.g. 'a''b' becomes a'b.
            if (id.length() > 1 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).replace("''", "'");
            }
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        // Returning here avoids running an "IN ()" with no ids.
        if (epDatabase == null || ids.isEmpty()) {
            return;
        }
        String sql = "SELECT * FROM " + tableNameList.get(0) + " a WHERE a.id IN (";
        ArrayList<TableData> rows = new ArrayList<TableData>();
        for (int i = 0; i < ids.size(); i++) {
            sql += (i > 0 ? ",?" : "?");
            // GetItemList fills caller-supplied objects, so one empty object is made per id. num
            // may be smaller when ids match no row.
            rows.add(new BlocksData());
        }
        int num = epDatabase.GetItemList(sql + ")", ids.toArray(new String[0]), rows);

        ArrayList<SessionBlock> sessions = new ArrayList<SessionBlock>();
        for (int i = 0; i < num; i++) {
            BlocksData data = (BlocksData) rows.get(i);
            SessionBlock block = new SessionBlock(data.GetId(), data.GetDate(), "", data.GetStartTime(),
                data.GetEndTime(), "", "");
            block.SetCategoryId(data.GetCategoryId());
            // Each block carries its own id, so gather and SplitBlocks can move ids between
            // blocks.
            block.sessionIDs.add(data.GetId());
            sessions.add(block);
        }
        organize(sessions, maxPerBlock, blocks);
    }

    /** Buckets of the given personal meetings (the blocks themselves are put in the buckets). */
    public void GetOrganizedBlocksForMeetings(ArrayList<SessionBlock> meetings, int maxPerBlock,
                                              ArrayList<ArrayList<SessionBlock>> blocks) {
        // Sorted as a copy; the caller's list keeps its order.
        organize(new ArrayList<SessionBlock>(meetings), maxPerBlock, blocks);
    }

    private static boolean sameSlot(SessionBlock b1, SessionBlock b2) {
        // Blocks with an empty category are never gathered.
        return b1.sessionIDs.size() > 0 && b2.sessionIDs.size() > 0 && b1.GetCategoryId().length() > 0
            && b1.GetCategoryId().equals(b2.GetCategoryId())
            && b1.GetStartInt() == b2.GetStartInt() && b1.GetEndInt() == b2.GetEndInt();
    }

    private void organize(ArrayList<SessionBlock> items, int maxPerBlock, ArrayList<ArrayList<SessionBlock>> buckets) {
        SortBlocks(items);
        ArrayList<SessionBlock> bucket = null;
        int bucketEnd = -1;
        for (SessionBlock item : items) {
            // Because items are sorted by start, bucketEnd is the latest end so far. A block
            // starting exactly at that end begins a new bucket; e.g. one ending at 10:00 and one
            // starting at 10:00 are apart.
            if (bucket == null || item.GetStartInt() >= bucketEnd) {
                bucket = new ArrayList<SessionBlock>();
                buckets.add(bucket);
            }
            // Max, so a shorter block inside the bucket never pulls its end back.
            bucketEnd = Math.max(bucketEnd, item.GetEndInt());
            bucket.add(item);
        }
        for (ArrayList<SessionBlock> b : buckets) {
            // Buckets within maxPerBlock keep one block per session.
            if (b.size() > maxPerBlock) {
                gather(b);
            }
        }
    }

    /** Gathers the sessions of one category and one time slot into the first block of the slot. */
    private static void gather(ArrayList<SessionBlock> bucket) {
        for (int i = 0; i < bucket.size(); i++) {
            SessionBlock first = bucket.get(i);
            // Walks backwards so remove(j) does not shift unvisited indices. The earliest block in
            // sort order keeps the ids of the later ones.
            for (int j = bucket.size() - 1; j > i; j--) {
                if (sameSlot(first, bucket.get(j))) {
                    first.sessionIDs.addAll(bucket.remove(j).sessionIDs);
                }
            }
        }
    }

    /** Splits gathered blocks into one block per session while the bucket has fewer than maxColumns blocks. */
    public void SplitBlocks(ArrayList<SessionBlock> bucket, int maxColumns) {
        for (int i = 0; i < bucket.size(); i++) {
            SessionBlock block = bucket.get(i);
            // Takes ids off the end and inserts each as its own block right after its source,
            // until one id is left or the bucket reaches maxColumns.
            while (block.sessionIDs.size() > 1 && bucket.size() < maxColumns) {
                String id = block.sessionIDs.remove(block.sessionIDs.size() - 1);
                // The single block copies its source's start, end and category.
                SessionBlock single = new SessionBlock(id, "", "", EPUtility.TsiTo24HourTime("" + block.GetStartInt()),
                    EPUtility.TsiTo24HourTime("" + block.GetEndInt()), "", "");
                single.SetCategoryId(block.GetCategoryId());
                single.sessionIDs.add(id);
                bucket.add(i + 1, single);
            }
        }
    }

    /** Orders blocks by start time, longer ones first. */
    public void SortBlocks(ArrayList<SessionBlock> bucket) {
        Collections.sort(bucket, BY_TIME);
    }

    private static boolean overlap(SessionBlock b1, SessionBlock b2) {
        return b1.GetStartInt() < b2.GetEndInt() && b2.GetStartInt() < b1.GetEndInt();
    }

    /**
     * Gives each block (sorted) the first column free at its start, at most maxColumns (a block
     * finding none shares the column that frees first), then widens it over the free columns to
     * its right. Returns the number of columns used.
     */
    public int PackBlocks(ArrayList<SessionBlock> bucket, int maxColumns) {
        ArrayList<Integer> columnEnds = new ArrayList<Integer>();
        for (SessionBlock block : bucket) {
            int column = -1;
            // A column is free when its last block ends at or before this start, so touching
            // blocks share a column.
            for (int c = 0; c < columnEnds.size() && column < 0; c++) {
                if (columnEnds.get(c) <= block.GetStartInt()) {
                    column = c;
                }
            }
            // At least one column is opened, even when maxColumns is 0 or negative.
            if (column < 0 && columnEnds.size() < Math.max(1, maxColumns)) {
                column = columnEnds.size();
                columnEnds.add(0);
            }
            if (column < 0) {
                // All columns are busy, so the block joins the column that frees first (lowest
                // index on a tie) and overlaps its occupant.
                column = columnEnds.indexOf(Collections.min(columnEnds));
            }
            // Max, so a shared column keeps the later of the two ends.
            columnEnds.set(column, Math.max(columnEnds.get(column), block.GetEndInt()));
            block.SetColumnIndex(column);
        }
        int numColumns = Math.max(1, columnEnds.size());
        // Expects a bucket already in SortBlocks order; otherwise first-fit places long blocks to
        // the right.
        for (SessionBlock block : bucket) {
            int width = 1;
            boolean free = true;
            // Width counts the block's own column and grows rightwards until a column holds an
            // overlapping block. E.g. with three columns and nothing overlapping in columns 1 and
            // 2, a block in column 0 gets width 3.
            for (int c = block.GetColumnIndex() + 1; c < numColumns && free; c++) {
                for (SessionBlock other : bucket) {
                    if (other != block && other.GetColumnIndex() == c && overlap(block, other)) {
                        free = false;
                    }
                }
                if (free) {
                    width++;
                }
            }
            block.SetColumnWidth(width);
        }
        return numColumns;
    }
}
