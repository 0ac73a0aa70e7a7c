/*
 * Decodes report frames built from fixed-width binary fields, and encodes a list of fixed records
 * into a request body. readReport pulls fields in strict order from a ByteArrayInputStream, picks
 * the section or detail layout by the order kind byte, then reads a counted list of items.
 * parseReportList wraps it for a frame holding many reports. Section, Detail, Item, Report and
 * ReportList are plain holders filled by these readers. toBytes builds the outgoing payload, and
 * getMode and getFunctionCode override KmmRequest to return fixed values.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses one fixed-layout binary report frame from a byte stream.
 */
public final class ReportCodec extends KmmRequest {
	
	/**
	 * Holds the single-leg block that readReport fills only when the order kind is 0x01. Fields
	 * are read in the order declared: one byte for each byte and char field, four bytes for each
	 * int, and fixed-width strings of 2, 10 and 8 bytes.
	 */
	public static final class Section {
		
		public byte rangeMode;
		public byte level;
		public byte flags;
		
		public char side;
		
		public int quantity;
		public char priceUnit;

		public int priceValue;
		public char modifier;
		public byte priceKind;
		
		public byte timeInForce;
		public int count;
		public char sub;
		public String title;

		public String subtitle;
		public String note;
	}
	
	/**
	 * Holds the block read for every order kind other than 0x01, in declaration order. Its strings
	 * are fixed width (note takes 20 bytes), the date takes 4 bytes and the time 3.
	 */
	public static final class Detail {
		
		public byte rangeMode;
		public byte level;
		public char positionEffect;
		public char side;
		public int quantity;
		public byte priceKind;
		public char priceUnit;
		public int priceValue;
		public byte timeInForce;
		public String title;
		public int count;
		public char scale;
		public String note;
		public char symbol;
		public int weight;
		public String label;
		public String labelAlt;
		public String description;
		public CalendarDate date;
		public TimeOfDay time;
		public byte status;
	}
	
	/**
	 * One 55-byte entry of the trailing list, made of five groups. The first group is stored as
	 * comparator, referenceType, unit and value, and the rest use numbered names; each group is
	 * read as three single bytes followed by an 8-byte long.
	 */
	public static final class Item {

		public byte comparator;
		public byte referenceType;
		public char unit;
		public long value;
		
		public byte kind2;
		public byte subKind2;
		public char tag2;
		public long amount2;
		
		public byte kind3;
		public byte subKind3;
		public char tag3;
		public long amount3;
		
		public byte kind4;
		public byte subKind4;
		public char tag4;
		public long amount4;
		
		public byte kind5;
		public byte subKind5;
		public char tag5;
		public long amount5;
	}
	
	/**
	 * One decoded report. account and expiry start as placeholders, and singleLeg and spreadLeg
	 * are both created up front, but readReport fills only the one chosen by orderKind, so the
	 * other keeps default field values.
	 */
	public static final class Report {
		
		public FixedRecord account = FixedRecord.EMPTY;
		public int sequence;
		public int count;

		public byte status;
		/**
		 * Null until readReport sets it, unlike expiry, which starts as a zero date.
		 */
		public PreciseDateTime dateTime;
		public CalendarDate expiry = new CalendarDate(0, 0, 0);

		public byte symbolType;
		public String symbolCode;
		public short priceCondition;
		public String code;
		public short triggerType;
		public byte symbolType2;
		public String symbolCode2;
		
		public byte orderKind;
		public Section singleLeg = new Section();
		public Detail spreadLeg = new Detail();
		
		public List<Item> items = new ArrayList<Item>();
	}
	
	/**
	 * Result of parseReportList; holds whatever reports were read before the data or the stated
	 * count ran out.
	 */
	public static final class ReportList {
		public List<Report> reports = new ArrayList<Report>();
	}
	
	public ReportCodec(Activity activity, int dateStringMode) {
		super(activity, dateStringMode);
	}

	/**
	 * Reads one report: a 91-byte common part, then a 41-byte section (type 0x01) or a 75-byte
	 * detail (any other type), then a 4-byte item count and 55 bytes per item. The byte counts
	 * returned by read() are not checked, so a short stream leaves trailing bytes of a field as
	 * zero.
	 */
	public static Report readReport(ByteArrayInputStream stream, boolean haveHeader) throws IOException {
		// Each field is read by a separate read call in wire order, so swapping any two reads
		// shifts every later field.
		Report report = new Report();

		// The header is 22 bytes and sits either before or after the sequence and count, so the
		// caller must know which layout the frame uses.
		if(haveHeader) {
			// header precedes the sequence and count
			byte[] rawHeader = new byte[22];
			stream.read(rawHeader);
			// FixedRecord is built from the full 22 bytes in either layout, so both branches must
			// read the same width.
			report.account = new FixedRecord(rawHeader);
		}
		
		byte[] rawSequence = new byte[4];
		stream.read(rawSequence);
		report.sequence = ByteDecoder.readInt(rawSequence);
		
		byte[] rawCount = new byte[4];
		stream.read(rawCount);
		// count is stored as read; it is not the number of items, which has its own count later in
		// the frame.
		report.count = ByteDecoder.readInt(rawCount);

		if(!haveHeader) {
			// header follows the sequence and count
			byte[] rawHeader = new byte[22];
			stream.read(rawHeader);
			report.account = new FixedRecord(rawHeader);
		}

		// read() returns -1 at end of stream, and this cast turns it into byte -1 rather than
		// raising an error.
		report.status = (byte) stream.read();

		byte[] rawDateTime = new byte[7];
		stream.read(rawDateTime);
		report.dateTime = new PreciseDateTime(rawDateTime);
		
		byte[] rawDate = new byte[4];
		stream.read(rawDate);
		report.expiry = new CalendarDate(rawDate);
		
		// symbolType and symbolType2 each come just before a 20-byte string, giving two code
		// fields of the same shape.
		report.symbolType = (byte) stream.read();
		
		byte[] rawAccountNo = new byte[20];
		stream.read(rawAccountNo);
		report.symbolCode = ByteDecoder.readString(rawAccountNo, 20);

		byte[] rawRowCount = new byte[2];
		stream.read(rawRowCount);
		report.priceCondition = ByteDecoder.readShort(rawRowCount);
		
		byte[] rawCode = new byte[2];
		stream.read(rawCode);
		report.code = ByteDecoder.readString(rawCode, 2);

		byte[] rawLength = new byte[2];
		stream.read(rawLength);
		// Three 2-byte fields in a row: a short, a 2-byte string, then another short.
		report.triggerType = ByteDecoder.readShort(rawLength);

		report.symbolType2 = (byte) stream.read();

		byte[] rawName = new byte[20];
		stream.read(rawName);
		report.symbolCode2 = ByteDecoder.readString(rawName, 20);

		report.orderKind = (byte) stream.read();
		
		// Only 0x01 selects the section layout; every other value, including zero, is read as a
		// detail.
		if(report.orderKind == 0x01) {
			// 取得報表區塊資料
			report.singleLeg.rangeMode = (byte) stream.read();
			report.singleLeg.level = (byte) stream.read();

			report.singleLeg.flags = (byte) stream.read();
			report.singleLeg.side = (char) stream.read();
			
			byte[] rawSectionAmount = new byte[4];
			stream.read(rawSectionAmount);
			report.singleLeg.quantity = ByteDecoder.readInt(rawSectionAmount);
			
			report.singleLeg.priceUnit = (char) stream.read();
			
			byte[] rawSectionTotal = new byte[4];
			stream.read(rawSectionTotal);
			report.singleLeg.priceValue = ByteDecoder.readInt(rawSectionTotal);
			
			report.singleLeg.modifier = (char) stream.read();
			report.singleLeg.priceKind = (byte) stream.read();
			report.singleLeg.timeInForce = (byte) stream.read();
			
			byte[] rawSectionCount = new byte[4];
			stream.read(rawSectionCount);
			report.singleLeg.count = ByteDecoder.readInt(rawSectionCount);
			report.singleLeg.sub = (char) stream.read();
			
			byte[] rawTitle = new byte[2];
			stream.read(rawTitle);
			report.singleLeg.title = ByteDecoder.readString(rawTitle, 2);
			
			byte[] rawSubtitle = new byte[10];
			stream.read(rawSubtitle);
			report.singleLeg.subtitle = ByteDecoder.readString(rawSubtitle, 10);
			
			byte[] rawNote = new byte[8];
			stream.read(rawNote);
			report.singleLeg.note = ByteDecoder.readString(rawNote, 8);
		} else {
			// 取得報表細項資料
			report.spreadLeg.rangeMode = (byte) stream.read();
			report.spreadLeg.level = (byte) stream.read();
			report.spreadLeg.positionEffect = (char) stream.read();
			report.spreadLeg.side = (char) stream.read();
			
			byte[] rawDetailAmount = new byte[4];
			stream.read(rawDetailAmount);
			report.spreadLeg.quantity = ByteDecoder.readInt(rawDetailAmount);
			
			report.spreadLeg.priceKind = (byte) stream.read();
			report.spreadLeg.priceUnit = (char) stream.read();

			byte[] rawDetailTotal = new byte[4];
			stream.read(rawDetailTotal);
			report.spreadLeg.priceValue = ByteDecoder.readInt(rawDetailTotal);
			
			report.spreadLeg.timeInForce = (byte) stream.read();
			
			byte[] rawDetailTitle = new byte[2];
			stream.read(rawDetailTitle);
			report.spreadLeg.title = ByteDecoder.readString(rawDetailTitle, 2);

			byte[] rawDetailCount = new byte[4];
			stream.read(rawDetailCount);
			report.spreadLeg.count = ByteDecoder.readInt(rawDetailCount);

			report.spreadLeg.scale = (char) stream.read();
			
			byte[] rawDetailNote = new byte[20];
			stream.read(rawDetailNote);
			report.spreadLeg.note = ByteDecoder.readString(rawDetailNote, 20);
			
			report.spreadLeg.symbol = (char) stream.read();
			
			byte[] rawDetailWeight = new byte[4];
			stream.read(rawDetailWeight);
			report.spreadLeg.weight = ByteDecoder.readInt(rawDetailWeight);
			
			byte[] rawDetailLabel = new byte[2];
			stream.read(rawDetailLabel);
			report.spreadLeg.label = ByteDecoder.readString(rawDetailLabel, 2);
			
			byte[] rawDetailLabelAlt = new byte[10];
			stream.read(rawDetailLabelAlt);
			report.spreadLeg.labelAlt = ByteDecoder.readString(rawDetailLabelAlt, 10);
			
			byte[] rawDetailDesc = new byte[8];
			stream.read(rawDetailDesc);
			report.spreadLeg.description = ByteDecoder.readString(rawDetailDesc, 8);
			
			byte[] rawDetailDate = new byte[4];
			stream.read(rawDetailDate);
			// 4 bytes, the same width as the expiry date in the common part.
			report.spreadLeg.date = new CalendarDate(rawDetailDate);
			
			byte[] rawDetailTime = new byte[3];
			stream.read(rawDetailTime);
			report.spreadLeg.time = new TimeOfDay(rawDetailTime, 0);
			
			report.spreadLeg.status = (byte) stream.read();
		}
		
		byte[] rawItemCount = new byte[4];
		stream.read(rawItemCount);
		
		// itemCount is used as given; zero or a negative value reads no items.
		int itemCount = ByteDecoder.readInt(rawItemCount);
		
		// Stops early once the stream is empty, so a count larger than the remaining data yields
		// fewer items instead of failing. The check runs only before each item, so a partial item
		// at the end is still added.
		for(int i = 0; (i < itemCount) && (stream.available() > 0); i++) {
			// Each pass creates a new Item, and all 55 bytes are consumed before the next
			// availability check.
			Item item = new Item();
			
			// Each item holds five groups of kind, sub-kind and tag (1 byte each) plus an 8-byte
			// amount, so 5 × 11 = 55 bytes.
			item.comparator = (byte) stream.read();
			item.referenceType = (byte) stream.read();
			item.unit = (char) stream.read();
			
			byte[] rawAmount = new byte[8];
			stream.read(rawAmount);
			item.value = ByteDecoder.readLong(rawAmount);
			
			item.kind2 = (byte) stream.read();
			item.subKind2 = (byte) stream.read();
			item.tag2 = (char) stream.read();
			
			byte[] rawAmount2 = new byte[8];
			stream.read(rawAmount2);
			item.amount2 = ByteDecoder.readLong(rawAmount2);
			
			item.kind3 = (byte) stream.read();
			item.subKind3 = (byte) stream.read();
			item.tag3 = (char) stream.read();
			
			byte[] rawAmount3 = new byte[8];
			stream.read(rawAmount3);
			item.amount3 = ByteDecoder.readLong(rawAmount3);
			
			item.kind4 = (byte) stream.read();
			item.subKind4 = (byte) stream.read();
			item.tag4 = (char) stream.read();
			
			byte[] rawAmount4 = new byte[8];
			stream.read(rawAmount4);
			item.amount4 = ByteDecoder.readLong(rawAmount4);
			
			item.kind5 = (byte) stream.read();
			item.subKind5 = (byte) stream.read();
			item.tag5 = (char) stream.read();
			
			byte[] rawAmount5 = new byte[8];
			stream.read(rawAmount5);
			item.amount5 = ByteDecoder.readLong(rawAmount5);
			
			report.items.add(item);
		}
		
		// The stream is left just past this report, which lets parseReportList read the next one
		// from the same position.
		return report;
	}
	
	/**
	 * Leading 4-byte count, then that many reports, each with its header after the sequence and
	 * count. Any exception ends parsing silently, so the result may hold only the reports read
	 * before the error, or none.
	 */
	public static ReportList parseReportList(byte[] raw) {
		ByteArrayInputStream stream = null;
		
		ReportList recordList = new ReportList();
		// The stream is created before the try so that the finally block can close it.
		stream = new ByteArrayInputStream(raw);
		
		try {
			byte[] rawCount = new byte[4];
			stream.read(rawCount);
			// A zero or negative count gives an empty list.
			int listSize = ByteDecoder.readInt(rawCount);
			
			// 取得單筆報表資料
			for(int i = 0; (i < listSize) && (stream.available() > 0); i++) {
				// The loop also stops once available() reaches zero, so a count larger than the
				// data still returns the reports that fit.
				recordList.reports.add(readReport(stream, false));
			}
		} catch(Exception e) {
		} finally {
			try {
				// Closing a ByteArrayInputStream has no effect, so this close cannot lose data.
				stream.close();
			} catch(Exception e) {
			}
		}
		
		return recordList;
	}
	
	/**
	 * Layout: one 0x20 byte, a 4-byte zero, a 4-byte record count, then each record's bytes. A
	 * 3-record list gives 9 bytes of preamble before the records.
	 */
	public static byte[] toBytes(List<FixedRecord> records) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			// write(int) keeps only the low 8 bits, so 0x20 goes out as one byte ahead of the two
			// 4-byte ints.
			stream.write(0x20);

			stream.write(BitUtil.intToBytes(0));

			int size = records.size();
			// The count written is the list size, so an empty list yields only the 9-byte
			// preamble.
			stream.write(BitUtil.intToBytes(size));
	
			for(int i = 0; i < size; i++) {
				// An exception here is swallowed and the bytes written so far are returned.
				stream.write(records.get(i).toBytes());
			}
		} catch(Exception e) {
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray() below still
				// returns the written data.
				stream.close();
			} catch(Exception e) {
				
			}
		}

		return stream.toByteArray();
	}
	
	@Override
	public final int getMode() {
		// A constant; neither it nor the function code below depends on the constructor arguments.
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		return 623906825;
	}
}
