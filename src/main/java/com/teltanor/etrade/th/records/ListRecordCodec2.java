/*
 * Pairs a response reader that hands the whole body to AccountInfoCodec.readRecord with a request
 * writer for a list of FixedRecords. That writer emits a count followed by one zero-padded 22-byte
 * block per item.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.task.BitUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public final class ListRecordCodec2 extends KmmRequest {

	public ListRecordCodec2(Activity from, int responseTid) {
		super(from, responseTid);
	}

	@Override
	public final int getFunctionCode() {
		return 0xb030000c;
	}

	@Override
	public final int getMode() {
		return 3;
	}

	/**
	 * Never returns null. A thrown exception or a null result from readRecord yields a freshly
	 * constructed empty Record instead.
	 */
	public static AccountInfoCodec.Record parse(byte[] body) {
		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		AccountInfoCodec.Record rec = null;
		try{
			rec = AccountInfoCodec.readRecord(bais);
		}catch(Exception ignore){
		}finally{
			try{ bais.close(); }catch(Exception ignore){}
		}
		if(rec!=null) {
			return rec;
		} else {
			return new AccountInfoCodec.Record();
		}
	}

	public static byte[] serialize(List<FixedRecord> items) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int limit = items.size();
			byte[] length = BitUtil.intToBytes(limit);
			baos.write(length);
			for(int i=0; i<limit; i++) {
				FixedRecord data = items.get(i);
				// Same rule as the other list writers: toBytes() output is cut to 22 bytes or
				// padded with zeros up to 22.
				byte[] buf = new byte[22];
				byte[] toWrite = data.toBytes();
				System.arraycopy(toWrite, 0, buf, 0, Math.min(buf.length, toWrite.length));
				baos.write(buf);
			}
		} catch (Exception ignore) {
		} finally {
			try{ baos.close();}catch(Exception ignore){}
		}
		return baos.toByteArray();
	}
}
