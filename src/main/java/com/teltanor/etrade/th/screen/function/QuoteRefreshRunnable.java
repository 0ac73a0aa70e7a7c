/*
 * Copies the live quote held in QuoteChartScreen.currentQuote into the screen's time, price,
 * volume and average labels; postQuoteRefresh queues a new instance on the UI thread for each
 * update. The deal price and the average are compared with groupNo as the reference to pick the
 * up, down, flat or no-reference colour, and with no quote the fields are reset.
 */
package com.teltanor.etrade.th.screen.function;

import android.widget.TextView;

import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;

// 更新即時報價欄位
final class QuoteRefreshRunnable
        implements Runnable {
    /**
     * Reads currentQuote when run, not when created, so it always shows the latest values written
     * by the listeners.
     */
    final QuoteChartScreen screen;

    QuoteRefreshRunnable(QuoteChartScreen quoteChartScreen) {
        screen = quoteChartScreen;
    }

    @Override
    public final void run() {
        // 如果有取得目前的即時報價資料
        if (screen.currentQuote != null) {
            screen.timeLabel.setText(screen.currentQuote.detailDesc.toHourMinuteString());
            String dealPrice;
            // A dealPrice value of zero means there is no trade, so the previous reference price in
            // groupNo is shown with a zero change.
            if (screen.currentQuote.dealPrice != 0) {
                TextView dealLabel;
                int colorValue;
                // shortCode is passed to PriceFormatter as the second argument for both the price
                // and its absolute gap to groupNo.
                String dealPriceStr = PriceFormatter.formatPrice(screen.currentQuote.dealPrice, screen.currentQuote.shortCode);
                String gapStr = PriceFormatter.formatPrice(
                        Math.abs(screen.currentQuote.dealPrice - screen.currentQuote.groupNo),
                        screen.currentQuote.shortCode);
                String arrow = "";
                if (screen.currentQuote.dealPrice > screen.currentQuote.groupNo) {
                    // 上漲
                    arrow = "▲";
                    gapStr = arrow + gapStr;
                } else if (screen.currentQuote.dealPrice < screen.currentQuote.groupNo) {
                    // 下跌
                    arrow = "▼";
                    gapStr = arrow + gapStr;
                }
                // Computed before the zero check; e.g. deal 105 against reference 100 gives a gap
                // of ▲5 and 5.00, but when groupNo is 0 the percentage is not shown.
                String bil = AppConfig.format2Decimals.format(
                        Math.abs((float)
                            (screen.currentQuote.dealPrice - screen.currentQuote.groupNo) /
                                    screen.currentQuote.groupNo * 100));
                // A zero reference gets the no-reference colour; otherwise the deal is coloured
                // up, down or flat against groupNo.
                if (screen.currentQuote.groupNo == 0) {
                    // 沒有昨收無法比較
                    dealLabel = screen.dealLabel;
                    colorValue = AppConfig.priceNoRefColor;
                } else if (screen.currentQuote.dealPrice > screen.currentQuote.groupNo) {
                    dealLabel = screen.dealLabel;
                    colorValue = AppConfig.priceUpColor;
                } else if (screen.currentQuote.dealPrice < screen.currentQuote.groupNo) {
                    dealLabel = screen.dealLabel;
                    colorValue = AppConfig.priceDownColor;
                } else {
                    dealLabel = screen.dealLabel;
                    colorValue = AppConfig.priceFlatColor;
                }
                dealLabel.setTextColor(colorValue);
                if (screen.currentQuote.groupNo != 0) {
                    dealPrice = String.format("%s %s(%s%%)", dealPriceStr, gapStr, bil);
                } else {
                    dealPrice = dealPriceStr;
                }
                screen.dealLabel.setText(dealPrice);
            } else {
                // With no trade the reference price is shown with a zero gap and 0.00%, or on its
                // own when there is no reference either.
                String priceStr = PriceFormatter.formatPrice(screen.currentQuote.groupNo, screen.currentQuote.shortCode);
                String gapStr = PriceFormatter.formatPrice(0, screen.currentQuote.shortCode);
                int colorValue2;
                if (screen.currentQuote.groupNo != 0) {
                    // 有昨收價
                    colorValue2 = AppConfig.priceFlatColor;
                    dealPrice = String.format("%s %s(0.00%%)", priceStr, gapStr);
                } else {
                    colorValue2 = AppConfig.priceNoRefColor;
                    dealPrice = priceStr;
                }
                screen.dealLabel.setTextColor(colorValue2);
                screen.dealLabel.setText(dealPrice);
            }
            // volume and closeTime are shown as the two volume figures.
            screen.volLabel.setText("Vol " + AppConfig.groupedNoDecimal.format(screen.currentQuote.volume) +
                    "/" + AppConfig.groupedNoDecimal.format(screen.currentQuote.closeTime));
            int colorValue3 = AppConfig.priceFlatColor;
            // Both prices are decoded before comparing; the average keeps the flat colour when it
            // is 0 and the no-reference colour when groupNo is 0.
            double avgPrice = PriceFormatter.decodePrice(screen.currentQuote.avgPrice, screen.currentQuote.shortCode);
            double groupNo = PriceFormatter.decodePrice(screen.currentQuote.groupNo, screen.currentQuote.shortCode);
            if (screen.currentQuote.avgPrice != 0) {
                if (screen.currentQuote.groupNo == 0) {
                    colorValue3 = AppConfig.priceNoRefColor;
                } else if (avgPrice > groupNo) {
                    colorValue3 = AppConfig.priceUpColor;
                } else if (avgPrice < groupNo) {
                    colorValue3 = AppConfig.priceDownColor;
                }
            }
            String qtyA = PriceFormatter.formatPrice(screen.currentQuote.avgPrice, screen.currentQuote.shortCode);
            screen.avgLabel.setText("Avg. " + qtyA);
            screen.avgLabel.setTextColor(colorValue3);
            return;
        }
        // Without a quote the time shows 00:00 and the other fields are emptied.
        screen.resetQuoteDisplay();
    }
}
