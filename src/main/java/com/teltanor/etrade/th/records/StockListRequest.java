/*
 * Requests item and group records for a list of accounts and decodes the reply into a ResultSet.
 * parse reads a counted run of fixed 201-byte items, then a counted run of groups. Each group is a
 * 33-byte header followed by a counted run of 55-byte detail records. Finally parse links each
 * item to the group whose id matches its groupId. serialize writes the account list that forms the
 * request payload.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StockListRequest extends KmmRequest {
    public StockListRequest(Activity activity, int screen) {
        super(activity, screen);
    }


    /**
     * Five identical slots, each a 1-byte type, a 1-byte flag, a 1-byte code and an 8-byte amount.
     * That is 11 bytes per slot and 55 per record.
     */
    public static final class DetailRecord {
        public byte type1;
        public byte flag1;
        public char code1;
        public long amount1;

        public byte type2;
        public byte flag2;
        public char code2;
        public long amount2;

        public byte type3;
        public byte flag3;
        public char code3;
        public long amount3;

        public byte type4;
        public byte flag4;
        public char code4;
        public long amount4;

        public byte type5;
        public byte flag5;
        public char code5;
        public long amount5;

    }

    /**
     * Its header fields total 33 bytes on the wire. A 4-byte detail count and that many
     * DetailRecords follow.
     */
    public static final class GroupRecord {
        //004
        public int id;
        //004
        public CalendarDate bounds;
        //001
        public byte level;
        //020
        public String name;
        //002
        public short offset;
        //002
        public short length;

        public List<DetailRecord> details;

        public GroupRecord() {
            // bounds starts as a zero date and details as an empty list, so neither is null on a
            // new group. parse replaces bounds.
            bounds = new CalendarDate(0, 0, 0);
            details = new ArrayList<DetailRecord>();
        }
    }

    /**
     * One 201-byte item in the order parse reads it. group is not on the wire and is set only by
     * the binding step.
     */
    public static final class ItemRecord {
        public PreciseDateTime date;
        public byte category;
        public int groupId;
        public byte status;
        public PreciseDateTime expiry;

        public FixedRecord account;
        public byte flag;
        public String code;
        public char market;
        public char side;
        public int quantity;
        public char unit;
        public int price;
        public int amount;
        public char currency;
        public byte type;
        public byte subtype;
        public String remark;

        /**
         * Stays null when no group has this item's groupId or when parsing failed before binding.
         */
        public GroupRecord group = null;
    }

    public static final class ResultSet {
        public List<ItemRecord> items;
        public List<GroupRecord> groups;

        public ResultSet() {
            items = new ArrayList<ItemRecord>();
            groups = new ArrayList<GroupRecord>();
        }
    }

    public static ResultSet parse(byte[] buffer) {
        ResultSet result = new ResultSet();
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
            // Every field gets a fresh buffer, so a short read leaves zeros
            byte[] intBuffer;
            byte[] timeBuffer;
            byte[] dateBuffer;
            byte[] fixedRecordBuffer;
            byte[] accountBuffer;
            byte[] remarkBuffer;
            byte[] groupNameBuffer;
            byte[] offsetBuffer;
            byte[] balanceBuffer;
            int length;
            //004
            intBuffer = new byte[4];
            stream.read(intBuffer);
            length = ByteDecoder.readInt(intBuffer);
            for(int i=0; i<length; i++) {
                ItemRecord item = new ItemRecord();
                //007
                timeBuffer = new byte[7];
                stream.read(timeBuffer);
                item.date = new PreciseDateTime(timeBuffer);
                //001
                item.category = (byte)stream.read();
                //004
                intBuffer = new byte[4];
                stream.read(intBuffer);
                item.groupId = ByteDecoder.readInt(intBuffer);
                //001
                item.status = (byte)stream.read();
                //007
                timeBuffer = new byte[7];
                stream.read(timeBuffer);
                item.expiry = new PreciseDateTime(timeBuffer);
                //022
                fixedRecordBuffer = new byte[22];
                stream.read(fixedRecordBuffer);
                // The 22 bytes go whole to FixedRecord, the same type serialize writes for each
                // account.
                item.account = new FixedRecord(fixedRecordBuffer);
                //001
                item.flag = (byte)stream.read();
                //020
                accountBuffer = new byte[20];
                stream.read(accountBuffer);
                // Although read into accountBuffer, these 20 bytes become the item's code.
                item.code = ByteDecoder.readString(accountBuffer, 20);
                //001
                item.market = (char)stream.read();
                //001
                item.side = (char)stream.read();
                //004
                intBuffer = new byte[4];
                stream.read(intBuffer);
                item.quantity = ByteDecoder.readInt(intBuffer);
                //001
                item.unit = (char)stream.read();
                //004
                intBuffer = new byte[4];
                stream.read(intBuffer);
                item.price = ByteDecoder.readInt(intBuffer);
                //004
                intBuffer = new byte[4];
                stream.read(intBuffer);
                item.amount = ByteDecoder.readInt(intBuffer);
                //001
                item.currency = (char)stream.read();
                //001
                item.type = (byte)stream.read();
                //001
                item.subtype = (byte)stream.read();
                //120
                remarkBuffer = new byte[120];
                stream.read(remarkBuffer);
                item.remark = ByteDecoder.readString(remarkBuffer, 120);
                result.items.add(item);
            }
            //004
            intBuffer = new byte[4];
            stream.read(intBuffer);
            // Groups follow the last item with no separator, so the item count must be right for
            // the group fields to line up.
            length = ByteDecoder.readInt(intBuffer);
            for(int i=0; i<length; i++) {
                GroupRecord group = new GroupRecord();
                //004
                intBuffer = new byte[4];
                stream.read(intBuffer);
                group.id = ByteDecoder.readInt(intBuffer);
                //004
                dateBuffer = new byte[4];
                stream.read(dateBuffer);
                // The 4 date bytes go whole to CalendarDate.
                group.bounds = new CalendarDate(dateBuffer);
                //001
                group.level = (byte)stream.read();
                //020
                groupNameBuffer = new byte[20];
                stream.read(groupNameBuffer);
                group.name = ByteDecoder.readString(groupNameBuffer, 20);
                //002
                offsetBuffer = new byte[2];
                stream.read(offsetBuffer);
                group.offset = ByteDecoder.readShort(offsetBuffer);
                //002
                offsetBuffer = new byte[2];
                stream.read(offsetBuffer);
                group.length = ByteDecoder.readShort(offsetBuffer);

                //004
                intBuffer = new byte[4];
                stream.read(intBuffer);
                // Each group carries its own detail count, read right after its 33-byte header.
                int countDetail = ByteDecoder.readInt(intBuffer);
                for (int j=0; j < countDetail; j++) {
                    DetailRecord detail = new DetailRecord();

                    detail.type1 = (byte)stream.read();
                    detail.flag1 = (byte)stream.read();
                    detail.code1 = (char)stream.read();
                    balanceBuffer = new byte[8];
                    stream.read(balanceBuffer);
                    // Each amount is an 8-byte value decoded with readLong.
                    detail.amount1 = ByteDecoder.readLong(balanceBuffer);

                    detail.type2 = (byte)stream.read();
                    detail.flag2 = (byte)stream.read();
                    detail.code2 = (char)stream.read();
                    balanceBuffer = new byte[8];
                    stream.read(balanceBuffer);
                    detail.amount2 = ByteDecoder.readLong(balanceBuffer);

                    detail.type3 = (byte)stream.read();
                    detail.flag3 = (byte)stream.read();
                    detail.code3 = (char)stream.read();
                    balanceBuffer = new byte[8];
                    stream.read(balanceBuffer);
                    detail.amount3 = ByteDecoder.readLong(balanceBuffer);

                    detail.type4 = (byte)stream.read();
                    detail.flag4 = (byte)stream.read();
                    detail.code4 = (char)stream.read();
                    balanceBuffer = new byte[8];
                    stream.read(balanceBuffer);
                    detail.amount4 = ByteDecoder.readLong(balanceBuffer);

                    detail.type5 = (byte)stream.read();
                    detail.flag5 = (byte)stream.read();
                    detail.code5 = (char)stream.read();
                    balanceBuffer = new byte[8];
                    stream.read(balanceBuffer);
                    detail.amount5 = ByteDecoder.readLong(balanceBuffer);

                    group.details.add(detail);
                }

                result.groups.add(group);
            }

            //Bind item to group
            Map<Integer, GroupRecord> groupMap = new HashMap<>();
            // With duplicate ids, the later group replaces the earlier in the map, so items bind
            // to the last group with that id.
            for(GroupRecord group : result.groups) groupMap.put(group.id, group);
            // An item whose groupId has no group gets null. This step runs only when every read
            // above succeeded; after an exception, all items keep a null group.
            for (ItemRecord item : result.items) item.group = groupMap.get(item.groupId);
        } catch(Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Serializes the account list: two header bytes, the account count
     * and each account record.
     * @param accounts accounts to request
     */
    public static byte[] serialize(List<FixedRecord> accounts) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // The header bytes 32 and 1 come before the 4-byte count, so an empty list gives 6
            // bytes. A null list throws after the header, leaving just those 2 bytes.
            stream.write(32);
            stream.write(1);
            int length = accounts.size();
            stream.write(BitUtil.intToBytes(length));
            for (int i = 0; i < length; i++) {
                // Each account adds whatever FixedRecord.toBytes returns, with no separator
                // between records.
                stream.write(accounts.get(i).toBytes());
            }
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return stream.toByteArray();
    }

    @Override
    public final int getMode() {
        // Mode 1 makes send arm the request timeout.
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        // handleResponse matches replies by this code.
        return 623906826;
    }
}
