/*
 * Pairs an int kind with a Symbol; EMPTY is one shared instance with kind 0 and null stock.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.model.Symbol;

public final class ProductPair {
    public int kind;
    public Symbol stock;

    public static final ProductPair EMPTY = new ProductPair(0, null);

    public ProductPair(int kind, Symbol stock) {
        this.kind = kind;
        this.stock = stock;
    }
}
