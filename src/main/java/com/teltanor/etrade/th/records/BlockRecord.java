/*
 * Decodes a block reply into one BlockData: a count-prefixed list of 15-byte BlockItem entries,
 * then two short codes, then a byte-counted list of short pairs. encodeProduct builds the matching
 * 21-byte request from a Symbol. The three sections are read strictly in that order, and any
 * exception ends parsing with the parts read so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class BlockRecord extends KmmRequest {

	public static final class BlockItem {
		
		public TimeOfDay key;
		
		public int start;
		public int end;
		
		public int value;
	}
	
	public static final class BlockPair {
		
		public short min;
		public short max;
	}
	
	public static final class BlockData {
		
		public short primaryCode;
		public short secondaryCode;
		
		public List<BlockItem> items;
		public List<BlockPair> pairs;
		
		public BlockData() {
			
			items = new ArrayList<BlockItem>();
			pairs = new ArrayList<BlockPair>();
		}
	}
	
	public BlockRecord(Activity activity, int options) {
		
		super(activity, options);
	}
	
	public static BlockData parseBlocks(byte[] bytes) {
		
		BlockData data = new BlockData();
		
		ByteArrayInputStream body = new ByteArrayInputStream(bytes);
		
		try {
			
			byte[] temp = new byte[4];
			
			body.read(temp);
			
			int size = ByteDecoder.readInt(temp);
			
			for (int i = 0; i < size && body.available() > 0; i++) {
				
				BlockItem item = new BlockItem();
				
				temp = new byte[3];
				
				body.read(temp);
				
				// The first three bytes become a TimeOfDay read from offset 0; with the three ints
				// that follow, each item takes 15 bytes.
				item.key = new TimeOfDay(temp, 0);
				
				temp = new byte[4];
				
				body.read(temp);
				
				item.start = ByteDecoder.readInt(temp);
				
				temp = new byte[4];
				
				body.read(temp);
				
				item.end = ByteDecoder.readInt(temp);
				
				temp = new byte[4];
				
				body.read(temp);
				
				item.value = ByteDecoder.readInt(temp);
				
				data.items.add(item);
			}
			
			// Read even when the item loop stopped because the buffer ran out; the codes then come
			// from zero-filled arrays.
			temp = new byte[2];
			
			body.read(temp);
			
			data.primaryCode = ByteDecoder.readShort(temp);
			
			temp = new byte[2];
			
			body.read(temp);
			
			data.secondaryCode = ByteDecoder.readShort(temp);
			
			// A single unsigned byte, so at most 255 pairs follow, four bytes each; at the end of
			// the buffer read() returns -1 and the loop is skipped.
			int count = body.read();
			
			for (int i = 0; i < count; i++) {
				
				BlockPair pair = new BlockPair();
				
				temp = new byte[2];
				
				body.read(temp);
				
				pair.min = ByteDecoder.readShort(temp);
				
				temp = new byte[2];
				
				body.read(temp);
				
				pair.max = ByteDecoder.readShort(temp);
				
				data.pairs.add(pair);
			}
			
		} catch (Exception e) {

			// 發生錯誤時回傳已解析的部分
		} finally {

			try {
				
				body.close();
				
			} catch (Exception e) {}
		}
		
		return data;
	}
	
	@Override
	public final int getMode() {
		
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		
		return 1345388552;
	}

	/**
	 * Layout is the type byte, then the text in the platform default charset padded with zeros or
	 * cut to 20 bytes, so "ABC" gives 1 + 3 + 17 zeros = 21 bytes; a null symbol throws inside the
	 * try and yields an empty array.
	 */
	public static byte[] encodeProduct(Symbol symbol) {
		
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		
		try {
			
			body.write(symbol.type);
			
			byte[] temp = new byte[20];
			
			byte[] value = symbol.text.getBytes();
			
			System.arraycopy(value, 0, temp, 0, Math.min(value.length, 20));
			
			body.write(temp);
			
		} catch (Exception e) {
			
			// 發生錯誤時回傳已寫入的部分
		} finally {
			
			try {
				
				body.close();
				
			} catch (Exception e) {}
		}
		
		return body.toByteArray();
	}
}
