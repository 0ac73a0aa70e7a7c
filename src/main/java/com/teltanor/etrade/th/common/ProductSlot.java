/*
 * Holds an int kind and a Symbol; the shared EMPTY has kind 0 and null stock.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.model.Symbol;

public final class ProductSlot {
    public int kind;
    public Symbol stock;

    public static final ProductSlot EMPTY = new ProductSlot(0, null);

    public ProductSlot(int kind, Symbol stock) {
        this.kind = kind;
        this.stock = stock;
    }
}
