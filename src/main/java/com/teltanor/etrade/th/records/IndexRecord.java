/*
 * Decodes a count-prefixed list of 9-byte index entries, each a one-byte key followed by an int
 * offset and an int size, and groups them by that key into an IndexTable. Entries sharing a key
 * keep their buffer order in one list, and an exception ends parsing with the entries added so
 * far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IndexRecord extends KmmRequest {

	public static final class IndexEntry {

		public int offset;
		public int size;
	}
	
	public static final class IndexTable {
		
		public Map<Byte, List<IndexEntry>> entriesByExchange;
		
		public IndexTable() {
			
			entriesByExchange = new HashMap<Byte, List<IndexEntry>>();
		}
	}
	
	public IndexRecord(Activity activity, int options) {
		
		super(activity, options);
	}
	
	public static IndexTable parseIndexTable(byte[] bytes) {
		
		IndexTable table = new IndexTable();
		
		ByteArrayInputStream body = new ByteArrayInputStream(bytes);
		
		try {
			
			byte[] temp = new byte[4];
			
			body.read(temp);
			
			int number = ByteDecoder.readInt(temp);
			
			for (int i = 0; i < number && body.available() > 0; i++) {
				
				// The byte is boxed into a Byte map key; values above 127 arrive negative.
				byte file = (byte) body.read();
				
				// Lists are created on the first sight of a key, so keys 1, 2, 1 give {1: [first,
				// third], 2: [second]}.
				List<IndexEntry> entries = table.entriesByExchange.get(file);
				
				if (entries == null) {
					
					entries = new ArrayList<IndexEntry>();
					
					table.entriesByExchange.put(file, entries);
				}
				
				IndexEntry entry = new IndexEntry();
				
				temp = new byte[4];
				
				body.read(temp);
				
				entry.offset = ByteDecoder.readInt(temp);
				
				temp = new byte[4];
				
				body.read(temp);
				
				entry.size = ByteDecoder.readInt(temp);
				
				entries.add(entry);
			}
			
		} catch (Exception e) {
			
			// 發生錯誤時回傳已解析的部分
		} finally {

			try {
				
				body.close();
				
			} catch (Exception e) {}
		}
		
		return table;
	}
	
	@Override
	public final int getMode() {
		
		return 1;
	}

	@Override
	public final int getFunctionCode() {
		
		return 1345323028;
	}
}
