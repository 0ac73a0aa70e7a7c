/*
 * Shows the selected account's figures in a panel of one or two swipeable pages, placed inside the
 * screen's account layout. The constructor builds the panel and both pages once. Each call to
 * onAccountSelected then relabels the pages through refreshPages, writes identifying text and
 * sends a request through the shared TypedRecordCodec. The reply is parsed on a WorkerPool thread
 * and written into the cached TextViews through runOnUiThread. It is written only while the
 * replying account is still the selected one. The page listener, refreshPages and the reply
 * handler all share currentPage, account and the two page views.
 */
package com.teltanor.etrade.th.screen.function;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltanor.component.PageIndicator;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.TypedRecordCodec;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class AccountPageView extends AccountComponent
{
    /**
     * Root RelativeLayout holding the pager, arrow and indicator. It stays GONE until an account
     * with status 'S' is selected, and is hidden again for any other status.
     */
    private View panel;
    ViewPager pager;
    PageIndicator pageIndicator;
    View firstPage;
    View secondPage;
    /**
     * Page index kept across refreshes, so re-selecting the same entry does not jump back to the
     * first page. It is updated by onPageSelected and reset to 0 only when a different entry
     * object is selected.
     */
    int currentPage = 0;
    /**
     * Last entry selected with status 'S', or null. refreshPages reads its flag to choose the
     * layout, and the reply handler compares against its account to drop replies for an earlier
     * selection.
     */
    DetailMessage.Entry account;
    /**
     * Java runs field initializers after super(s) returns and in textual order. accountService and
     * container below both read this field, so it must stay declared before them.
     */
    ScreenFunction function = super.account;

    private TypedRecordCodec accountService = new TypedRecordCodec(function.screen.activity, function.screen.screenType);
    private ImageButton arrowButton;
    /**
     * Looked up once per instance; the panel is added to this FrameLayout in the constructor.
     */
    private FrameLayout container = (FrameLayout)function.notifyScreenChanged().findViewById(R.id.layout_account);

    public AccountPageView(ScreenFunction s)
    {
        super(s);
        RelativeLayout layout = new RelativeLayout(function.screen.context);
        pager = new ViewPager(function.screen.context);
        // -1 is MATCH_PARENT, so the pager fills the panel. The arrow and indicator added after it
        // are drawn over it at the right edge.
        layout.addView(pager, -1, -1);
        arrowButton = new ImageButton(function.screen.context);
        arrowButton.setBackgroundResource(R.drawable.helf_button_left);
        arrowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowButton.setPadding(0, 0, 0, 0);
        // Starts pointing right because page 0 is shown first.
        updateArrow(true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(function.screen.context, 22), DensityUtil.dpToPx(function.screen.context, 50));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(arrowButton, lp);

        pageIndicator = new PageIndicator(function.screen.context);
        pageIndicator.setIndicatorSize(8);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(function.screen.context, 24), DensityUtil.dpToPx(function.screen.context, 10));
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(pageIndicator, lp2);

        this.panel = layout;
        // Hidden until onAccountSelected receives a status 'S' entry.
        this.panel.setVisibility(View.GONE);

        // Full container width and a fixed height of 100 dp.
        container.addView(this.panel, -1, DensityUtil.dpToPx(function.screen.context, 100));

        LayoutInflater inflater = LayoutInflater.from(function.screen.context);
        // attachToRoot is false because the pager adapter attaches the page itself in
        // instantiateItem. Both pages inflate the same layout and differ only in the labels
        // refreshPages writes.
        View v = inflater.inflate(R.layout.function_3000_account, pager, false);
        // The holder is stored as the view's tag, so refreshPages, clearValues and the reply
        // handler reach the TextViews without repeating findViewById.
        AccountRow row = new AccountRow();
        row.label1 = (TextView)v.findViewById(R.id.tv_label1);
        row.label2 = (TextView)v.findViewById(R.id.tv_label2);
        row.label3 = (TextView)v.findViewById(R.id.tv_label3);
        row.label4 = (TextView)v.findViewById(R.id.tv_label4);
        row.label5 = (TextView)v.findViewById(R.id.tv_label5);
        row.value1 = (TextView)v.findViewById(R.id.tv_value1);
        row.value2 = (TextView)v.findViewById(R.id.tv_value2);
        row.value3 = (TextView)v.findViewById(R.id.tv_value3);
        row.value4 = (TextView)v.findViewById(R.id.tv_value4);
        row.value5 = (TextView)v.findViewById(R.id.tv_value5);
        row.rightLayout = (LinearLayout)v.findViewById(R.id.layout_right);
        row.label6 = (TextView)v.findViewById(R.id.tv_label6);
        row.label7 = (TextView)v.findViewById(R.id.tv_label7);
        row.label8 = (TextView)v.findViewById(R.id.tv_label8);
        row.label9 = (TextView)v.findViewById(R.id.tv_label9);
        row.label10 = (TextView)v.findViewById(R.id.tv_label10);
        row.value6 = (TextView)v.findViewById(R.id.tv_value6);
        row.value7 = (TextView)v.findViewById(R.id.tv_value7);
        row.value8 = (TextView)v.findViewById(R.id.tv_value8);
        row.value9 = (TextView)v.findViewById(R.id.tv_value9);
        row.value10 = (TextView)v.findViewById(R.id.tv_value10);
        v.setTag(row);
        this.firstPage = v;
        View v2 = inflater.inflate(R.layout.function_3000_account, pager, false);
        AccountRow row2 = new AccountRow();
        row2.label1 = (TextView)v2.findViewById(R.id.tv_label1);
        row2.label2 = (TextView)v2.findViewById(R.id.tv_label2);
        row2.label3 = (TextView)v2.findViewById(R.id.tv_label3);
        row2.label4 = (TextView)v2.findViewById(R.id.tv_label4);
        row2.label5 = (TextView)v2.findViewById(R.id.tv_label5);
        row2.value1 = (TextView)v2.findViewById(R.id.tv_value1);
        row2.value2 = (TextView)v2.findViewById(R.id.tv_value2);
        row2.value3 = (TextView)v2.findViewById(R.id.tv_value3);
        row2.value4 = (TextView)v2.findViewById(R.id.tv_value4);
        row2.value5 = (TextView)v2.findViewById(R.id.tv_value5);
        row2.rightLayout = (LinearLayout)v2.findViewById(R.id.layout_right);
        row2.label6 = (TextView)v2.findViewById(R.id.tv_label6);
        row2.label7 = (TextView)v2.findViewById(R.id.tv_label7);
        row2.label8 = (TextView)v2.findViewById(R.id.tv_label8);
        row2.label9 = (TextView)v2.findViewById(R.id.tv_label9);
        row2.label10 = (TextView)v2.findViewById(R.id.tv_label10);
        row2.value6 = (TextView)v2.findViewById(R.id.tv_value6);
        row2.value7 = (TextView)v2.findViewById(R.id.tv_value7);
        row2.value8 = (TextView)v2.findViewById(R.id.tv_value8);
        row2.value9 = (TextView)v2.findViewById(R.id.tv_value9);
        row2.value10 = (TextView)v2.findViewById(R.id.tv_value10);
        v2.setTag(row2);
        this.secondPage = v2;
        // Swipes and programmatic setCurrentItem calls both arrive here. This keeps the indicator,
        // currentPage and the arrow icon in step with the shown page.
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public final void onPageSelected(int position)
            {
                AccountPageView.this.pageIndicator.setPagePosition(position);

                AccountPageView.this.currentPage = position;

                // The arrow flips only when there are two pages. On page 0 it points right toward
                // page 1, and on page 1 it points left back to page 0. The single-page adapter
                // leaves it unchanged.
                if ((AccountPageView.this.pager.getAdapter() != null) && (AccountPageView.this.pager.getAdapter().getCount() > 1))
                {
                    if (position == 0)
                    {
                        AccountPageView.this.updateArrow(true);
                    }
                    else
                    {
                        AccountPageView.this.updateArrow(false);
                    }
                }
            }

            @Override
            public final void onPageScrollStateChanged(int state)
            {
            }
        });
        this.arrowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Toggles between the two pages and does nothing with the single-page adapter.
                // setCurrentItem then triggers onPageSelected, which updates the indicator,
                // currentPage and the arrow.
                if ((AccountPageView.this.pager.getAdapter() != null) && (AccountPageView.this.pager.getAdapter().getCount() > 1))
                {
                    if (AccountPageView.this.pager.getCurrentItem() == 0)
                    {
                        AccountPageView.this.pager.setCurrentItem(1);
                    }
                    else
                    {
                        AccountPageView.this.pager.setCurrentItem(0);
                    }
                }
            }
        });
        // account is still null at this point, so this builds the single-page layout with blank
        // values.
        refreshPages();
    }

    private void clearValues()
    {
        // Only values are blanked, because every refresh rewrites the labels anyway. Both pages
        // are cleared even when only the first is shown.
        View[] views = {this.firstPage, this.secondPage};

        for (View v : views)
        {
            AccountRow row = (AccountRow)v.getTag();
            row.value1.setText("");
            row.value2.setText("");
            row.value3.setText("");
            row.value4.setText("");
            row.value5.setText("");
            row.value6.setText("");
            row.value7.setText("");
            row.value8.setText("");
            row.value9.setText("");
            row.value10.setText("");
        }
    }

    private void refreshPages()
    {
        clearValues();
        // Flag '1' selects the two-page layout with ten fields per page. A null account or any
        // other flag selects the single page with five fields.
        if ((account != null) && (account.flag == '1'))
        {
            // The arrow is set GONE in both branches, so pages change by swiping. updateArrow
            // still resets the icon to its page-0 direction.
            arrowButton.setVisibility(View.GONE);
            updateArrow(true);
            AccountRow row = (AccountRow)firstPage.getTag();
            row.label1.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_credit_line));
            row.label2.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_line_available));
            row.label3.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_excess_equity));
            row.label4.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_purchasing_power));
            row.label5.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_equity));
            row.label6.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_call_level));
            row.label7.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_call_short));
            row.label8.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_force_level));
            row.label9.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_force_short));
            row.label10.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_withdraw));
            // The right-hand column holding fields 6-10 is shown only in this two-page layout.
            row.rightLayout.setVisibility(View.VISIBLE);
            AccountRow row2 = (AccountRow)secondPage.getTag();
            row2.label1.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_asset));
            row2.label2.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_liability));
            row2.label3.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_balance));
            row2.label4.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_collateral));
            row2.label5.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_lmv));
            row2.label6.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_debt));
            row2.label7.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_smv));
            row2.label8.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_mr));
            row2.label9.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_buy_mr));
            row2.label10.setText(function.screen.context.getString(R.string.portfolio_account_field_cb_cash_sell_mr));
            row2.rightLayout.setVisibility(View.VISIBLE);
            List list = new ArrayList();
            list.add(this.firstPage);
            list.add(this.secondPage);
            // Each refresh builds a new adapter around the same two cached views. instantiateItem
            // and destroyItem therefore attach and detach those same instances every time.
            AccountPagerAdapter ap = new AccountPagerAdapter(list);
            this.pager.setAdapter(ap);
            // Restores the page kept in currentPage. For a newly selected entry, onAccountSelected
            // has already set it to 0.
            this.pager.setCurrentItem(this.currentPage);
            this.pageIndicator.setPageCount(list.size());
            this.pageIndicator.setPagePosition(this.currentPage);
            this.pageIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            // Single-page layout: only labels 1-5 are written, and labels 6-10 keep whatever text
            // they had before.
            arrowButton.setVisibility(View.GONE);
            AccountRow row = (AccountRow)firstPage.getTag();
            row.label1.setText(function.screen.context.getString(R.string.portfolio_account_field_account));
            row.label2.setText(function.screen.context.getString(R.string.portfolio_account_field_type));
            row.label3.setText(function.screen.context.getString(R.string.portfolio_account_field_credit_line));
            row.label4.setText(function.screen.context.getString(R.string.portfolio_account_field_line_available));
            row.label5.setText(function.screen.context.getString(R.string.portfolio_account_field_cash_balance));
            row.rightLayout.setVisibility(View.GONE);
            // currentPage is left as it was, but the pager and the indicator both show position 0
            // because there is only one page.
            AccountPagerAdapter ap = new AccountPagerAdapter(this.firstPage);
            this.pager.setAdapter(ap);
            this.pageIndicator.setPageCount(1);
            this.pageIndicator.setPagePosition(0);
            this.pageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public final void start()
    {
        // Clears the codec's state before this component is used.
        this.accountService.reset();
    }

    @Override
    public final void onAccountSelected(final DetailMessage.Entry s)
    {
        // Only status 'S' shows the panel. Any other status sets account to null, so a reply still
        // in flight then fails the null check in the handler and is ignored.
        if (s.account.status == 'S')
        {
            this.panel.setVisibility(View.VISIBLE);
            // This is a reference comparison. Re-selecting the same entry object keeps the current
            // page, while any other object, even with equal content, restarts at page 0.
            if (this.account != s)
            {
                this.currentPage = 0;
            }
            this.account = s;
            // Must run before the writes below, because it blanks every value field on both pages.
            refreshPages();
            if (s.flag != '1')
            {
                AccountRow row = (AccountRow)this.firstPage.getTag();
                // Shows the account's toString, a full-width colon, a space and the entry key. For
                // example, an account printing as A with key K gives "A： K".
                row.value1.setText(new StringBuilder().append(s.account.toString()).append("\uff1a ").append(s.key).toString());
                // Flag '0' gives "Cash" and flag '2' gives "Cash balance". Any other non-'1' flag
                // leaves the type field empty.
                if (this.account.flag == '0')
                {
                    row.value2.setText("Cash");
                }
                else if (this.account.flag == '2')
                {
                    row.value2.setText("Cash balance");
                }
                else
                {
                    row.value2.setText("");
                }
            }
            // A new request is sent for every selection. A reply may arrive after a later
            // selection, and the key check in the handler discards it.
            this.accountService.send(TypedRecordCodec.encode(s.account), new KmmRequest.ResponseListener()
            {
                @Override
                public final void onResult(final Packet msg)
                {
                    // Parsing runs on a WorkerPool thread, and only the view writes are posted
                    // back to the UI thread.
                    WorkerPool.execute(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            final TypedRecordCodec.SlotList data = TypedRecordCodec.parseSlots(msg.payload);
                            AccountPageView.this.function.screen.activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // An empty reply leaves the fields blank, as refreshPages left
                                    // them.
                                    if (data.slots.isEmpty())
                                    {
                                        return;
                                    }
                                    // Only the first slot is read; any further slots are ignored.
                                    TypedRecordCodec.Slot slot = data.slots.get(0);
                                    // Ignore replies for an account that is no longer selected
                                    if ((AccountPageView.this.account == null) || !slot.key.equals(AccountPageView.this.account.account))
                                    {
                                        return;
                                    }
                                    // A null payload leaves the fields blank, as refreshPages left
                                    // them.
                                    if (slot.payload == null)
                                    {
                                        return;
                                    }
                                    // Amounts arrive in hundredths
                                    if (slot.kind == '1')
                                    {
                                        // Kind '1' carries twenty amounts. Amounts 1-10 fill the
                                        // first page and 11-20 fill the second, matching the
                                        // two-page labels. For example, a raw 123456 becomes
                                        // 1234.56 before it is formatted.
                                        TypedRecordCodec.DetailRecord r = (TypedRecordCodec.DetailRecord)slot.payload;
                                        AccountPageView.AccountRow row = (AccountPageView.AccountRow)AccountPageView.this.firstPage.getTag();
                                        row.value1.setText(AppConfig.grouped2DecimalsAlt2.format(r.value1 / 100.0D));
                                        row.value2.setText(AppConfig.grouped2DecimalsAlt2.format(r.value2 / 100.0D));
                                        row.value3.setText(AppConfig.grouped2DecimalsAlt2.format(r.value3 / 100.0D));
                                        row.value4.setText(AppConfig.grouped2DecimalsAlt2.format(r.value4 / 100.0D));
                                        row.value5.setText(AppConfig.grouped2DecimalsAlt2.format(r.value5 / 100.0D));
                                        row.value6.setText(AppConfig.grouped2DecimalsAlt2.format(r.value6 / 100.0D));
                                        row.value7.setText(AppConfig.grouped2DecimalsAlt2.format(r.value7 / 100.0D));
                                        row.value8.setText(AppConfig.grouped2DecimalsAlt2.format(r.value8 / 100.0D));
                                        row.value9.setText(AppConfig.grouped2DecimalsAlt2.format(r.value9 / 100.0D));
                                        row.value10.setText(AppConfig.grouped2DecimalsAlt2.format(r.value10 / 100.0D));
                                        row = (AccountPageView.AccountRow)AccountPageView.this.secondPage.getTag();
                                        row.value1.setText(AppConfig.grouped2DecimalsAlt2.format(r.value11 / 100.0D));
                                        row.value2.setText(AppConfig.grouped2DecimalsAlt2.format(r.value12 / 100.0D));
                                        row.value3.setText(AppConfig.grouped2DecimalsAlt2.format(r.value13 / 100.0D));
                                        row.value4.setText(AppConfig.grouped2DecimalsAlt2.format(r.value14 / 100.0D));
                                        row.value5.setText(AppConfig.grouped2DecimalsAlt2.format(r.value15 / 100.0D));
                                        row.value6.setText(AppConfig.grouped2DecimalsAlt2.format(r.value16 / 100.0D));
                                        row.value7.setText(AppConfig.grouped2DecimalsAlt2.format(r.value17 / 100.0D));
                                        row.value8.setText(AppConfig.grouped2DecimalsAlt2.format(r.value18 / 100.0D));
                                        row.value9.setText(AppConfig.grouped2DecimalsAlt2.format(r.value19 / 100.0D));
                                        row.value10.setText(AppConfig.grouped2DecimalsAlt2.format(r.value20 / 100.0D));
                                    }
                                    else
                                    {
                                        // Any other kind is cast to TotalRecord. It fills only
                                        // value3-value5 of the first page, which the single-page
                                        // layout labels credit line, line available and cash
                                        // balance. value1 and value2 keep the text written above.
                                        TypedRecordCodec.TotalRecord r = (TypedRecordCodec.TotalRecord)slot.payload;
                                        AccountPageView.AccountRow row = (AccountPageView.AccountRow)AccountPageView.this.firstPage.getTag();
                                        row.value3.setText(AppConfig.grouped2DecimalsAlt2.format(r.bidTotal / 100.0D));
                                        row.value4.setText(AppConfig.grouped2DecimalsAlt2.format(r.askTotal / 100.0D));
                                        row.value5.setText(AppConfig.grouped2DecimalsAlt2.format(r.netTotal / 100.0D));
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public final void onFinish()
                {
                }
            });
        }
        else
        {
            // Clearing account makes any later reply fail the handler's null check, so its values
            // are never shown.
            this.account = null;
            this.panel.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the next icon (toward page 1) and false shows the previous icon (back to page 0).
     */
    final void updateArrow(boolean isArrowRight)
    {
        if (isArrowRight)
        {
            this.arrowButton.setImageResource(R.drawable.icon_next1);
        }
        else
        {
            this.arrowButton.setImageResource(R.drawable.icon_prev1);
        }
    }

    @Override
    public final void release()
    {
        // Resets the codec the same way as start.
        this.accountService.reset();
    }

    /**
     * Serves a fixed list of prebuilt page views instead of creating views on demand. The list
     * holds two pages for flag '1' accounts and one otherwise.
     */
    final class AccountPagerAdapter extends PagerAdapter
    {
        private List<View> pages;

        public AccountPagerAdapter(List<View> pageList)
        {
            this.pages = pageList;
        }

        /**
         * Wraps a single view, used for the single-page layout.
         */
        public AccountPagerAdapter(View Page)
        {
            this.pages = new ArrayList<>();
            this.pages.add(Page);
        }

        @Override
        public final int getCount()
        {
            return this.pages.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The page view itself serves as the item key, which is why isViewFromObject can
            // compare by identity.
            container.addView(this.pages.get(position), -1, -1);
            return this.pages.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object)
        {
            // Identity holds because instantiateItem returns the same view it attached.
            return view == object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the stored view at that position, which is the same object instantiateItem
            // returned for it.
            container.removeView(this.pages.get(position));
        }
    }

    /**
     * View holder for one page: ten label/value TextView pairs plus the right-hand column that
     * holds fields 6-10. Instances are built only in the constructor and stored as each page's
     * tag.
     */
    final class AccountRow
    {
        public TextView label1;
        public TextView label10;
        public TextView label2;
        public TextView label3;
        public TextView label4;
        public TextView label5;
        public TextView label6;
        public TextView label7;
        public TextView label8;
        public TextView label9;
        public LinearLayout rightLayout;
        public TextView value1;
        public TextView value10;
        public TextView value2;
        public TextView value3;
        public TextView value4;
        public TextView value5;
        public TextView value6;
        public TextView value7;
        public TextView value8;
        public TextView value9;

        private AccountRow()
        {
        }
    }
}
