/*
 * Shows a panel of market indices: a header with detailed figures for one selected index, one
 * summary row for every index, and a mini tick chart. hideKeyboard, run from the constructor,
 * inflates the layout, builds one IndexRowHolder per entry of indexCodes and wires the click
 * handlers. destroy renders the selection and sends five requests, one per data source, each
 * carrying the full index list. Replies are parsed on a worker thread and written into the
 * matching holder's shared Quote on the UI thread, after which refreshStock redraws the header and
 * the handler redraws that index's row. A holder accepts field updates only after a
 * StockQuotePacket reply has given it a Quote, and getLayoutWidth or getFlags reset every source
 * and cancel the chart's requests.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AmountFormatter;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.component.MiniChartMinTick;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteCodec2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.StockQuotePacket;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Members used here but not declared here, such as screen2, container2, rootView3 and
 * dispatchEvent, come from ScreenFunction. The overridden hooks carry the panel's life cycle:
 * hideKeyboard builds the views, destroy starts the data feed, and getLayoutWidth and getFlags
 * stop it.
 */
public final class IndexPanel extends ScreenFunction {
   /**
    * Header views from here to downstopCountView show figures of the selected index only, and
    * refreshStock is the only method that writes their text after hideKeyboard has looked them up.
    */
   private TextView changeView;
   private TextView changeRangeView;
   private TextView dealPriceView;
   private TextView highView;
   private TextView highChangeView;
   private TextView lowView;
   private TextView lowChangeView;
   private TextView openLabelView;
   private TextView pcloseView;
   private TextView openView;
   private TextView valueView;
   private TextView pvalueView;
   private TextView evalueView;
   private TextView upstopCountView;
   private TextView upCountView;
   private TextView flatCountView;
   private TextView downCountView;
   private TextView downstopCountView;
   /**
    * Shows the text of the selected index; each tap moves selectedIndex to the next entry,
    * wrapping to the first.
    */
   private Button nameButton;
   /**
    * Tick chart for the selected index; bindSelected points it at a Symbol and stopQuoteUpdates
    * cancels its pending requests.
    */
   private MiniChartMinTick miniChart;
   /**
    * Holds one inflated row per indexCodes entry, added in array order; bindSelected shows all of
    * its children and then hides the selected row.
    */
   private LinearLayout indexContainer;
   /**
    * The order of this array fixes the row order, the cycling order of nameButton and the page
    * position passed on chart gestures, and the same array is encoded into every request in
    * destroy. It has seven entries, so selectedIndex runs from 0 to 6.
    */
   private final Symbol[] indexCodes = new Symbol[]{AppConfig.indexSet, AppConfig.indexSet50, AppConfig.indexSet100, AppConfig.indexSetHd, AppConfig.indexSSet, AppConfig.indexSetClmv, AppConfig.indexMai};
   /**
    * Position in indexCodes of the index shown in the header; only the row and name button click
    * handlers change it, and each follows the change with bindSelected.
    */
   private int selectedIndex = 0;
   /**
    * Maps each configured Symbol to its row. Replies are matched by building a new Symbol from
    * their fields, so a hit depends on Symbol's equals and hashCode; a miss returns null and the
    * reply is dropped. If two indexCodes entries were equal, the later put would replace the
    * earlier holder.
    */
   private Map<Symbol, IndexRowHolder> rowHolders = new HashMap();
   /**
    * One request source per reply type handled in destroy. Java runs these field initializers
    * after the ScreenFunction constructor returns and before the IndexPanel constructor body, so
    * screen2 is read as the superclass constructor left it.
    */
   private StockQuotePacket stockQuoteSource = new StockQuotePacket(this.screen2.activity, this.screen2.screenType);
   private AccountMessage accountSource = new AccountMessage(this.screen2.activity, this.screen2.screenType);
   private PositionMessage2 positionSource = new PositionMessage2(this.screen2.activity, this.screen2.screenType);
   private QuoteMessage2 quoteSource = new QuoteMessage2(this.screen2.activity, this.screen2.screenType);
   private QuoteCodec2 quoteCodecSource = new QuoteCodec2(this.screen2.activity, this.screen2.screenType);

   /**
    * Builds the whole view tree at once and keeps it in rootView3; no request is sent until
    * destroy runs.
    */
   public IndexPanel(FunctionScreen screen, ViewGroup container, Object param) {
      super(screen, container, param);
      this.rootView3 = this.hideKeyboard();
   }

   /**
    * Redraws the header from the holder's Quote, but only when code is the selected index; replies
    * for other indices return here and change only their own rows. With no Quote yet, every price
    * text is cleared and the five counters show 0. Each price field is coloured by comparing it
    * with askPrice, and a zero price generally leaves its view empty instead of showing 0.
    */
   private void refreshStock(Symbol code) {
      if (!this.indexCodes[this.selectedIndex].equals(code)) {
         return;
      }

      // Not null here: the check above limits code to an indexCodes entry, and hideKeyboard put a
      // holder for each entry.
      IndexRowHolder holder = this.rowHolders.get(code);
      double amount;
      if (holder.stockData != null) {
         int upDown;
         // lowerLimit is the figure shown as the deal price; when it is zero the else branch shows
         // askPrice instead, with no change or percentage.
         if (holder.stockData.lowerLimit != 0) {
            // Colour rule used throughout: a zero askPrice gives priceNoRefColor; a value above askPrice
            // gives priceUpColor; below gives priceDownColor; equal keeps priceFlatColor.
            upDown = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               upDown = AppConfig.priceNoRefColor;
            } else if (holder.stockData.lowerLimit > holder.stockData.askPrice) {
               upDown = AppConfig.priceUpColor;
            } else if (holder.stockData.lowerLimit < holder.stockData.askPrice) {
               upDown = AppConfig.priceDownColor;
            }

            // Every price and difference in this panel is formatted together with the same Quote's
            // lot.
            String txt = PriceFormatter.formatPrice(holder.stockData.lowerLimit, holder.stockData.lot);
            this.dealPriceView.setText(txt);
            this.dealPriceView.setTextColor(upDown);
            if (holder.stockData.askPrice != 0) {
               // Example: lowerLimit 1510 and askPrice 1500 give diff 10, priceUpColor and "▲"
               // before the formatted 10; 1490 gives diff -10, "▼" and priceDownColor; equal
               // values give the bare formatted 0 in priceFlatColor.
               int diff = holder.stockData.lowerLimit - holder.stockData.askPrice;
               txt = PriceFormatter.formatPrice(Math.abs(diff), holder.stockData.lot);
               if (diff > 0) {
                  txt = "▲" + txt;
               } else if (diff < 0) {
                  txt = "▼" + txt;
               }

               this.changeView.setText(txt);
               this.changeView.setTextColor(upDown);
            } else {
               this.changeView.setText("");
            }

            if (holder.stockData.askPrice != 0) {
               int diff = holder.stockData.lowerLimit - holder.stockData.askPrice;
               // For 1510 against 1500 the percentage is 10 / 1500 * 100 = 0.6667 before
               // format2Decimals, and a "+" is prefixed because diff is positive. A negative value
               // gets no prefix here, so any minus sign comes from format2Decimals.
               float percent = holder.stockData.askPrice == 0 ? 0.0F : (float)diff / (float)holder.stockData.askPrice * 100.0F;
               String percentText = AppConfig.format2Decimals.format(percent) + "%";
               if (diff > 0) {
                  percentText = "+" + percentText;
               }

               this.changeRangeView.setText(percentText);
               this.changeRangeView.setTextColor(upDown);
            } else {
               this.changeRangeView.setText("");
            }
         } else {
            // upDown holds a price here, not a colour. Its value only decides between priceFlatColor and
            // priceNoRefColor.
            upDown = holder.stockData.askPrice;
            String txt = PriceFormatter.formatPrice(upDown, holder.stockData.lot);
            this.dealPriceView.setText(txt);
            this.dealPriceView.setTextColor(upDown != 0 ? AppConfig.priceFlatColor : AppConfig.priceNoRefColor);
            this.changeView.setText("");
            this.changeRangeView.setText("");
         }

         // The five counters are written as plain integers without formatting. After the snapshot
         // they are overwritten by an AccountMessage reply (rate, limit, cap, bound and baseValue,
         // in view order) and zeroed by a position reply with flag -1.
         this.upstopCountView.setText("" + holder.stockData.bidQty);
         this.upCountView.setText("" + holder.stockData.ratio);
         this.flatCountView.setText("" + holder.stockData.limit);
         this.downCountView.setText("" + holder.stockData.margin);
         this.downstopCountView.setText("" + holder.stockData.askQty);
         int color;
         String txt;
         // lowPrice feeds highView here and highChangeView below, while upperLimit feeds lowView
         // and lowChangeView.
         if (holder.stockData.lowPrice != 0) {
            color = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               color = AppConfig.priceNoRefColor;
            } else if (holder.stockData.lowPrice > holder.stockData.askPrice) {
               color = AppConfig.priceUpColor;
            } else if (holder.stockData.lowPrice < holder.stockData.askPrice) {
               color = AppConfig.priceDownColor;
            }

            txt = PriceFormatter.formatPrice(holder.stockData.lowPrice, holder.stockData.lot);
            this.highView.setText(txt);
            this.highView.setTextColor(color);
         } else {
            this.highView.setText("");
         }

         if (holder.stockData.upperLimit != 0) {
            color = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               color = AppConfig.priceNoRefColor;
            } else if (holder.stockData.upperLimit > holder.stockData.askPrice) {
               color = AppConfig.priceUpColor;
            } else if (holder.stockData.upperLimit < holder.stockData.askPrice) {
               color = AppConfig.priceDownColor;
            }

            txt = PriceFormatter.formatPrice(holder.stockData.upperLimit, holder.stockData.lot);
            this.lowView.setText(txt);
            this.lowView.setTextColor(color);
         } else {
            this.lowView.setText("");
         }

         // A non-zero highPrice, set by a QuoteMessage2 reply, takes priority over prevClose, and
         // the label resource switches with the choice; when both are zero openView is left empty.
         int openPrice;
         if (holder.stockData.highPrice != 0) {
            openPrice = holder.stockData.highPrice;
            this.openLabelView.setText(R.string.watch_p1_open2_label);
         } else {
            openPrice = holder.stockData.prevClose;
            this.openLabelView.setText(R.string.watch_p1_open1_label);
         }

         if (openPrice != 0) {
            color = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               color = AppConfig.priceNoRefColor;
            } else if (openPrice > holder.stockData.askPrice) {
               color = AppConfig.priceUpColor;
            } else if (openPrice < holder.stockData.askPrice) {
               color = AppConfig.priceDownColor;
            }

            txt = PriceFormatter.formatPrice(openPrice, holder.stockData.lot);
            this.openView.setText(txt);
            this.openView.setTextColor(color);
         } else {
            this.openView.setText("");
         }

         // Also needs a non-zero askPrice, so the percentage is never divided by zero. The arrow
         // carries the sign and the percentage is shown without it: lowPrice 1480 against 1500
         // gives diff -20, "▼" with the formatted 20, and abs(-1.3333) through format2Decimals.
         if (holder.stockData.lowPrice != 0 && holder.stockData.askPrice != 0) {
            color = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               color = AppConfig.priceNoRefColor;
            } else if (holder.stockData.lowPrice > holder.stockData.askPrice) {
               color = AppConfig.priceUpColor;
            } else if (holder.stockData.lowPrice < holder.stockData.askPrice) {
               color = AppConfig.priceDownColor;
            }

            int diff = holder.stockData.lowPrice - holder.stockData.askPrice;
            txt = PriceFormatter.formatPrice(Math.abs(diff), holder.stockData.lot);
            if (diff > 0) {
               txt = "▲" + txt;
            } else if (diff < 0) {
               txt = "▼" + txt;
            }

            float percent = holder.stockData.askPrice == 0 ? 0.0F : (float)diff / (float)holder.stockData.askPrice * 100.0F;
            // Produces the arrowed difference followed by the percentage in brackets, in the form
            // "▼difference (percent%)".
            txt = String.format("%s (%s)", txt, AppConfig.format2Decimals.format((double)Math.abs(percent)) + "%");
            this.highChangeView.setText(txt);
            this.highChangeView.setTextColor(color);
         } else {
            this.highChangeView.setText("");
         }

         // Built from upperLimit in the same way as highChangeView is built from lowPrice.
         if (holder.stockData.upperLimit != 0 && holder.stockData.askPrice != 0) {
            color = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               color = AppConfig.priceNoRefColor;
            } else if (holder.stockData.upperLimit > holder.stockData.askPrice) {
               color = AppConfig.priceUpColor;
            } else if (holder.stockData.upperLimit < holder.stockData.askPrice) {
               color = AppConfig.priceDownColor;
            }

            int diff = holder.stockData.upperLimit - holder.stockData.askPrice;
            txt = PriceFormatter.formatPrice(Math.abs(diff), holder.stockData.lot);
            if (diff > 0) {
               txt = "▲" + txt;
            } else if (diff < 0) {
               txt = "▼" + txt;
            }

            float percent = holder.stockData.askPrice == 0 ? 0.0F : (float)diff / (float)holder.stockData.askPrice * 100.0F;
            txt = String.format("%s (%s)", txt, AppConfig.format2Decimals.format((double)Math.abs(percent)) + "%");
            this.lowChangeView.setText(txt);
            this.lowChangeView.setTextColor(color);
         } else {
            this.lowChangeView.setText("");
         }

         // bidPrice is shown in pcloseView and coloured against askPrice like the other prices.
         if (holder.stockData.bidPrice != 0) {
            color = AppConfig.priceFlatColor;
            if (holder.stockData.askPrice == 0) {
               color = AppConfig.priceNoRefColor;
            } else if (holder.stockData.bidPrice > holder.stockData.askPrice) {
               color = AppConfig.priceUpColor;
            } else if (holder.stockData.bidPrice < holder.stockData.askPrice) {
               color = AppConfig.priceDownColor;
            }

            txt = PriceFormatter.formatPrice(holder.stockData.bidPrice, holder.stockData.lot);
            this.pcloseView.setText(txt);
            this.pcloseView.setTextColor(color);
         } else {
            this.pcloseView.setText("");
         }

         // amounts arrive as unsigned 32-bit values scaled by a power of ten
         amount = (double)(holder.stockData.refPrice & 4294967295L);
         // Example: refPrice -294967296 masks to 4000000000, and with status 3 the value passed to
         // formatAmountCompact is 4.0E12. status is the shared exponent of all three amounts.
         String amountFormatted = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holder.stockData.status));
         this.valueView.setText(amountFormatted);
         amount = (double)(holder.stockData.openInterest & 4294967295L);
         amountFormatted = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holder.stockData.status));
         this.pvalueView.setText(amountFormatted);
         // Only an index whose code equals the text of indexSet or indexMai shows tradeCount,
         // which comes from the QuoteCodec2 reply; every other index shows "-".
         if (!holder.stockData.code.equals(AppConfig.indexSet.text) && !holder.stockData.code.equals(AppConfig.indexMai.text)) {
            this.evalueView.setText("-");
         } else {
            amount = (double)(holder.stockData.tradeCount & 4294967295L);
            amountFormatted = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holder.stockData.status));
            this.evalueView.setText(amountFormatted);
         }
      } else {
         // No Quote yet for the selected index: every figure is blanked so values left from the
         // previously selected index do not stay on screen.
         this.dealPriceView.setText("");
         this.changeView.setText("");
         this.changeRangeView.setText("");
         // Counters show "0" rather than an empty text, unlike the price and amount fields.
         this.upstopCountView.setText("0");
         this.upCountView.setText("0");
         this.flatCountView.setText("0");
         this.downCountView.setText("0");
         this.downstopCountView.setText("0");
         this.highView.setText("");
         this.lowView.setText("");
         this.openView.setText("");
         this.highChangeView.setText("");
         this.lowChangeView.setText("");
         this.pcloseView.setText("");
         this.valueView.setText("");
         this.pvalueView.setText("");
         this.evalueView.setText("");
      }

   }

   /**
    * Makes the header and chart follow selectedIndex. It must run after hideKeyboard has filled
    * rowHolders, or the lookup below returns null. Example: with selectedIndex 2 the third row is
    * hidden and the other six are shown.
    */
   private void bindSelected() {
      Symbol code = this.indexCodes[this.selectedIndex];
      int childCount = this.indexContainer.getChildCount();

      // Each child is reset to VISIBLE first, so the row hidden for the previous selection comes
      // back.
      for(int i = 0; i < childCount; ++i) {
         View child = this.indexContainer.getChildAt(i);
         child.setVisibility(View.VISIBLE);
      }

      this.nameButton.setText(code.text);
      this.refreshStock(code);
      // The selected row is set GONE because its figures now appear in the header.
      this.rowHolders.get(code).rowView.setVisibility(View.GONE);
      // Points the tick chart at the same index the header shows.
      this.miniChart.setStock(code);
   }

   /**
    * Resets all five request sources and cancels the chart's requests; getLayoutWidth and getFlags
    * both call it. Holders keep their last Quote, so the views keep their last values.
    */
   private void stopQuoteUpdates() {
      this.stockQuoteSource.reset();
      this.accountSource.reset();
      this.positionSource.reset();
      this.quoteSource.reset();
      this.quoteCodecSource.reset();
      this.miniChart.cancelRequests();
   }

   /**
    * Takes no events from other functions of the screen: returns false for every sender and event
    * type.
    */
   @Override
   protected final boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType screenEventType, Object value) {
      return false;
   }

   /**
    * Inflates function_2001_p1, looks up every header view, builds the rows and installs the
    * click, long press and double tap handlers, then returns the root for the constructor to
    * store.
    */
   @Override
   protected final View hideKeyboard() {
      LayoutInflater inflater = LayoutInflater.from(this.screen2.activity);
      // attachToRoot is false: container2 only supplies layout params during inflation, and the
      // returned root is stored by the constructor rather than added here.
      View rootView = inflater.inflate(R.layout.function_2001_p1, this.container2, false);
      this.nameButton = (Button)rootView.findViewById(R.id.btn_main_index_name);
      this.dealPriceView = (TextView)rootView.findViewById(R.id.tv_main_index_deal_price);
      this.changeView = (TextView)rootView.findViewById(R.id.tv_main_index_change);
      this.changeRangeView = (TextView)rootView.findViewById(R.id.tv_main_index_change_range);
      this.upstopCountView = (TextView)rootView.findViewById(R.id.tv_main_index_upstop_count);
      this.upCountView = (TextView)rootView.findViewById(R.id.tv_main_index_up_count);
      this.flatCountView = (TextView)rootView.findViewById(R.id.tv_main_index_flat_count);
      this.downCountView = (TextView)rootView.findViewById(R.id.tv_main_index_down_count);
      this.downstopCountView = (TextView)rootView.findViewById(R.id.tv_main_index_downstop_count);
      this.openLabelView = (TextView)rootView.findViewById(R.id.tv_open_label);
      this.highView = (TextView)rootView.findViewById(R.id.tv_high);
      this.lowView = (TextView)rootView.findViewById(R.id.tv_low);
      this.highChangeView = (TextView)rootView.findViewById(R.id.tv_high_change);
      this.lowChangeView = (TextView)rootView.findViewById(R.id.tv_low_change);
      this.pcloseView = (TextView)rootView.findViewById(R.id.tv_pclose);
      this.openView = (TextView)rootView.findViewById(R.id.tv_open);
      this.valueView = (TextView)rootView.findViewById(R.id.tv_value);
      this.pvalueView = (TextView)rootView.findViewById(R.id.tv_pvalue);
      this.evalueView = (TextView)rootView.findViewById(R.id.tv_evalue);
      this.miniChart = (MiniChartMinTick)rootView.findViewById(R.id.chart_mintick);
      this.indexContainer = (LinearLayout)rootView.findViewById(R.id.layout_index);

      // One row per indexCodes entry in array order, so row i and indexCodes[i] share a position.
      for(int i = 0; i < this.indexCodes.length; ++i) {
         View v = inflater.inflate(R.layout.function_2001_p1_item, this.indexContainer, false);
         IndexRowHolder rowHolder = new IndexRowHolder();
         rowHolder.rowView = (LinearLayout)v;
         rowHolder.nameView = (TextView)v.findViewById(R.id.tv_index_name);
         rowHolder.dealPriceView = (TextView)v.findViewById(R.id.tv_index_deal_price);
         rowHolder.changeView = (TextView)v.findViewById(R.id.tv_index_change);
         rowHolder.changeRangeView = (TextView)v.findViewById(R.id.tv_index_change_range);
         rowHolder.amountView = (TextView)v.findViewById(R.id.tv_index_amount);
         // Copy of i for the listener, so a click selects exactly this row's position.
         final int index = i;
         v.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               IndexPanel.this.selectedIndex = index;
               IndexPanel.this.bindSelected();
            }
         });
         rowHolder.nameView.setText(this.indexCodes[i].text);
         // The row was inflated with indexContainer as its parent, so its layout params are
         // LinearLayout.LayoutParams and this cast holds; the 1-pixel margins separate adjacent
         // rows.
         LinearLayout.LayoutParams vLayoutParams = (LinearLayout.LayoutParams)v.getLayoutParams();
         vLayoutParams.topMargin = 1;
         vLayoutParams.bottomMargin = 1;
         this.indexContainer.addView(v, vLayoutParams);
         // Keyed by the configured Symbol; reply handlers find the row through an equal Symbol
         // built from the reply.
         this.rowHolders.put(this.indexCodes[i], rowHolder);
      }

      List<View> viewListLayout = new ArrayList();
      viewListLayout.add(rootView);
      viewListLayout.add(new View(this.screen2.activity));
      this.nameButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Moves forward and wraps: from 6, the last of the seven entries, it becomes 7,
            // reaches the bound and resets to 0.
            ++IndexPanel.this.selectedIndex;
            if (IndexPanel.this.selectedIndex >= IndexPanel.this.indexCodes.length) {
               IndexPanel.this.selectedIndex = 0;
            }

            IndexPanel.this.bindSelected();
         }
      });
      this.miniChart.initialize(this);
      // Long press and double tap do the same: build a PagedList of all index codes positioned at
      // selectedIndex, then dispatch OnStock and Open2032, in that order, with the same list. The
      // long press returns true so the press is consumed.
      this.miniChart.getChart().setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public final boolean onLongClick(View view) {
            // Copies the array into a new list on each press, so the PagedList holds its own list
            // rather than the array.
            List<Symbol> codes = new ArrayList();

            for(int i = 0; i < IndexPanel.this.indexCodes.length; ++i) {
               codes.add(IndexPanel.this.indexCodes[i]);
            }

            PagedList<Symbol> paged = new PagedList(codes, IndexPanel.this.selectedIndex);
            IndexPanel.this.dispatchEvent(IndexPanel.this, ScreenEvent.ScreenEventType.OnStock, paged);
            IndexPanel.this.dispatchEvent(IndexPanel.this, ScreenEvent.ScreenEventType.Open2032, paged);
            return true;
         }
      });
      // Same list and same two events as the long press, without a return value.
      this.miniChart.getChart().setOnDoubleClickListener(new KGIChart.DoubleClickListener() {
         @Override
         public final void onDoubleClick() {
            List<Symbol> codes = new ArrayList();

            for(int i = 0; i < IndexPanel.this.indexCodes.length; ++i) {
               codes.add(IndexPanel.this.indexCodes[i]);
            }

            PagedList<Symbol> paged = new PagedList(codes, IndexPanel.this.selectedIndex);
            IndexPanel.this.dispatchEvent(IndexPanel.this, ScreenEvent.ScreenEventType.OnStock, paged);
            IndexPanel.this.dispatchEvent(IndexPanel.this, ScreenEvent.ScreenEventType.Open2032, paged);
         }
      });
      return rootView;
   }

   /**
    * Shows the current selection, then sends the five requests, each carrying all indexCodes, with
    * a listener that applies each reply. Replies may arrive in any order; only the
    * StockQuotePacket reply installs a holder's Quote, and the other four handlers skip any holder
    * whose stockData is still null, so their data is kept only after the snapshot for that index
    * has been applied.
    */
   @Override
   protected final void destroy() {
      // Renders the header before any reply; with no Quote yet this blanks it and sets the
      // counters to 0.
      this.bindSelected();
      // Each QuoteCodec2 reply names one index; only its stamp is kept, cast to int into
      // tradeCount, which the header shows as the third amount for indexSet and indexMai.
      this.quoteCodecSource.send(QuoteCodec2.encodeQuotes(this.indexCodes), new KmmRequest.ResponseListener() {
         @Override
         public final void onFinish() {
         }

         @Override
         public final void onResult(final Packet packet) {
            // Parsing runs off the UI thread, while the holder is read and written only inside
            // runOnUiThread, the same thread the click handlers run on.
            IndexPanel.this.screen2.runOnWorkerThread(new Runnable() {
               @Override
               public final void run() {
                  final QuoteCodec2.QuoteRecord body = QuoteCodec2.parseQuote(packet.payload);
                  IndexPanel.this.screen2.activity.runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        // Built from the reply's kind and name; the lookup hits only if this
                        // Symbol equals a configured one.
                        Symbol code = new Symbol(body.kind, body.name);
                        IndexRowHolder holder = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                        if (holder != null && holder.stockData != null) {
                           holder.stockData.tradeCount = (int)body.stamp;
                           IndexPanel.this.refreshStock(code);
                        }

                     }
                  });
               }
            });
         }
      });
      // Each position reply names one index. With flag -1 the Quote is reduced to four fields from
      // the reply and every other figure is zeroed; any other flag updates five price fields and
      // leaves the rest unchanged.
      this.positionSource.send(PositionMessage2.encode(this.indexCodes), new KmmRequest.ResponseListener() {
         @Override
         public final void onFinish() {
         }

         @Override
         public final void onResult(final Packet packet) {
            IndexPanel.this.screen2.runOnWorkerThread(new Runnable() {
               @Override
               public final void run() {
                  final PositionMessage2.PositionRecord body = PositionMessage2.decode(packet.payload);
                  IndexPanel.this.screen2.activity.runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        Symbol code = new Symbol(body.type, body.orderNo);
                        IndexRowHolder holder = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                        if (holder != null && holder.stockData != null) {
                           // Zeroing lowerLimit makes the header and the row fall back to showing
                           // askPrice with no change text, zero highPrice and prevClose leave
                           // openView empty, and a zero refPrice makes the row amount format 0.
                           if (body.flag == -1) {
                              holder.stockData.bidPrice = body.price;
                              holder.stockData.askPrice = body.count;
                              holder.stockData.lastPrice = body.volume;
                              holder.stockData.volume = body.bid;
                              holder.stockData.prevClose = 0;
                              holder.stockData.highPrice = 0;
                              holder.stockData.lowPrice = 0;
                              holder.stockData.upperLimit = 0;
                              holder.stockData.lowerLimit = 0;
                              holder.stockData.refPrice = 0;
                              holder.stockData.openInterest = 0;
                              holder.stockData.turnover = 0;
                              holder.stockData.tradeCount = 0;
                              holder.stockData.bidQty = 0;
                              holder.stockData.askQty = 0;
                              holder.stockData.ratio = 0;
                              holder.stockData.margin = 0;
                              holder.stockData.limit = 0;
                              holder.stockData.netValue = 0L;
                              holder.stockData.amountTotal = 0L;
                              holder.stockData.totalValue = 0L;
                              // refreshStock redraws the header only if this is the selected
                              // index; the row below is redrawn in either case.
                              IndexPanel.this.refreshStock(code);
                              // The same holder, read again; the row redraw applies the header's
                              // deal price, change and percentage rules to the row's own views.
                              IndexRowHolder holderMiddle = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                              if (holderMiddle.stockData.lowerLimit != 0) {
                                 int middleUpDown = AppConfig.priceFlatColor;
                                 if (holderMiddle.stockData.askPrice == 0) {
                                    middleUpDown = AppConfig.priceNoRefColor;
                                 } else if (holderMiddle.stockData.lowerLimit > holderMiddle.stockData.askPrice) {
                                    middleUpDown = AppConfig.priceUpColor;
                                 } else if (holderMiddle.stockData.lowerLimit < holderMiddle.stockData.askPrice) {
                                    middleUpDown = AppConfig.priceDownColor;
                                 }

                                 String middleTxt = PriceFormatter.formatPrice(holderMiddle.stockData.lowerLimit, holderMiddle.stockData.lot);
                                 holderMiddle.dealPriceView.setText(middleTxt);
                                 holderMiddle.dealPriceView.setTextColor(middleUpDown);
                                 if (holderMiddle.stockData.askPrice != 0) {
                                    int middleDiff = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                    String middleTxtDiff = PriceFormatter.formatPrice(Math.abs(middleDiff), holderMiddle.stockData.lot);
                                    if (middleDiff > 0) {
                                       middleTxtDiff = "▲" + middleTxtDiff;
                                    } else if (middleDiff < 0) {
                                       middleTxtDiff = "▼" + middleTxtDiff;
                                    }

                                    holderMiddle.changeView.setText(middleTxtDiff);
                                    holderMiddle.changeView.setTextColor(middleUpDown);
                                 } else {
                                    holderMiddle.changeView.setText("");
                                 }

                                 if (holderMiddle.stockData.askPrice != 0) {
                                    int middleDiff = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                    float diffPercent = holderMiddle.stockData.askPrice == 0 ? 0.0F : (float)middleDiff / (float)holderMiddle.stockData.askPrice * 100.0F;
                                    String diffRangePercentage = AppConfig.format2Decimals.format((double)diffPercent) + "%";
                                    if (middleDiff > 0) {
                                       diffRangePercentage = "+" + diffRangePercentage;
                                    }

                                    holderMiddle.changeRangeView.setText(diffRangePercentage);
                                    holderMiddle.changeRangeView.setTextColor(middleUpDown);
                                 } else {
                                    holderMiddle.changeRangeView.setText("");
                                 }
                              } else {
                                 int middlePrice = holderMiddle.stockData.askPrice;
                                 String middleTxt = PriceFormatter.formatPrice(middlePrice, holderMiddle.stockData.lot);
                                 holderMiddle.dealPriceView.setText(middleTxt);
                                 holderMiddle.dealPriceView.setTextColor(middlePrice != 0 ? AppConfig.priceFlatColor : AppConfig.priceNoRefColor);
                                 holderMiddle.changeView.setText("");
                                 holderMiddle.changeRangeView.setText("");
                              }

                              double amount = (double)(holderMiddle.stockData.refPrice & 4294967295L);
                              String amountFormatted = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holderMiddle.stockData.status));
                              holderMiddle.amountView.setText(amountFormatted);
                              // Returns here so the five-field update below is not applied on top
                              // of the reset.
                              return;
                           }

                           // count goes to lowerLimit, the shown deal price; volume to lowPrice,
                           // bid to upperLimit, flags to refPrice, the value amount; price to
                           // prevClose.
                           holder.stockData.lowerLimit = body.count;
                           holder.stockData.lowPrice = body.volume;
                           holder.stockData.upperLimit = body.bid;
                           holder.stockData.refPrice = body.flags;
                           holder.stockData.prevClose = body.price;
                           IndexPanel.this.refreshStock(code);
                           IndexRowHolder holderMiddle = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                           int middlePricex;
                           String middleTxtx;
                           int middleDiffx;
                           // Example: lowerLimit 0 with askPrice 1500 shows the formatted 1500 in
                           // priceFlatColor with empty change views, and with both zero it shows
                           // the formatted 0 in priceNoRefColor.
                           if (holderMiddle.stockData.lowerLimit != 0) {
                              middlePricex = AppConfig.priceFlatColor;
                              if (holderMiddle.stockData.askPrice == 0) {
                                 middlePricex = AppConfig.priceNoRefColor;
                              } else if (holderMiddle.stockData.lowerLimit > holderMiddle.stockData.askPrice) {
                                 middlePricex = AppConfig.priceUpColor;
                              } else if (holderMiddle.stockData.lowerLimit < holderMiddle.stockData.askPrice) {
                                 middlePricex = AppConfig.priceDownColor;
                              }

                              middleTxtx = PriceFormatter.formatPrice(holderMiddle.stockData.lowerLimit, holderMiddle.stockData.lot);
                              holderMiddle.dealPriceView.setText(middleTxtx);
                              holderMiddle.dealPriceView.setTextColor(middlePricex);
                              if (holderMiddle.stockData.askPrice != 0) {
                                 middleDiffx = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                 String middleTxtDiffx = PriceFormatter.formatPrice(Math.abs(middleDiffx), holderMiddle.stockData.lot);
                                 if (middleDiffx > 0) {
                                    middleTxtDiffx = "▲" + middleTxtDiffx;
                                 } else if (middleDiffx < 0) {
                                    middleTxtDiffx = "▼" + middleTxtDiffx;
                                 }

                                 holderMiddle.changeView.setText(middleTxtDiffx);
                                 holderMiddle.changeView.setTextColor(middlePricex);
                              } else {
                                 holderMiddle.changeView.setText("");
                              }

                              if (holderMiddle.stockData.askPrice != 0) {
                                 middleDiffx = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                 float percentx = holderMiddle.stockData.askPrice == 0 ? 0.0F : (float)middleDiffx / (float)holderMiddle.stockData.askPrice * 100.0F;
                                 String diffRangePercentagex = AppConfig.format2Decimals.format((double)percentx) + "%";
                                 if (middleDiffx > 0) {
                                    diffRangePercentagex = "+" + diffRangePercentagex;
                                 }

                                 holderMiddle.changeRangeView.setText(diffRangePercentagex);
                                 holderMiddle.changeRangeView.setTextColor(middlePricex);
                              } else {
                                 holderMiddle.changeRangeView.setText("");
                              }
                           } else {
                              middlePricex = holderMiddle.stockData.askPrice;
                              middleTxtx = PriceFormatter.formatPrice(middlePricex, holderMiddle.stockData.lot);
                              holderMiddle.dealPriceView.setText(middleTxtx);
                              holderMiddle.dealPriceView.setTextColor(middlePricex != 0 ? AppConfig.priceFlatColor : AppConfig.priceNoRefColor);
                              holderMiddle.changeView.setText("");
                              holderMiddle.changeRangeView.setText("");
                           }

                           // The row amount is refPrice, masked and scaled by status in the same
                           // way as valueView in the header.
                           double amount = (double)(holderMiddle.stockData.refPrice & 4294967295L);
                           String amountFormattedx = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holderMiddle.stockData.status));
                           holderMiddle.amountView.setText(amountFormattedx);
                        }

                     }
                  });
               }
            });
         }
      });
      // Each QuoteMessage2 reply names one index and sets highPrice from rate, which switches the
      // header's open field and its label.
      this.quoteSource.send(QuoteMessage2.encode(this.indexCodes), new KmmRequest.ResponseListener() {
         @Override
         public final void onFinish() {
         }

         @Override
         public final void onResult(final Packet packet) {
            IndexPanel.this.screen2.runOnWorkerThread(new Runnable() {
               @Override
               public final void run() {
                  final QuoteMessage2.QuoteRecord body = QuoteMessage2.decode(packet.payload);
                  IndexPanel.this.screen2.activity.runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        Symbol code = new Symbol(body.type, body.orderNo);
                        IndexRowHolder holder = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                        if (holder != null && holder.stockData != null) {
                           holder.stockData.highPrice = body.rate;
                           // The (byte) cast keeps only the low 8 bits of status.
                           holder.stockData.flag = (byte)body.status;
                           IndexPanel.this.refreshStock(code);
                           // The row is redrawn from whatever the Quote now holds; rate itself
                           // feeds no row view.
                           IndexRowHolder holderMiddle = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                           int middlePrice;
                           String middleTxt;
                           int middleDiff;
                           if (holderMiddle.stockData.lowerLimit != 0) {
                              middlePrice = AppConfig.priceFlatColor;
                              if (holderMiddle.stockData.askPrice == 0) {
                                 middlePrice = AppConfig.priceNoRefColor;
                              } else if (holderMiddle.stockData.lowerLimit > holderMiddle.stockData.askPrice) {
                                 middlePrice = AppConfig.priceUpColor;
                              } else if (holderMiddle.stockData.lowerLimit < holderMiddle.stockData.askPrice) {
                                 middlePrice = AppConfig.priceDownColor;
                              }

                              middleTxt = PriceFormatter.formatPrice(holderMiddle.stockData.lowerLimit, holderMiddle.stockData.lot);
                              holderMiddle.dealPriceView.setText(middleTxt);
                              holderMiddle.dealPriceView.setTextColor(middlePrice);
                              if (holderMiddle.stockData.askPrice != 0) {
                                 middleDiff = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                 String middleTxtDiff = PriceFormatter.formatPrice(Math.abs(middleDiff), holderMiddle.stockData.lot);
                                 if (middleDiff > 0) {
                                    middleTxtDiff = "▲" + middleTxtDiff;
                                 } else if (middleDiff < 0) {
                                    middleTxtDiff = "▼" + middleTxtDiff;
                                 }

                                 holderMiddle.changeView.setText(middleTxtDiff);
                                 holderMiddle.changeView.setTextColor(middlePrice);
                              } else {
                                 holderMiddle.changeView.setText("");
                              }

                              if (holderMiddle.stockData.askPrice != 0) {
                                 middleDiff = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                 float percent = holderMiddle.stockData.askPrice == 0 ? 0.0F : (float)middleDiff / (float)holderMiddle.stockData.askPrice * 100.0F;
                                 String diffRangePercentage = AppConfig.format2Decimals.format((double)percent) + "%";
                                 if (middleDiff > 0) {
                                    diffRangePercentage = "+" + diffRangePercentage;
                                 }

                                 holderMiddle.changeRangeView.setText(diffRangePercentage);
                                 holderMiddle.changeRangeView.setTextColor(middlePrice);
                              } else {
                                 holderMiddle.changeRangeView.setText("");
                              }
                           } else {
                              middlePrice = holderMiddle.stockData.askPrice;
                              middleTxt = PriceFormatter.formatPrice(middlePrice, holderMiddle.stockData.lot);
                              holderMiddle.dealPriceView.setText(middleTxt);
                              holderMiddle.dealPriceView.setTextColor(middlePrice != 0 ? AppConfig.priceFlatColor : AppConfig.priceNoRefColor);
                              holderMiddle.changeView.setText("");
                              holderMiddle.changeRangeView.setText("");
                           }

                           double amount = (double)(holderMiddle.stockData.refPrice & 4294967295L);
                           String amountFormatted = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holderMiddle.stockData.status));
                           holderMiddle.amountView.setText(amountFormatted);
                        }

                     }
                  });
               }
            });
         }
      });
      // Each AccountMessage reply fills the five header counters; no row view depends on them, so
      // only refreshStock is called.
      this.accountSource.send(AccountMessage.encodeAll(this.indexCodes), new KmmRequest.ResponseListener() {
         @Override
         public final void onFinish() {
         }

         @Override
         public final void onResult(final Packet packet) {
            IndexPanel.this.screen2.runOnWorkerThread(new Runnable() {
               @Override
               public final void run() {
                  final AccountMessage.AccountRecord body = AccountMessage.decode(packet.payload);
                  IndexPanel.this.screen2.activity.runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        // Here the Symbol is built from flag and name, in that order.
                        Symbol code = new Symbol(body.flag, body.name);
                        IndexRowHolder holder = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                        if (holder != null && holder.stockData != null) {
                           holder.stockData.bidQty = body.rate;
                           holder.stockData.askQty = body.baseValue;
                           holder.stockData.ratio = body.limit;
                           holder.stockData.margin = body.bound;
                           holder.stockData.limit = body.cap;
                           IndexPanel.this.refreshStock(code);
                        }

                     }
                  });
               }
            });
         }
      });
      // This reply is the snapshot: one packet can hold quotes for several indices, and each
      // matching holder's stockData is replaced by the parsed Quote itself, which drops any fields
      // set earlier by the other replies. Parsing runs on WorkerPool rather than
      // screen2.runOnWorkerThread.
      this.stockQuoteSource.send(StockQuotePacket.build(this.indexCodes), new KmmRequest.ResponseListener() {
         @Override
         public final void onFinish() {
         }

         @Override
         public final void onResult(final Packet packet) {
            WorkerPool.execute(new Runnable() {
               @Override
               public final void run() {
                  final StockQuotePacket.Body body = StockQuotePacket.parse(packet.payload);
                  IndexPanel.this.screen2.activity.runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        int i = 0;

                        // A quote whose Symbol is not configured gets a null holder and is
                        // skipped, and the loop goes on with the next quote.
                        for(int len = body.quotes.size(); i < len; ++i) {
                           StockQuotePacket.Quote quote = (StockQuotePacket.Quote)body.quotes.get(i);
                           Symbol code = new Symbol(quote.type, quote.code);
                           IndexRowHolder holder = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                           if (holder != null) {
                              // From here on the other four handlers accept updates for this
                              // index, since their stockData check now passes.
                              holder.stockData = quote;
                              IndexPanel.this.refreshStock(code);
                              IndexRowHolder holderMiddle = (IndexRowHolder)IndexPanel.this.rowHolders.get(code);
                              int middlePrice;
                              String middleTxt;
                              int middleDiff;
                              if (holderMiddle.stockData.lowerLimit != 0) {
                                 middlePrice = AppConfig.priceFlatColor;
                                 if (holderMiddle.stockData.askPrice == 0) {
                                    middlePrice = AppConfig.priceNoRefColor;
                                 } else if (holderMiddle.stockData.lowerLimit > holderMiddle.stockData.askPrice) {
                                    middlePrice = AppConfig.priceUpColor;
                                 } else if (holderMiddle.stockData.lowerLimit < holderMiddle.stockData.askPrice) {
                                    middlePrice = AppConfig.priceDownColor;
                                 }

                                 middleTxt = PriceFormatter.formatPrice(holderMiddle.stockData.lowerLimit, holderMiddle.stockData.lot);
                                 holderMiddle.dealPriceView.setText(middleTxt);
                                 holderMiddle.dealPriceView.setTextColor(middlePrice);
                                 if (holderMiddle.stockData.askPrice != 0) {
                                    middleDiff = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                    String middleTxtDiff = PriceFormatter.formatPrice(Math.abs(middleDiff), holderMiddle.stockData.lot);
                                    if (middleDiff > 0) {
                                       middleTxtDiff = "▲" + middleTxtDiff;
                                    } else if (middleDiff < 0) {
                                       middleTxtDiff = "▼" + middleTxtDiff;
                                    }

                                    holderMiddle.changeView.setText(middleTxtDiff);
                                    holderMiddle.changeView.setTextColor(middlePrice);
                                 } else {
                                    holderMiddle.changeView.setText("");
                                 }

                                 if (holderMiddle.stockData.askPrice != 0) {
                                    middleDiff = holderMiddle.stockData.lowerLimit - holderMiddle.stockData.askPrice;
                                    float percent = holderMiddle.stockData.askPrice == 0 ? 0.0F : (float)middleDiff / (float)holderMiddle.stockData.askPrice * 100.0F;
                                    String diffRangePercentage = AppConfig.format2Decimals.format((double)percent) + "%";
                                    if (middleDiff > 0) {
                                       diffRangePercentage = "+" + diffRangePercentage;
                                    }

                                    holderMiddle.changeRangeView.setText(diffRangePercentage);
                                    holderMiddle.changeRangeView.setTextColor(middlePrice);
                                 } else {
                                    holderMiddle.changeRangeView.setText("");
                                 }
                              } else {
                                 middlePrice = holderMiddle.stockData.askPrice;
                                 middleTxt = PriceFormatter.formatPrice(middlePrice, holderMiddle.stockData.lot);
                                 holderMiddle.dealPriceView.setText(middleTxt);
                                 holderMiddle.dealPriceView.setTextColor(middlePrice != 0 ? AppConfig.priceFlatColor : AppConfig.priceNoRefColor);
                                 holderMiddle.changeView.setText("");
                                 holderMiddle.changeRangeView.setText("");
                              }

                              double amount = (double)(holderMiddle.stockData.refPrice & 4294967295L);
                              String amountFormatted = AmountFormatter.formatAmountCompact(amount * Math.pow(10.0D, (double)holderMiddle.stockData.status));
                              holderMiddle.amountView.setText(amountFormatted);
                           }
                        }

                     }
                  });
               }
            });
         }
      });
   }

   /**
    * Stops all quote updates and chart requests through stopQuoteUpdates; the views keep their
    * last values.
    */
   @Override
   protected final void getLayoutWidth() {
      this.stopQuoteUpdates();
   }

   /**
    * Stops the same way as getLayoutWidth, then calls cancelRequests on the chart once more.
    */
   @Override
   public final void getFlags() {
      this.stopQuoteUpdates();
      this.miniChart.cancelRequests();
   }

   /**
    * Views of one row plus the latest Quote for its index. stockData stays null until the first
    * StockQuotePacket reply naming this index, and refreshStock and the update handlers test it
    * before use.
    */
   final class IndexRowHolder {
      public LinearLayout rowView;
      public TextView nameView;
      public TextView dealPriceView;
      public TextView changeView;
      public TextView changeRangeView;
      public TextView amountView;
      /**
       * Shared by the header and the row: refreshStock and the row redraws read the same object
       * that the reply handlers change.
       */
      public StockQuotePacket.Quote stockData;

      /**
       * Private, yet callable from IndexPanel, which is the enclosing class and creates one holder
       * per row in hideKeyboard.
       */
      private IndexRowHolder() {
      }
   }
}
