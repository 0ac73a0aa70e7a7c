/*
 * Shows an eight-row detail panel for one symbol and keeps it current from several request
 * streams. setStock clears the panel, resets the repositories and sends five requests for the
 * symbol. The RecordCodec reply becomes currentInfo, picks one of six layouts and can start one
 * more request for an underlying symbol. Every reply is decoded off the UI thread and applied on
 * the UI thread, where it patches fields of currentInfo in place and calls updateView to redraw.
 * function and the repositories must be assigned before setStock, and replies handled while
 * currentInfo is null are dropped.
 */
package com.teltanor.etrade.th.component;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.HoldingMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.RecordCodec;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

/**
 * Android views may only be changed on the UI thread, which is why every reply handler below hops
 * back through activity.runOnUiThread before it touches currentInfo or any TextView. setStock,
 * reset and clearValues change views directly, so they belong on that thread too.
 */
public class QuoteMoreInfo extends LinearLayout {
    /**
     * Request channel whose QuoteMessage2 reply supplies rate as quotePrice and, for kinds 4 and
     * 5, count as secondaryQuotePrice. It is public and the constructors leave it unset, so it
     * must be assigned before setStock.
     */
    public QuoteMessage2 pointRepository;
    /**
     * Request channel for the RecordCodec packet that becomes currentInfo. Its reply is the only
     * one that can create currentInfo, and it is accepted only when it matches stock.
     */
    public RecordCodec moreInfoRepository;
    /**
     * Request channel for OrderMessage replies. For kinds 4 and 5, each matching reply whose flagB
     * is not -1 adds one to quote.updateCount.
     */
    public OrderMessage quoteRepository;
    /**
     * Must be non-null before setStock, which throws otherwise. Its screen2 supplies both the
     * worker thread and the activity whose UI thread applies the replies.
     */
    public ScreenFunction function;
    /**
     * Request channel for the PositionMessage2 reply about the symbol itself. That reply fills
     * either base prices (flag -1) or trade prices.
     */
    public PositionMessage2 detailRepository;
    /**
     * Request channel for the HoldingMessage reply that supplies quote.holdingQuantity for kinds 4
     * and 5.
     */
    public HoldingMessage snapshotRepository;
    /**
     * Request channel for the PositionMessage2 reply about the underlying symbol. It is used only
     * after the info packet names an underlying for kind 2, 4 or 5.
     */
    public PositionMessage2 tradeRepository;
    /**
     * The packet being displayed, which is null after reset until the matching RecordCodec reply
     * arrives. Other replies change its records in place. A new RecordCodec reply replaces the
     * whole object, so earlier patches are lost.
     */
    RecordCodec.InfoPacket currentInfo;
    /**
     * Holds the sixteen name and value TextViews. Its tag caches, as a Byte, the layout type whose
     * row titles are shown, or null to force a title rebuild.
     */
    LinearLayout contentLayout;
    /**
     * Scrolled back to the top whenever a new info packet is accepted.
     */
    private ScrollView scrollView;
    /**
     * The symbol last passed to setStock, or null after reset. setStock compares against it to
     * skip repeats, and the info reply must match its type and text to be accepted.
     */
    private Symbol stock;

    /**
     * Both constructors build the same view hierarchy through initView, so the panel is the same
     * whether it is created in code or from XML. The repositories and function still have to be
     * assigned afterwards.
     */
    public QuoteMoreInfo(Context context) {
        super(context);
        initView();
    }

    public QuoteMoreInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflates with attachToRoot false and then adds the result with addView, so the inflated root
     * becomes this layout's only child. The content layout must contain tv_name1 to tv_name8 and
     * tv_value1 to tv_value8, since later lookups cast them without checks.
     */
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.component_quote_more_info, this, false);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        addView(view);
    }

    /**
     * Maps a zero-based row to its value view, so index 0 gives tv_value1 and index 7 gives
     * tv_value8. Row 0 is the price row in every layout. An index outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    final TextView findValueView(int index) {
        int[] ids = new int[]{R.id.tv_value1, R.id.tv_value2, R.id.tv_value3, R.id.tv_value4, R.id.tv_value5, R.id.tv_value6, R.id.tv_value7, R.id.tv_value8};
        return (TextView) contentLayout.findViewById(ids[index]);
    }

    /**
     * Redraws the panel from currentInfo in two steps. It rebuilds the eight row titles only when
     * the layout type differs from the cached tag, and then always rewrites all eight value rows
     * for that type. It runs after every reply that changes currentInfo, so it has to handle
     * fields that the detail reply set to 0 or Integer.MIN_VALUE.
     */
    private void updateView() {
        if (currentInfo == null) return;
        /** 任何時候都只顯示一種布局 **/
        int type = 0;
        // Maps kind to layout: 1 and 2 keep their number, 3 and 6 share layout 3, 5 becomes 6, and
        // kind 4 splits on quote.flag. For example, kind 4 with flag 23 gives layout 4, kind 4
        // with flag 10 gives layout 5, and kind 7 leaves type at 0.
        if (currentInfo.kind == 1) {
            type = 1;
        } else if (currentInfo.kind == 2) {
            type = 2;
        } else if ((currentInfo.kind == 3) || (currentInfo.kind == 6)) {
            type = 3;
        } else if (currentInfo.kind == 4) {
            // Only kind 4 reads quote.flag here, so this relies on kind 4 packets carrying their
            // data in quote. Flags 22, 23 and 32 choose the layout with the underlying and
            // price-difference rows, and any other flag chooses the three-price layout.
            if ((currentInfo.quote.flag == 22) || (currentInfo.quote.flag == 23) || (currentInfo.quote.flag == 32))
                type = 4;
            else
                type = 5;
        } else if (currentInfo.kind == 5) type = 6;
        // Any kind outside 1 to 6 leaves both the titles and the values as they were.
        if (type == 0) return;
        // In this class the tag is only set to a Byte or cleared to null, so the Byte cast below
        // holds as long as nothing else tags this layout.
        Object tag = contentLayout.getTag();
        /** 只有布局類型改變時才重設標題 **/
        boolean layoutChanged = tag == null || ((Byte) tag).byteValue() != type;
        // Titles are rebuilt on the first draw after the tag was cleared, and whenever kind or
        // quote.flag moves the panel to another layout. Repeated replies for the same layout skip
        // this block.
        if (layoutChanged) {
            contentLayout.setTag(Byte.valueOf((byte) type));
            // type is 1 to 6 at this point, so exactly one branch below assigns names and the loop
            // never reads null.
            String[] names = null;
            // Three titles come from the packet rather than from resources: row 4 of layout 2 is
            // fullOrder.underlyingText, and row 3 of layouts 4 and 6 is quote.remark. Titles are
            // cached by layout type, so a new underlying name appears only because the info reply
            // clears the tag before calling this method.
            if (type == 1)
                names = new String[]{getContext().getString(R.string.quote_more_info_field1_type1), getContext().getString(R.string.quote_more_info_field2_type1), getContext().getString(R.string.quote_more_info_field3_type1), getContext().getString(R.string.quote_more_info_field4_type1), getContext().getString(R.string.quote_more_info_field5_type1), getContext().getString(R.string.quote_more_info_field6_type1), getContext().getString(R.string.quote_more_info_field7_type1), getContext().getString(R.string.quote_more_info_field8_type1)};
            else if (type == 2)
                names = new String[]{getContext().getString(R.string.quote_more_info_field1_type2), getContext().getString(R.string.quote_more_info_field2_type2), getContext().getString(R.string.quote_more_info_field3_type2), currentInfo.fullOrder.underlyingText, getContext().getString(R.string.quote_more_info_field5_type2), getContext().getString(R.string.quote_more_info_field6_type2), getContext().getString(R.string.quote_more_info_field7_type2), getContext().getString(R.string.quote_more_info_field8_type2)};
            else if (type == 3)
                names = new String[]{getContext().getString(R.string.quote_more_info_field1_type3), getContext().getString(R.string.quote_more_info_field2_type3), getContext().getString(R.string.quote_more_info_field3_type3), getContext().getString(R.string.quote_more_info_field4_type3), getContext().getString(R.string.quote_more_info_field5_type3), getContext().getString(R.string.quote_more_info_field6_type3), getContext().getString(R.string.quote_more_info_field7_type3), getContext().getString(R.string.quote_more_info_field8_type3)};
            else if (type == 4)
                names = new String[]{getContext().getString(R.string.quote_more_info_field1_type4), getContext().getString(R.string.quote_more_info_field2_type4), currentInfo.quote.remark, getContext().getString(R.string.quote_more_info_field4_type4), getContext().getString(R.string.quote_more_info_field5_type4), getContext().getString(R.string.quote_more_info_field6_type4), getContext().getString(R.string.quote_more_info_field7_type4), getContext().getString(R.string.quote_more_info_field8_type4)};
            else if (type == 5)
                names = new String[]{getContext().getString(R.string.quote_more_info_field1_type5), getContext().getString(R.string.quote_more_info_field2_type5), getContext().getString(R.string.quote_more_info_field3_type5), getContext().getString(R.string.quote_more_info_field4_type5), getContext().getString(R.string.quote_more_info_field5_type5), getContext().getString(R.string.quote_more_info_field6_type5), getContext().getString(R.string.quote_more_info_field7_type5), getContext().getString(R.string.quote_more_info_field8_type5)};
            else if (type == 6)
                names = new String[]{getContext().getString(R.string.quote_more_info_field1_type6), getContext().getString(R.string.quote_more_info_field2_type6), currentInfo.quote.remark, getContext().getString(R.string.quote_more_info_field4_type6), getContext().getString(R.string.quote_more_info_field5_type6), getContext().getString(R.string.quote_more_info_field6_type6), getContext().getString(R.string.quote_more_info_field7_type6), getContext().getString(R.string.quote_more_info_field8_type6)};
            // Name view ids in row order, matching the value ids used by findValueView.
            final int[] nameIds = new int[]{R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4, R.id.tv_name5, R.id.tv_name6, R.id.tv_name7, R.id.tv_name8};
            for (int index = 0; index <= 7; index++) {
                TextView nameView = (TextView) contentLayout.findViewById(nameIds[index]);
                nameView.setText(names[index]);
                // Rows whose title is the underlying's name are drawn white, and all other titles
                // use grey 0xFF848484. Every row's colour is set on each rebuild, because a title
                // coloured white in one layout keeps that colour after the layout changes.
                if (type == 2 && index == 3)
                    nameView.setTextColor(Color.WHITE);
                else if (type == 4 && index == 2)
                    nameView.setTextColor(Color.WHITE);
                else if (type == 6 && index == 2)
                    nameView.setTextColor(Color.WHITE);
                else
                    nameView.setTextColor(0xFF848484);
            }
        }
        // Layout 1 reads the order record. Row 0 holds the last and quote prices, rows 1 to 4 hold
        // values stored in hundredths, row 5 the remark, row 6 the volume and row 7 the capital.
        if (type == 1) {
            RecordCodec.OrderRecord order = currentInfo.order;
            TextView priceView = findValueView(0);
            String lastText = PriceFormatter.formatPrice(order.lastPrice, order.priceDecimals);
            String quoteText = PriceFormatter.formatPrice(order.quotePrice, order.priceDecimals);
            int lastColor = AppConfig.priceFlatColor, quoteColor = AppConfig.priceFlatColor;
            // Zero means no price, and such a price keeps priceFlatColor. When the reference price is
            // 0, priceNoRefColor is used because there is nothing to compare against.
            if (order.lastPrice != 0)
                if (order.referencePrice == 0)
                    lastColor = AppConfig.priceNoRefColor;
                else if (order.lastPrice > order.referencePrice)
                    lastColor = AppConfig.priceUpColor;
                else if (order.lastPrice < order.referencePrice) lastColor = AppConfig.priceDownColor;
            if (order.quotePrice != 0)
                if (order.referencePrice == 0)
                    quoteColor = AppConfig.priceNoRefColor;
                else if (order.quotePrice > order.referencePrice)
                    quoteColor = AppConfig.priceUpColor;
                else if (order.quotePrice < order.referencePrice) quoteColor = AppConfig.priceDownColor;
            /** 顏色字串去掉 alpha 的前兩碼 **/
            priceView.setText(Html.fromHtml(order.quotePrice != 0 ? String.format("<font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText, String.format("%X", quoteColor).substring(2), quoteText) : order.lastPrice != 0 ? String.format("<font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText) : ""));
            TextView valueView = findValueView(1);
            // Integer.MIN_VALUE marks a blank field. Other values are hundredths, so 1234 is shown
            // as 12.34.
            String text = order.peRatio == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) order.peRatio / 100.0d);
            valueView.setText(text);
            // Each value view's colour is set on every draw, because layouts 2, 4 and 6 colour
            // some rows by price direction, and a view keeps that colour when the layout changes.
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(2);
            // pbvRatio uses the same Integer.MIN_VALUE blank and hundredths scale as peRatio
            // above.
            text = order.pbvRatio == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) order.pbvRatio / 100.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(3);
            text = order.dividendYield == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) order.dividendYield / 100.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(4);
            text = order.eps == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) order.eps / 100.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(5);
            // remark is shown as it is, with no blank marker checked.
            valueView.setText(order.remark);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(6);
            // Volume is shown as a whole number with no scaling.
            text = AppConfig.groupedNoDecimal.format(order.volume);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(7);
            // capital is multiplied by ten to the power capitalExponent, rounded to a long and
            // then integer-divided by 1000, which drops the remainder. For example, capital
            // 1234567 with exponent 2 gives 123456700, shown as 123456 before grouping.
            text = AppConfig.groupedNoDecimal.format(Math.round((double) order.capital * Math.pow(10.0d, order.capitalExponent)) / 1000L);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
        } else if (type == 2) {
            // Layout 2 reads fullOrder. Row 1 is a ratio, row 2 the exercise price, row 3 the
            // underlying's price line, rows 4 and 5 two display prices, row 6 volume and row 7
            // capital.
            RecordCodec.FullOrderRecord fullOrder = currentInfo.fullOrder;
            TextView priceView = findValueView(0);
            String lastText = PriceFormatter.formatPrice(fullOrder.lastPrice, fullOrder.priceDecimals);
            String quoteText = PriceFormatter.formatPrice(fullOrder.quotePrice, fullOrder.priceDecimals);
            int lastColor = AppConfig.priceFlatColor, quoteColor = AppConfig.priceFlatColor;
            if (fullOrder.lastPrice != 0)
                if (fullOrder.referencePrice == 0)
                    lastColor = AppConfig.priceNoRefColor;
                else if (fullOrder.lastPrice > fullOrder.referencePrice)
                    lastColor = AppConfig.priceUpColor;
                else if (fullOrder.lastPrice < fullOrder.referencePrice) lastColor = AppConfig.priceDownColor;
            if (fullOrder.quotePrice != 0)
                if (fullOrder.referencePrice == 0)
                    quoteColor = AppConfig.priceNoRefColor;
                else if (fullOrder.quotePrice > fullOrder.referencePrice)
                    quoteColor = AppConfig.priceUpColor;
                else if (fullOrder.quotePrice < fullOrder.referencePrice) quoteColor = AppConfig.priceDownColor;
            // Same three-way choice and colouring as layout 1, applied to fullOrder.
            priceView.setText(Html.fromHtml(fullOrder.quotePrice != 0 ? String.format("<font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText, String.format("%X", quoteColor).substring(2), quoteText) : fullOrder.lastPrice != 0 ? String.format("<font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText) : ""));
            TextView valueView = findValueView(1);
            String text = "";
            // Both sides must be non-zero or the row stays blank. The detail reply zeroes both
            // when it carries flag -1.
            if ((fullOrder.ratioLeft != 0) && (fullOrder.ratioRight != 0)) {
                // Each side is in units of 1e-10, and exactly 10000000000 is printed as a bare 1
                // rather than through the formatter. For example, left 10000000000 and right
                // 25000000000 give "1:" followed by 2.5 as formatMin2Max10 prints it.
                String left = (fullOrder.ratioLeft == 10000000000L ? "1" : AppConfig.formatMin2Max10.format((double) fullOrder.ratioLeft / 10000000000.0d));
                String right = (fullOrder.ratioRight == 10000000000L ? "1" : AppConfig.formatMin2Max10.format((double) fullOrder.ratioRight / 10000000000.0d));
                text = (left + ":" + right);
            }
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(2);
            // Integer.MIN_VALUE means blank. Other values are in units of 1e-5, so 150000 is
            // formatted as 1.50.
            text = fullOrder.exercisePrice == Integer.MIN_VALUE ? "" : AppConfig.groupedMin2Max5.format((double) fullOrder.exercisePrice / 100000.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(3);
            // When no underlying last price has arrived, the reference price stands in. The row
            // then shows the reference with a change of zero instead of a price of 0.
            int underlyingPrice = fullOrder.underlyingLastPrice == 0 ? fullOrder.underlyingReferencePrice : fullOrder.underlyingLastPrice;
            // Layout 2 uses priceNoRefColor when the underlying reference price is 0. Layouts 4 and 6 have
            // no such branch.
            int underlyingColor = fullOrder.underlyingReferencePrice == 0 ? AppConfig.priceNoRefColor : underlyingPrice > fullOrder.underlyingReferencePrice ? AppConfig.priceUpColor : (underlyingPrice < fullOrder.underlyingReferencePrice) ? AppConfig.priceDownColor : AppConfig.priceFlatColor;
            // The line is built as price, then change, then percent, joined by two spaces each.
            // Without a reference price only the price is shown.
            String underlyingText = PriceFormatter.formatPrice(underlyingPrice, fullOrder.underlyingDecimals);
            /** 價格、漲跌、漲跌幅 **/
            if (fullOrder.underlyingReferencePrice != 0) {
                // change is in the same raw units as the prices. For example, reference 1000 and
                // price 980 give -20, which is shown as ▼ followed by 20 formatted with
                // underlyingDecimals, then -2.00%.
                int change = underlyingPrice - fullOrder.underlyingReferencePrice;
                String changeText = PriceFormatter.formatPrice(Math.abs(change), fullOrder.underlyingDecimals);
                if (change > 0)
                    changeText = "▲" + changeText; ///UP
                else if (change < 0)
                    changeText = "▼" + changeText; ///DOWN
                underlyingText += ("  " + changeText);
                // The percent change is taken against the absolute reference price. For example, a
                // reference of 1000 and a price of 1050 give a change of 50 and show "+5.00%",
                // as format2Decimals uses two decimals. A fall shows no "+" because the
                // formatter supplies the minus sign.
                float percent = fullOrder.underlyingReferencePrice == 0 ? 0 : ((float) change / (float) Math.abs(fullOrder.underlyingReferencePrice) * 100f);
                String percentText = AppConfig.format2Decimals.format(percent);
                percentText += "%";
                if (change > 0)
                    percentText = "+" + percentText;
                underlyingText += ("  " + percentText);
            }
            valueView.setText(underlyingText);
            // The whole line, change and percent included, takes the single colour chosen above.
            valueView.setTextColor(underlyingColor);
            valueView = findValueView(4);
            // priceA and priceB are printed by their own toDisplayString, always in yellow.
            valueView.setText(fullOrder.priceA.toDisplayString());
            valueView.setTextColor(Color.YELLOW);
            valueView = findValueView(5);
            valueView.setText(fullOrder.priceB.toDisplayString());
            valueView.setTextColor(Color.YELLOW);
            valueView = findValueView(6);
            text = AppConfig.groupedNoDecimal.format(fullOrder.volume);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(7);
            // Capital is scaled the same way as in layout 1.
            text = AppConfig.groupedNoDecimal.format(Math.round((double) fullOrder.capital * Math.pow(10.0d, fullOrder.capitalExponent)) / 1000L);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
        } else if (type == 3) {
            // Layout 3 serves both kind 3 and kind 6 from the summary record, and only row 5 tells
            // them apart.
            RecordCodec.SummaryRecord summary = currentInfo.summary;
            TextView priceView = findValueView(0);
            String lastText = PriceFormatter.formatPrice(summary.lastPrice, summary.priceDecimals);
            String quoteText = PriceFormatter.formatPrice(summary.quotePrice, summary.priceDecimals);
            int lastColor = AppConfig.priceFlatColor, quoteColor = AppConfig.priceFlatColor;
            if (summary.lastPrice != 0)
                if (summary.referencePrice == 0)
                    lastColor = AppConfig.priceNoRefColor;
                else if (summary.lastPrice > summary.referencePrice)
                    lastColor = AppConfig.priceUpColor;
                else if (summary.lastPrice < summary.referencePrice) lastColor = AppConfig.priceDownColor;
            if (summary.quotePrice != 0)
                if (summary.referencePrice == 0)
                    quoteColor = AppConfig.priceNoRefColor;
                else if (summary.quotePrice > summary.referencePrice)
                    quoteColor = AppConfig.priceUpColor;
                else if (summary.quotePrice < summary.referencePrice) quoteColor = AppConfig.priceDownColor;
            priceView.setText(Html.fromHtml(summary.quotePrice != 0 ? String.format("<font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText, String.format("%X", quoteColor).substring(2), quoteText) : summary.lastPrice != 0 ? String.format("<font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText) : ""));
            TextView valueView = findValueView(1);
            // nav uses the same Integer.MIN_VALUE blank and hundredths scale as the ratios of
            // layout 1. premiumDiscount and dividendYield below follow the same rule.
            String text = summary.nav == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) summary.nav / 100.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(2);
            text = summary.premiumDiscount == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) summary.premiumDiscount / 100.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(3);
            text = summary.dividendYield == Integer.MIN_VALUE ? "" : AppConfig.format2Decimals.format((double) summary.dividendYield / 100.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(4);
            // Unlike the rows above, marketValue is in units of 1e-5. For example, 123456789
            // becomes 1234.56789 before groupedMin2Max5 formats it.
            text = summary.marketValue == Integer.MIN_VALUE ? "" : AppConfig.groupedMin2Max5.format((double) summary.marketValue / 100000.0d);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(5);
            // Kind 3 shows the fixed label ETF and kind 6 shows Unit Trust. These are literals,
            // not string resources.
            valueView.setText(currentInfo.kind == 3 ? "ETF" : "Unit Trust");
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(6);
            text = AppConfig.groupedNoDecimal.format(summary.volume);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(7);
            text = AppConfig.groupedNoDecimal.format(Math.round((double) summary.capital * Math.pow(10.0d, summary.capitalExponent)) / 1000L);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
        } else if (type == 4) {
            // Layout 4 reads quote. Row 1 is field2Value, row 2 the underlying line, row 3 the gap
            // between this symbol's price and the underlying's, row 4 base price, row 5 turnover,
            // row 6 volume and row 7 holdingQuantity.
            RecordCodec.QuoteRecord quote = currentInfo.quote;
            TextView priceView = findValueView(0);
            String lastText = PriceFormatter.formatPrice(quote.lastPrice, quote.priceDecimals);
            String quoteText = PriceFormatter.formatPrice(quote.quotePrice, quote.priceDecimals);
            int lastColor = AppConfig.priceFlatColor, quoteColor = AppConfig.priceFlatColor;
            if (quote.lastPrice != 0)
                if (quote.referencePrice == 0)
                    lastColor = AppConfig.priceNoRefColor;
                else if (quote.lastPrice > quote.referencePrice)
                    lastColor = AppConfig.priceUpColor;
                else if (quote.lastPrice < quote.referencePrice) lastColor = AppConfig.priceDownColor;
            if (quote.quotePrice != 0)
                if (quote.referencePrice == 0)
                    quoteColor = AppConfig.priceNoRefColor;
                else if (quote.quotePrice > quote.referencePrice)
                    quoteColor = AppConfig.priceUpColor;
                else if (quote.quotePrice < quote.referencePrice) quoteColor = AppConfig.priceDownColor;
            // Same two-price row as layouts 1 to 3, without the dash placeholders that layout 5
            // uses.
            priceView.setText(Html.fromHtml(quote.quotePrice != 0 ? String.format("<font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText, String.format("%X", quoteColor).substring(2), quoteText) : quote.lastPrice != 0 ? String.format("<font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText) : ""));
            TextView valueView = findValueView(1);
            String text = AppConfig.groupedNoDecimal.format(quote.field2Value);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(2);
            // Like layout 2, this falls back to the reference price when no underlying last price
            // has arrived.
            int underlyingPrice = quote.underlyingLastPrice == 0 ? quote.underlyingReferencePrice : quote.underlyingLastPrice;
            // The colour compares against the underlying reference even when it is 0. For example,
            // reference 0 and last 500 give priceUpColor, while the change and percent parts are
            // left off.
            int underlyingColor = underlyingPrice > quote.underlyingReferencePrice ? AppConfig.priceUpColor : (underlyingPrice < quote.underlyingReferencePrice) ? AppConfig.priceDownColor : AppConfig.priceFlatColor;
            String underlyingText = PriceFormatter.formatPrice(underlyingPrice, quote.underlyingDecimals);
            /** 價格、漲跌、漲跌幅 **/
            if (quote.underlyingReferencePrice != 0) {
                int change = underlyingPrice - quote.underlyingReferencePrice;
                String changeText = PriceFormatter.formatPrice(Math.abs(change), quote.underlyingDecimals);
                if (change > 0)
                    changeText = "▲" + changeText; ///UP
                else if (change < 0)
                    changeText = "▼" + changeText; ///DOWN
                underlyingText += ("  " + changeText);
                float percent = quote.underlyingReferencePrice == 0 ? 0 : ((float) change / (float) Math.abs(quote.underlyingReferencePrice) * 100f);
                String percentText = AppConfig.format2Decimals.format(percent);
                percentText += "%";
                if (change > 0)
                    percentText = "+" + percentText;
                underlyingText += ("  " + percentText);
            }
            valueView.setText(underlyingText);
            valueView.setTextColor(underlyingColor);
            valueView = findValueView(3);
            // Both sides fall back to a reference price when their latest value is 0, so the row
            // still has numbers before any trade has been reported.
            int lastUnderlying = quote.underlyingLastPrice == 0 ? quote.underlyingReferencePrice : quote.underlyingLastPrice;
            int current = quote.latestReferencePrice == 0 ? quote.referencePrice : quote.latestReferencePrice;
            // The two prices can use different decimal counts, so each is decoded with its own
            // count before the subtraction, and the result is a double rather than raw units. If
            // the decoded values are 12.50 and 12.00, the difference 0.5 gets a leading plus and
            // priceUpColor.
            double difference = PriceFormatter.decodePrice(current, quote.priceDecimals) - PriceFormatter.decodePrice(lastUnderlying, quote.underlyingDecimals);
            String differenceText = AppConfig.defaultPriceFormat.format(difference);
            if (difference > 0)
                differenceText = "+" + differenceText;
            // The colour follows only the sign of the difference, so an exact 0 stays
            // priceFlatColor and gets no sign.
            int differenceColor = AppConfig.priceFlatColor;
            if (difference > 0)
                differenceColor = AppConfig.priceUpColor;
            else if (difference < 0) differenceColor = AppConfig.priceDownColor;
            valueView.setText(differenceText);
            valueView.setTextColor(differenceColor);
            valueView = findValueView(4);
            // basePrice comes from the packet and is overwritten by the detail reply's price when
            // that reply carries flag -1.
            valueView.setText(PriceFormatter.formatPrice(quote.basePrice, quote.priceDecimals));
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(5);
            // turnover prints itself through toDisplayString, in yellow as in layouts 5 and 6.
            valueView.setText(quote.turnover.toDisplayString());
            valueView.setTextColor(Color.YELLOW);
            valueView = findValueView(6);
            text = AppConfig.groupedNoDecimal.format(quote.volume);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(7);
            // holdingQuantity keeps the packet's value until a matching HoldingMessage reply
            // overwrites it.
            text = AppConfig.groupedNoDecimal.format(quote.holdingQuantity);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
        } else if (type == 5) {
            // Layout 5 shows three prices in row 0 and counters in rows 1 to 3. Rows 4 to 7 match
            // layout 4.
            RecordCodec.QuoteRecord quote = currentInfo.quote;
            TextView priceView = findValueView(0);
            String lastText = PriceFormatter.formatPrice(quote.lastPrice, quote.priceDecimals);
            String quoteText = PriceFormatter.formatPrice(quote.quotePrice, quote.priceDecimals);
            // secondaryQuotePrice is filled from the QuoteMessage2 reply's count and follows the
            // same zero and reference rules as the other two prices.
            String secondaryText = PriceFormatter.formatPrice(quote.secondaryQuotePrice, quote.priceDecimals);
            int lastColor = AppConfig.priceFlatColor, quoteColor = AppConfig.priceFlatColor, secondaryColor = AppConfig.priceFlatColor;
            if (quote.lastPrice != 0)
                if (quote.referencePrice == 0)
                    lastColor = AppConfig.priceNoRefColor;
                else if (quote.lastPrice > quote.referencePrice)
                    lastColor = AppConfig.priceUpColor;
                else if (quote.lastPrice < quote.referencePrice) lastColor = AppConfig.priceDownColor;
            if (quote.quotePrice != 0)
                if (quote.referencePrice == 0)
                    quoteColor = AppConfig.priceNoRefColor;
                else if (quote.quotePrice > quote.referencePrice)
                    quoteColor = AppConfig.priceUpColor;
                else if (quote.quotePrice < quote.referencePrice) quoteColor = AppConfig.priceDownColor;
            if (quote.secondaryQuotePrice != 0)
                if (quote.referencePrice == 0)
                    secondaryColor = AppConfig.priceNoRefColor;
                else if (quote.secondaryQuotePrice > quote.referencePrice)
                    secondaryColor = AppConfig.priceUpColor;
                else if (quote.secondaryQuotePrice < quote.referencePrice) secondaryColor = AppConfig.priceDownColor;
            // In this layout a zero price becomes a dash, so the row keeps all three slots
            // whenever any one price is known.
            if (quote.quotePrice == 0) quoteText = "-";
            if (quote.lastPrice == 0) lastText = "-";
            if (quote.secondaryQuotePrice == 0) secondaryText = "-";
            // The on-screen order is secondary, last, quote. For example, secondary 0, last 1050
            // and quote 0 with reference 1000 show a flat-coloured dash, 1050 in priceUpColor, and
            // another dash. If all three are zero the row is cleared.
            priceView.setText(Html.fromHtml((quote.quotePrice != 0) || (quote.lastPrice != 0) || (quote.secondaryQuotePrice != 0) ? String.format("<font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font>", String.format("%X", secondaryColor).substring(2), secondaryText, String.format("%X", lastColor).substring(2), lastText, String.format("%X", quoteColor).substring(2), quoteText) : ""));
            TextView valueView = findValueView(1);
            String text = AppConfig.groupedNoDecimal.format(quote.field2Value);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(2);
            // updateCount starts from the packet's value and gains one for each matching
            // OrderMessage reply whose flagB is not -1.
            text = AppConfig.groupedNoDecimal.format(quote.updateCount);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(3);
            // netChange uses Integer.MIN_VALUE as blank, which the detail reply sets when it
            // carries flag -1. Other values are printed whole with no scaling.
            text = quote.netChange == Integer.MIN_VALUE ? "" : AppConfig.groupedNoDecimal.format(quote.netChange);
            // The plus sign is added only for positive values. The blank marker is negative, so it
            // stays empty.
            text = (quote.netChange > 0) ? ("+" + text) : text;
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(4);
            valueView.setText(PriceFormatter.formatPrice(quote.basePrice, quote.priceDecimals));
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(5);
            valueView.setText(quote.turnover.toDisplayString());
            valueView.setTextColor(Color.YELLOW);
            valueView = findValueView(6);
            text = AppConfig.groupedNoDecimal.format(quote.volume);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(7);
            text = AppConfig.groupedNoDecimal.format(quote.holdingQuantity);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
        } else if (type == 6) {
            // Layout 6 is layout 4 with row 3 showing updateCount instead of the price difference.
            RecordCodec.QuoteRecord quote = currentInfo.quote;
            TextView priceView = findValueView(0);
            String lastText = PriceFormatter.formatPrice(quote.lastPrice, quote.priceDecimals);
            String quoteText = PriceFormatter.formatPrice(quote.quotePrice, quote.priceDecimals);
            int lastColor = AppConfig.priceFlatColor, quoteColor = AppConfig.priceFlatColor;
            if (quote.lastPrice != 0)
                if (quote.referencePrice == 0)
                    lastColor = AppConfig.priceNoRefColor;
                else if (quote.lastPrice > quote.referencePrice)
                    lastColor = AppConfig.priceUpColor;
                else if (quote.lastPrice < quote.referencePrice) lastColor = AppConfig.priceDownColor;
            if (quote.quotePrice != 0)
                if (quote.referencePrice == 0)
                    quoteColor = AppConfig.priceNoRefColor;
                else if (quote.quotePrice > quote.referencePrice)
                    quoteColor = AppConfig.priceUpColor;
                else if (quote.quotePrice < quote.referencePrice) quoteColor = AppConfig.priceDownColor;
            priceView.setText(Html.fromHtml(quote.quotePrice != 0 ? String.format("<font color=\"#%s\">%s</font> / <font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText, String.format("%X", quoteColor).substring(2), quoteText) : quote.lastPrice != 0 ? String.format("<font color=\"#%s\">%s</font>", String.format("%X", lastColor).substring(2), lastText) : ""));
            TextView valueView = findValueView(1);
            String text = AppConfig.groupedNoDecimal.format(quote.field2Value);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(2);
            // The underlying line is built as in layout 4, with the same colouring that has no
            // separate no-reference case.
            int underlyingPrice = quote.underlyingLastPrice == 0 ? quote.underlyingReferencePrice : quote.underlyingLastPrice;
            int underlyingColor = underlyingPrice > quote.underlyingReferencePrice ? AppConfig.priceUpColor : (underlyingPrice < quote.underlyingReferencePrice) ? AppConfig.priceDownColor : AppConfig.priceFlatColor;
            String underlyingText = PriceFormatter.formatPrice(underlyingPrice, quote.underlyingDecimals);
            /** 價格、漲跌、漲跌幅 **/
            if (quote.underlyingReferencePrice != 0) {
                int change = underlyingPrice - quote.underlyingReferencePrice;
                String changeText = PriceFormatter.formatPrice(Math.abs(change), quote.underlyingDecimals);
                if (change > 0)
                    changeText = "▲" + changeText; ///UP
                else if (change < 0)
                    changeText = "▼" + changeText; ///DOWN
                underlyingText += ("  " + changeText);
                float percent = quote.underlyingReferencePrice == 0 ? 0 : ((float) change / (float) Math.abs(quote.underlyingReferencePrice) * 100f);
                String percentText = AppConfig.format2Decimals.format(percent);
                percentText += "%";
                if (change > 0)
                    percentText = "+" + percentText;
                underlyingText += ("  " + percentText);
            }
            valueView.setText(underlyingText);
            valueView.setTextColor(underlyingColor);
            valueView = findValueView(3);
            text = AppConfig.groupedNoDecimal.format(quote.updateCount);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(4);
            valueView.setText(PriceFormatter.formatPrice(quote.basePrice, quote.priceDecimals));
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(5);
            valueView.setText(quote.turnover.toDisplayString());
            valueView.setTextColor(Color.YELLOW);
            valueView = findValueView(6);
            text = AppConfig.groupedNoDecimal.format(quote.volume);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
            valueView = findValueView(7);
            text = AppConfig.groupedNoDecimal.format(quote.holdingQuantity);
            valueView.setText(text);
            valueView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Requests the holding for the symbol. The reply is decoded on screen2's worker thread and
     * applied on the UI thread. It only updates kinds 4 and 5, whose layouts show holdingQuantity
     * in row 7, and only when symbolType and symbolText match the displayed packet.
     */
    private void holdingRepositorySend(Symbol stock) {
        snapshotRepository.send(HoldingMessage.encode(stock), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet tlv) {
                getFunction().screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final HoldingMessage.HoldingRecord record2 = HoldingMessage.decode(tlv.payload);
                        getFunction().screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After reset, currentInfo stays null until the info reply is
                                // applied. A reply handled in that window is dropped, not kept for
                                // later.
                                if (currentInfo == null) return;
                                if ((currentInfo.version == record2.symbolType) && (currentInfo.account.equals(record2.symbolText))
                                        && ((currentInfo.kind == 4) || (currentInfo.kind == 5))) {
                                    // Only this one field changes before the full redraw.
                                    currentInfo.quote.holdingQuantity = record2.volume;
                                    updateView();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Requests quote prices for the symbol. The handler checks only that currentInfo exists, then
     * writes rate into the quotePrice of the record that currentInfo.kind selects.
     */
    private void pointRepositorySendRaw(final Symbol stock) {
        pointRepository.send(QuoteMessage2.encode(stock), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet tlv) {
                getFunction().screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final QuoteMessage2.QuoteRecord price = QuoteMessage2.decode(tlv.payload);
                        getFunction().screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentInfo == null) return;
                                if (currentInfo.kind == 1) {
                                    currentInfo.order.quotePrice = price.rate;
                                } else if (currentInfo.kind == 2) {
                                    currentInfo.fullOrder.quotePrice = price.rate;
                                } else if ((currentInfo.kind == 3) || (currentInfo.kind == 6)) {
                                    currentInfo.summary.quotePrice = price.rate;
                                } else if ((currentInfo.kind == 4) || (currentInfo.kind == 5)) {
                                    // Kinds 4 and 5 also take count as secondaryQuotePrice, which
                                    // only layout 5 draws.
                                    RecordCodec.QuoteRecord q = currentInfo.quote;
                                    q.secondaryQuotePrice = price.count;
                                    q.quotePrice = price.rate;
                                }
                                // This also runs for kinds outside 1 to 6, where updateView
                                // returns without drawing.
                                updateView();
                            }
                        });
                    }
                });
            }
        });
    }

    /** 查詢標的商品的價格 **/
    private void tradeRepositorySend(Symbol underlying) {
        // The reply is matched against the underlying named in the packet, not against stock. For
        // kind 2 that is fullOrder.underlyingType and underlyingText, and for kinds 4 and 5 it is
        // quote.underlyingType and quote.remark.
        tradeRepository.send(PositionMessage2.encode(underlying), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet tlv) {
                getFunction().screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final PositionMessage2.PositionRecord record2 = PositionMessage2.decode(tlv.payload);
                        getFunction().screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentInfo == null) return;
                                if (currentInfo.kind == 2) {
                                    if ((record2.type != currentInfo.fullOrder.underlyingType)
                                            || (!record2.orderNo.equals(currentInfo.fullOrder.underlyingText)))
                                        return;
                                    RecordCodec.FullOrderRecord fullOrder = currentInfo.fullOrder;
                                    // flag -1 makes count the underlying reference price and
                                    // zeroes the last price, so updateView falls back to the
                                    // reference. Any other flag makes count the last price and
                                    // keeps the reference. For example, a -1 reply with count 1000
                                    // followed by a trade reply with count 1020 shows 1020 with a
                                    // change of 20.
                                    if (record2.flag == -1) {
                                        fullOrder.underlyingReferencePrice = record2.count;
                                        fullOrder.underlyingLastPrice = 0;
                                    } else {
                                        fullOrder.underlyingLastPrice = record2.count;
                                    }
                                } else if ((currentInfo.kind == 4) || (currentInfo.kind == 5)) {
                                    if ((record2.type != currentInfo.quote.underlyingType)
                                            || (!record2.orderNo.equals(currentInfo.quote.remark)))
                                        return;
                                    RecordCodec.QuoteRecord q = currentInfo.quote;
                                    if (record2.flag == -1) {
                                        q.underlyingReferencePrice = record2.count;
                                        q.underlyingLastPrice = 0;
                                    } else {
                                        q.underlyingLastPrice = record2.count;
                                    }
                                }
                                // Kinds other than 2, 4 and 5 change nothing but still redraw.
                                updateView();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Empties only the value views. The titles stay on screen until the next accepted info packet
     * clears the tag and updateView rebuilds them.
     */
    private void clearValues() {
        for (int ix = 0; ix <= 7; ix++) findValueView(ix).setText("");
    }

    /**
     * Calls reset on each repository that has been assigned and skips null ones, so it can run
     * before the panel is fully wired.
     */
    public final void cancelRequests() {
        if (moreInfoRepository != null) moreInfoRepository.reset();
        if (quoteRepository != null) quoteRepository.reset();
        if (detailRepository != null) detailRepository.reset();
        if (snapshotRepository != null) snapshotRepository.reset();
        if (pointRepository != null) pointRepository.reset();
        if (tradeRepository != null) tradeRepository.reset();
    }

    /**
     * stock and currentInfo are cleared before the repositories are reset. A reply already queued
     * on the UI thread then fails either the currentInfo null check or the stock match, and is
     * dropped.
     */
    public final void reset() {
        stock = null;
        currentInfo = null;
        cancelRequests();
        clearValues();
    }

    public ScreenFunction getFunction() {
        return function;
    }

    /**
     * Switches the panel to stock2. Passing the symbol already shown does nothing, and passing
     * null only clears the panel. Any other value clears the panel and sends five requests; only
     * the info reply can create currentInfo, so the other replies take effect only after it.
     */
    public void setStock(Symbol stock2) {
        // This check runs first, so a call made too early throws without clearing the current
        // display.
        if (function == null)
            throw new UnsupportedOperationException("Please execute initialize first");
        // Symbol.equals decides what counts as a repeat. For a repeat, reset is not called and the
        // requests already running continue.
        if (stock != null)
            if (stock.equals(stock2)) return;
        // reset runs even when stock2 is null, so setStock(null) empties the panel.
        reset();
        if (stock2 == null) return;
        stock = stock2;
        // quoteRepository, detailRepository, snapshotRepository, pointRepository and
        // moreInfoRepository are called here without null checks, so each must already be assigned
        // or a NullPointerException is thrown.
        quoteRepository.send(OrderMessage.encodeOne(stock2), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet tlv) {
                getFunction().screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final OrderMessage.OrderRecord record2 = OrderMessage.decode(tlv.payload);
                        getFunction().screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentInfo == null) return;
                                // Matches version against symbolType and account against code.
                                // Replies for another symbol return early.
                                if ((currentInfo.version != record2.symbolType) || (!currentInfo.account.equals(record2.code)))
                                    return;
                                // A reply with flagB -1 returns here, so it is never counted.
                                if (record2.flagB == -1) return;
                                if ((currentInfo.kind == 4) || (currentInfo.kind == 5)) {
                                    RecordCodec.QuoteRecord q = currentInfo.quote;
                                    // Each accepted reply adds one, so row 2 of layout 5 and row 3
                                    // of layout 6 count up from the packet's value.
                                    q.updateCount++;
                                    updateView();
                                }
                            }
                        });
                    }
                });
            }
        });
        // The detail reply fills prices for the symbol itself, and its fields map to record fields
        // with other names. For example, record2.count becomes referencePrice or
        // latestReferencePrice depending on flag, and record2.volume becomes a high price.
        detailRepository.send(PositionMessage2.encode(stock2), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet tlv) {
                getFunction().screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final PositionMessage2.PositionRecord record2 = PositionMessage2.decode(tlv.payload);
                        getFunction().screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentInfo == null) return;
                                // The match compares the reply's type with version and its orderNo
                                // with account.
                                if ((currentInfo.version != record2.type) || (!currentInfo.account.equals(record2.orderNo)))
                                    return;
                                if (record2.flag == -1) {
                                    /** -1 表示沒有成交資料，只保留基本價格並清除其餘欄位 **/
                                    if (currentInfo.kind == 1) {
                                        RecordCodec.OrderRecord seriesData = currentInfo.order;
                                        seriesData.basePrice = record2.price;
                                        seriesData.referencePrice = record2.count;
                                        seriesData.baseHighPrice = record2.volume;
                                        seriesData.baseLowPrice = record2.bid;
                                        seriesData.latestReferencePrice = 0;
                                        seriesData.volume = 0;
                                        seriesData.capital = 0;
                                        seriesData.lastPrice = 0;
                                        seriesData.quotePrice = 0;
                                        // These are set to Integer.MIN_VALUE rather than 0 because
                                        // updateView prints MIN_VALUE as an empty row. The zeroed
                                        // prices are drawn blank or flat by the zero checks, while
                                        // volume and capital show 0.
                                        seriesData.peRatio = Integer.MIN_VALUE;
                                        seriesData.pbvRatio = Integer.MIN_VALUE;
                                        seriesData.dividendYield = Integer.MIN_VALUE;
                                        seriesData.eps = Integer.MIN_VALUE;
                                    } else if (currentInfo.kind == 2) {
                                        RecordCodec.FullOrderRecord seriesData = currentInfo.fullOrder;
                                        seriesData.basePrice = record2.price;
                                        seriesData.referencePrice = record2.count;
                                        seriesData.baseHighPrice = record2.volume;
                                        seriesData.baseLowPrice = record2.bid;
                                        seriesData.latestReferencePrice = 0;
                                        seriesData.volume = 0;
                                        seriesData.capital = 0;
                                        seriesData.lastPrice = 0;
                                        seriesData.quotePrice = 0;
                                        // Zeroing both ratio sides blanks row 1 of layout 2, which
                                        // needs both to be non-zero.
                                        seriesData.ratioLeft = 0;
                                        seriesData.ratioRight = 0;
                                        seriesData.exercisePrice = Integer.MIN_VALUE;
                                    } else if ((currentInfo.kind == 3) || (currentInfo.kind == 6)) {
                                        RecordCodec.SummaryRecord seriesData = currentInfo.summary;
                                        seriesData.basePrice = record2.price;
                                        seriesData.referencePrice = record2.count;
                                        seriesData.baseHighPrice = record2.volume;
                                        seriesData.baseLowPrice = record2.bid;
                                        seriesData.latestReferencePrice = 0;
                                        seriesData.volume = 0;
                                        seriesData.capital = 0;
                                        seriesData.lastPrice = 0;
                                        seriesData.quotePrice = 0;
                                        seriesData.nav = Integer.MIN_VALUE;
                                        seriesData.premiumDiscount = Integer.MIN_VALUE;
                                        seriesData.dividendYield = Integer.MIN_VALUE;
                                        seriesData.marketValue = Integer.MIN_VALUE;
                                    } else if ((currentInfo.kind == 4) || (currentInfo.kind == 5)) {
                                        // Kinds 4 and 5 also clear secondaryQuotePrice, so row 0
                                        // of layout 5 becomes empty once all three prices are 0.
                                        // capital is not set for these kinds.
                                        RecordCodec.QuoteRecord q = currentInfo.quote;
                                        q.basePrice = record2.price;
                                        q.referencePrice = record2.count;
                                        q.baseHighPrice = record2.volume;
                                        q.baseLowPrice = record2.bid;
                                        q.latestReferencePrice = 0;
                                        q.volume = 0;
                                        q.netChange = Integer.MIN_VALUE;
                                        q.lastPrice = 0;
                                        q.quotePrice = 0;
                                        q.secondaryQuotePrice = 0;
                                    }
                                } else {
                                    // Any other flag is a trade update. It sets last, high, low,
                                    // latestReferencePrice and volume, plus capital for kinds 1,
                                    // 2, 3 and 6. It leaves referencePrice and the blank markers
                                    // as they were.
                                    if (currentInfo.kind == 1) {
                                        RecordCodec.OrderRecord seriesData = currentInfo.order;
                                        seriesData.lastPrice = record2.price;
                                        seriesData.highPrice = record2.volume;
                                        seriesData.lowPrice = record2.bid;
                                        seriesData.latestReferencePrice = record2.count;
                                        seriesData.capital = record2.flags;
                                        seriesData.volume = record2.high;
                                    } else if (currentInfo.kind == 2) {
                                        RecordCodec.FullOrderRecord seriesData = currentInfo.fullOrder;
                                        seriesData.lastPrice = record2.price;
                                        seriesData.highPrice = record2.volume;
                                        seriesData.lowPrice = record2.bid;
                                        seriesData.latestReferencePrice = record2.count;
                                        seriesData.capital = record2.flags;
                                        seriesData.volume = record2.high;
                                    } else if ((currentInfo.kind == 3) || (currentInfo.kind == 6)) {
                                        RecordCodec.SummaryRecord seriesData = currentInfo.summary;
                                        seriesData.lastPrice = record2.price;
                                        seriesData.highPrice = record2.volume;
                                        seriesData.lowPrice = record2.bid;
                                        seriesData.latestReferencePrice = record2.count;
                                        seriesData.capital = record2.flags;
                                        seriesData.volume = record2.high;
                                    } else if ((currentInfo.kind == 4) || (currentInfo.kind == 5)) {
                                        RecordCodec.QuoteRecord q = currentInfo.quote;
                                        q.lastPrice = record2.price;
                                        q.highPrice = record2.volume;
                                        q.lowPrice = record2.bid;
                                        q.latestReferencePrice = record2.count;
                                        q.volume = record2.high;
                                    }
                                }
                                updateView();
                            }
                        });
                    }
                });
            }
        });
        // The handlers for these two requests check currentInfo when they run, so a reply handled
        // before the info packet is parsed is dropped.
        holdingRepositorySend(stock2);
        pointRepositorySendRaw(stock2);
        // This request is the one that creates currentInfo. Its reply is decoded through
        // WorkerPool rather than through screen2's worker thread.
        moreInfoRepository.send(RecordCodec.serialize(stock2), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet tlv) {
                getFunction();
                WorkerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final RecordCodec.InfoPacket p = RecordCodec.parse(tlv.payload);
                        getFunction().screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Matches against stock, because currentInfo is still null at this
                                // point. A packet for a symbol that was replaced after this
                                // request was sent fails the check and is dropped.
                                if ((stock != null) && (p.version == stock.type) && (p.account.equals(stock.text))) {
                                    currentInfo = p;
                                    /** 有標的商品時另外查詢標的價格 **/
                                    Symbol stock3;
                                    // Kind 2 names its underlying in fullOrder, and kinds 4 and 5
                                    // name it in quote, with remark as the text. Every other kind
                                    // has no underlying and sends no underlying request.
                                    if (p.kind == 2) stock3 = new Symbol(p.fullOrder.underlyingType, p.fullOrder.underlyingText);
                                    else if ((p.kind != 4) && (p.kind != 5))
                                        stock3 = null;
                                    else
                                        stock3 = new Symbol(p.quote.underlyingType, p.quote.remark);
                                    if (stock3 != null) tradeRepositorySend(stock3);
                                    // A new packet starts the panel scrolled to the top.
                                    scrollView.scrollTo(0, 0);
                                    // Clearing the tag makes updateView rebuild the titles even
                                    // when the layout type has not changed, which refreshes the
                                    // underlying name used as a title.
                                    contentLayout.setTag(null);
                                    updateView();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
