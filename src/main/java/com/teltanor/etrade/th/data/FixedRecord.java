/*
 * A fixed-width 22-byte record made of a 1-byte status, a 7-byte code, a 1-byte suffix and a
 * 13-byte name. It can be built from fields, a string or raw bytes, and toBytes() writes the same
 * layout back.
 */
package com.teltanor.etrade.th.data;

import java.io.ByteArrayOutputStream;

public final class FixedRecord {
  /**
   * A sentinel that toString() detects by identity, not by equals().
   */
  public static final FixedRecord EMPTY = new FixedRecord('-', "-------", '-', "");

  public char status;
  public String code;
  public char suffix;
  public String name;

  public FixedRecord(char status, String code, char suffix, String name) {
    this.status = status;
    this.code = code;
    this.suffix = suffix;
    this.name = name;
  }

  public FixedRecord(String entry) {
    byte[] raw = new byte[22];
    byte[] bytes = entry.getBytes();
    // Short entries are zero-padded to 22 bytes and longer ones are truncated; trim() then strips
    // the zero padding.
    System.arraycopy(bytes, 0, raw, 0, Math.min(bytes.length, raw.length));
    status = (char) raw[0];
    code = new String(raw, 1, 7).trim();
    suffix = (char) raw[8];
    name = new String(raw, 9, 13).trim();
  }

  /**
   * raw must hold at least 22 bytes, because no padding is done here.
   */
  public FixedRecord(byte[] raw) {
    status = (char) raw[0];
    code = new String(raw, 1, 7).trim();
    suffix = (char) raw[8];
    name = new String(raw, 9, 13).trim();
  }

  @Override
public String toString() {
    if (this == EMPTY) return "--";
    // For example, code "PTT" with suffix 'A' gives "PTT-A".
    return code + "-" + suffix;
  }

  public final byte[] toBytes() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // write(int) keeps only the low byte of the char.
      baos.write(status);

      byte[] codeBuffer = new byte[7];
      // The code is truncated to 7 bytes or zero-padded to 7 bytes, so the record length stays at
      // 22.
      System.arraycopy(code.getBytes(), 0, codeBuffer, 0, Math.min(code.getBytes().length, codeBuffer.length));
      baos.write(codeBuffer);

      baos.write(suffix);

      byte[] nameBuffer = new byte[13];
      System.arraycopy(name.getBytes(), 0, nameBuffer, 0, Math.min(name.getBytes().length, nameBuffer.length));
      baos.write(nameBuffer);
    } catch (Exception e) {
    } finally {
      try {
        baos.close();
      } catch (Exception e) {
      }
    }
    return baos.toByteArray();
  }

  /** 狀態碼是否為 'S' */
  public boolean isSuccess() {
    return status == 'S';
  }

  /** 狀態碼是否為 'F' */
  public boolean isFailure() {
    return status == 'F';
  }

  @Override
public boolean equals(Object o) {
    if (!(o instanceof FixedRecord))
      return false;

    FixedRecord that = (FixedRecord) o;
    // The name is ignored, so records differing only in name are equal.
    return status == that.status && code.equals(that.code) && suffix == that.suffix;
  }

  @Override
public int hashCode() {
    return 0;
  }
}
