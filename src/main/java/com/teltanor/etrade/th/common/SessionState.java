/*
 * Holds the app's per-login state in one lazily created singleton whose public fields other
 * classes read and write directly. reset drops the instance, so the next getInstance builds a
 * fresh one. renew replaces it at once and carries over only the activity, the timestamp and the
 * two tasks. Both first let the registered MarketInfoPanel release itself.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.etrade.th.component.MarketInfoPanel;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.EmptyEntry;
import com.teltanor.etrade.th.model.Marker;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.CodeTablePacket;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.DirectoryPacket;
import com.teltanor.etrade.th.records.IndexRecord;
import com.teltanor.etrade.th.records.IndexRecordCodec;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.PositionPacket;
import com.teltanor.etrade.th.records.SymbolTableMessage;

import java.util.List;

public final class SessionState {
    public long lastUpdated;
    public Runnable refreshTask;
    public Runnable retryTask;
    private static SessionState instance;
    public MarketInfoPanel listener;
    public Activity activity;

    public Symbol quote;
    public Symbol quoteCache;
    public List<DetailMessage.Entry> items;
    public int pageIndex;
    public boolean loading;
    public String query;
    public PositionPacket.PositionResult tradeInfo;
    public IndexRecordCodec.IndexMap dealState;

    public String sessionKey;
    public Symbol quoteBackup;
    /**
     * Fields with a Backup twin start from the same EMPTY sentinel as their twin, so neither is
     * null in a new session.
     */
    public EmptyEntry sortKey;
    public EmptyEntry sortKeyBackup;
    public Marker filterMode;
    public Marker filterModeBackup;

    public FixedRecord cacheA;
    public FixedRecord cacheB;
    public FixedRecord selectedAccount;

    public boolean dirty;
    public PagedList<Symbol> pendingQuotes;
    public PagedList<Symbol> pendingQuotesLoaded;
    public ProductSlot sortField;
    public ProductSlot sortFieldBackup;
    public ProductPair quoteType;
    public ProductPair quoteTypeBackup;

    public String accountNo;
    public CodeTablePacket.Table codeTable;
    public IndexRecord.IndexTable balanceFilter;
    public OptionRequest.OptionList accountFilter;

    public DirectoryPacket.DirectoryResult transferState;
    public SymbolTableMessage.SymbolTable orderFilter;

    private SessionState() {
        // Fields not set here, such as accountNo, quote and listener, start as null, 0 or false.
        this.pageIndex = 0;
        this.loading = false;
        this.query = "";
        this.sortKey = EmptyEntry.EMPTY;
        this.sortKeyBackup = EmptyEntry.EMPTY;
        this.filterMode = Marker.EMPTY;
        this.filterModeBackup = Marker.EMPTY;
        this.cacheA = null;
        this.cacheB = null;
        this.dirty = false;
        this.sortField = ProductSlot.EMPTY;
        this.sortFieldBackup = ProductSlot.EMPTY;
        this.quoteType = ProductPair.EMPTY;
        this.quoteTypeBackup = ProductPair.EMPTY;
    }

    /**
     * Creates the instance on first use and again after each reset.
     */
    public static SessionState getInstance() {
        if(instance == null) {
            instance = new SessionState();
        }

        return instance;
    }

    /**
     * Releases the registered panel, then clears the singleton; later getInstance calls start from
     * the constructor defaults.
     */
    public static void reset() {
        if(instance != null) {
            instance.notifyListener();
        }
        instance = null;
    }

    // Starts a new session that keeps the activity, timestamp and tasks of the old one
    public static void renew() {
        if(instance != null) {
            instance.notifyListener();
        }
        // The old instance is read before the new one replaces it, so the activity, lastUpdated
        // and both tasks carry across. Every other field, including listener and accountNo, starts
        // from the constructor defaults.
        SessionState old = instance;
        instance = new SessionState();
        instance.activity = old.activity;
        instance.lastUpdated = old.lastUpdated;
        instance.refreshTask = old.refreshTask;
        instance.retryTask = old.retryTask;
    }

    private void notifyListener() {
        if(this.listener != null) {
            this.listener.release();
        }
    }
}
