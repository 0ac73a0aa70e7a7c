package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.LongBytes;
import com.teltanor.core.task.ShortBytes;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Request for function code 0x30300002; the reply is a counted list of 73-byte orders.
 */
public final class OrderPacket extends KmmRequest {
	public static final class Order {
		public int id;
		public String code;
		public String name;
		public int quantity;
		public PreciseDateTime value;
		public int flags;
	}
	
	public static final class OrderList {
		public List<Order> orders;
		
		public OrderList() {
			orders = new ArrayList<Order>();
		}
	}

	public static final class Leg {
		public byte legType;
		public byte legSide;
		public char legCode;
		public long legAmount;
		public byte legFlagA;
		public byte legFlagB;
		public char legCodeB;
		public long legAmountB;
		public byte legFlagC;
		public byte legFlagD;
		public char legCodeC;
		public long legAmountC;
		public byte legFlagE;
		public byte legFlagF;
		public char legCodeD;
		public long legAmountD;
		public byte legFlagG;
		public byte legFlagH;
		public char legCodeE;
		public long legAmountE;
	}
	
	public static final class Summary {
		public byte summaryKind;
		public byte summaryStatus;
		public byte summaryFlag;
		public char summaryMarket;
		public int summaryNumber;
		public char summaryCurrency;
		public int summaryRate;
		/**
		 * Fields with defaults here are still written when callers leave them unset; the other
		 * String fields have no default and must be set before building, or a null ends the
		 * payload early.
		 */
		public char summarySuffix = ' ';
		public byte summaryAction;
		public byte summaryLevel;
		public int summaryAmount;
		public char summaryTag = ' ';
		public String summaryChannel = AppConfig.channelCode;
		public String summaryCode;
		public String summaryLabel;
	}
	
	public static final class Detail {
		public byte detailKind;
		public byte detailStatus;
		public char detailMarket;
		public char detailCurrency;
		public int detailNumber;
		public byte detailFlag;
		public char detailCode;
		public int detailCount;
		public byte detailAction;
		public int detailAmount;
		public String detailLabel;
		public int detailLevel;
		public String detailText;
		public String detailNote;
		public byte detailType;
		public String detailPrefix = "FN";
		public char detailSpacer = ' ';
		public char detailFiller = ' ';
		public String detailChannel = AppConfig.channelCode;
		public CalendarDate detailDate = new CalendarDate(0, 0, 0);
		public TimeOfDay detailTime = new TimeOfDay(0, 0);
	}
	
	public static final class OrderRequest {
		public int orderId;
		public int accountId;
		public FixedRecord requestKind;
		public CalendarDate requestSide;
		public byte requestFlag;
		public String requestText;
		public short requestCount;
		public short requestLimit;
		public byte requestType;
		public String requestRef;
		public byte requestState;
		public String requestChannel = AppConfig.channelCode;
		public Summary summary = new Summary();
		public Detail detail = new Detail();
		public List<Leg> legs = new ArrayList<Leg>();
	}
	
	public OrderPacket(Activity target, int destination) {
		super(target, destination);
	}

	@Override
	public final int getFunctionCode() {
		return 0x30300002;
	}

	@Override
	public final int getMode() {
		return 1;
	}
	
	/**
	 * Order layout: id(4), code(4), name(50), quantity(4), value(7), flags(4), 73 bytes in all.
	 * Reading past the end of the data gives zero-filled fields rather than an error.
	 */
	public static OrderList parseOrders(byte[] data) {
		OrderList list = new OrderList();
		
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		
		try {
			byte[] header = new byte[4];
			buffer.read(header);
			int count = ByteDecoder.readInt(header);
			
			for (int index = 0; index < count; index++) {
				Order entry = new Order();
				
				byte[] bytes = new byte[4];
				buffer.read(bytes);
				entry.id = ByteDecoder.readInt(bytes);
				
				bytes = new byte[4];
				buffer.read(bytes);
				entry.code = ByteDecoder.readString(bytes, 4);
				
				bytes = new byte[50];
				buffer.read(bytes);
				entry.name = ByteDecoder.readString(bytes, 50);
				
				bytes = new byte[4];
				buffer.read(bytes);
				entry.quantity = ByteDecoder.readInt(bytes);
				
				bytes = new byte[7];
				buffer.read(bytes);
				entry.value = new PreciseDateTime(bytes);
				
				bytes = new byte[4];
				buffer.read(bytes);
				entry.flags = ByteDecoder.readInt(bytes);
				
				list.orders.add(entry);
			}
		} catch (Exception ex) {
			// Continue
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				// Ignore this exception
			}
		}
		
		return list;
	}
	
	public static byte[] buildSingleRequest(String user, String accessToken, OrderRequest request) {
		return buildRequests(user, accessToken, new OrderRequest[] { request });
	}
	
	/**
	 * Private, so every caller goes through buildSingleRequest with exactly one request.
	 */
	private static byte[] buildRequests(String user, String accessToken, OrderRequest[] requests) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try {
			// Write the user
			byte[] bytes = new byte[10];
			byte[] characters = user.getBytes();
			System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 10));
			buffer.write(bytes);
			
			// Write the access token
			bytes = new byte[40];
			characters = accessToken.getBytes();
			System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 40));
			buffer.write(bytes);
			
			// Only a single request is sent
			buffer.write(BitUtil.intToBytes(1));
			
			for (int index = 0; index <= 0; index++) {
				OrderRequest request = requests[index];
				
				// Write the order id
				buffer.write(BitUtil.intToBytes(request.orderId));
				
				// Write the account id
				buffer.write(BitUtil.intToBytes(request.accountId));
				
				// Write the request kind
				buffer.write(request.requestKind.toBytes());
				
				// Write the request side
				buffer.write(request.requestSide.toBytes());
				
				// Write the request flag
				buffer.write(request.requestFlag);
				
				// Write the request text
				bytes = new byte[20];
				characters = request.requestText.getBytes();
				System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 20));
				buffer.write(bytes);
				
				// Write the request count
				buffer.write(ShortBytes.shortToBytes(request.requestCount));
				
				// Write the request channel
				bytes = new byte[2];
				characters = request.requestChannel.getBytes();
				System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 2));
				buffer.write(bytes);
				
				// Write the request limit
				buffer.write(ShortBytes.shortToBytes(request.requestLimit));
				
				// Write the request type
				buffer.write(request.requestType);
				
				// Write the request ref
				bytes = new byte[20];
				characters = request.requestRef.getBytes();
				System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 20));
				buffer.write(bytes);
				
				// Write the request state
				buffer.write(request.requestState);
				
				// requestState picks which block follows. A value of 1 writes the summary block;
				// any other value writes the detail block. The server must read the same byte to
				// know which layout it gets.
				if (request.requestState == 1) {
					// Write summary data
					
					// Write the summary kind
					buffer.write(request.summary.summaryKind);
					
					// Write the summary status
					buffer.write(request.summary.summaryStatus);
					
					// Write the summary flag
					buffer.write(request.summary.summaryFlag);
					
					// Write the summary market
					buffer.write(request.summary.summaryMarket);
					
					// Write the summary number
					buffer.write(BitUtil.intToBytes(request.summary.summaryNumber));
					
					// Write the summary currency
					buffer.write(request.summary.summaryCurrency);
					
					// Write the summary rate
					buffer.write(BitUtil.intToBytes(request.summary.summaryRate));
					
					// Write the summary suffix
					buffer.write(request.summary.summarySuffix);
					
					// Write the summary action
					buffer.write(request.summary.summaryAction);
					
					// Write the summary level
					buffer.write(request.summary.summaryLevel);
					
					// Write the summary amount
					buffer.write(BitUtil.intToBytes(request.summary.summaryAmount));
					
					// Write the summary tag
					buffer.write(request.summary.summaryTag);
					
					// Write the summary channel
					bytes = new byte[2];
					// The channel is cut or zero-padded to 2 bytes, whatever the length of
					// AppConfig.channelCode.
					characters = request.summary.summaryChannel.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 2));
					buffer.write(bytes);
					
					// Write the summary code
					bytes = new byte[10];
					// summaryCode and summaryLabel have no default, so a null here aborts the
					// payload at this point.
					characters = request.summary.summaryCode.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 10));
					buffer.write(bytes);
					
					// Write the summary label
					bytes = new byte[8];
					characters = request.summary.summaryLabel.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 8));
					buffer.write(bytes);
				} else {
					// Write detail data

					// Write the detail kind
					buffer.write(request.detail.detailKind);
					
					// Write the detail status
					buffer.write(request.detail.detailStatus);
					
					// Write the detail market
					buffer.write(request.detail.detailMarket);
					
					// Write the detail currency
					buffer.write(request.detail.detailCurrency);
					
					// Write the detail number
					buffer.write(BitUtil.intToBytes(request.detail.detailNumber));
					
					// Write the detail flag
					buffer.write(request.detail.detailFlag);
					
					// Write the detail code
					buffer.write(request.detail.detailCode);
					
					// Write the detail count
					buffer.write(BitUtil.intToBytes(request.detail.detailCount));
					
					// Write the detail action
					buffer.write(request.detail.detailAction);
					
					// Write the detail prefix
					bytes = new byte[2];
					// Written between action and amount. The order of fields differs from the
					// summary block, so the two blocks must not be merged.
					characters = request.detail.detailPrefix.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 2));
					buffer.write(bytes);
					
					// Write the detail amount
					buffer.write(BitUtil.intToBytes(request.detail.detailAmount));
					
					// Write the detail spacer
					buffer.write(request.detail.detailSpacer);
					
					// Write the detail label
					bytes = new byte[20];
					characters = request.detail.detailLabel.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 20));
					buffer.write(bytes);
					
					// Write the detail filler
					buffer.write(request.detail.detailFiller);
					
					// Write the detail level
					buffer.write(BitUtil.intToBytes(request.detail.detailLevel));
					
					// Write the detail channel
					bytes = new byte[2];
					characters = request.detail.detailChannel.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 2));
					buffer.write(bytes);
					
					// Write the detail text
					bytes = new byte[10];
					characters = request.detail.detailText.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 10));
					buffer.write(bytes);
					
					// Write the detail note
					bytes = new byte[8];
					characters = request.detail.detailNote.getBytes();
					System.arraycopy(characters, 0, bytes, 0, Math.min(characters.length, 8));
					buffer.write(bytes);
					
					// Write the detail date
					buffer.write(request.detail.detailDate.toBytes());
					
					// Write the detail time
					buffer.write(request.detail.detailTime.toBytes());
					
					// Write the detail type
					buffer.write(request.detail.detailType);
				}
				
				// Write leg count
				int legCount = request.legs.size();
				// The leg count is written even when it is zero, and a block for each leg follows.
				buffer.write(BitUtil.intToBytes(legCount));
				
				// Each leg is five groups of byte, byte, low byte of a char and 8-byte long: 5 ×
				// 11 = 55 bytes.
				for (int legIndex = 0; legIndex < legCount; legIndex++) {
					Leg leg = request.legs.get(legIndex);
					
					// Write A type
					buffer.write(leg.legType);
					
					// Write A side
					buffer.write(leg.legSide);
					
					// Write A code
					buffer.write(leg.legCode);
					
					// Write A amount
					buffer.write(LongBytes.longToBytes(leg.legAmount));
					
					// Write B type
					buffer.write(leg.legFlagA);
					
					// Write B side
					buffer.write(leg.legFlagB);
					
					// Write B code
					buffer.write(leg.legCodeB);
					
					// Write B amount
					buffer.write(LongBytes.longToBytes(leg.legAmountB));
					
					// Write C type
					buffer.write(leg.legFlagC);
					
					// Write C side
					buffer.write(leg.legFlagD);
					
					// Write C code
					buffer.write(leg.legCodeC);
					
					// Write C amount
					buffer.write(LongBytes.longToBytes(leg.legAmountC));
					
					// Write D type
					buffer.write(leg.legFlagE);
					
					// Write D side
					buffer.write(leg.legFlagF);
					
					// Write D code
					buffer.write(leg.legCodeD);
					
					// Write D amount
					buffer.write(LongBytes.longToBytes(leg.legAmountD));
					
					// Write E type
					buffer.write(leg.legFlagG);
					
					// Write E side
					buffer.write(leg.legFlagH);
					
					// Write E code
					buffer.write(leg.legCodeE);
					
					// Write E amount
					buffer.write(LongBytes.longToBytes(leg.legAmountE));
				}
			}
		} catch (Exception ex) {
			// Continue
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				// Ignore this exception
			}
		}
		
		// toByteArray still works after close, so a failed build returns a truncated payload
		// instead of throwing.
		return buffer.toByteArray();
	}
}
