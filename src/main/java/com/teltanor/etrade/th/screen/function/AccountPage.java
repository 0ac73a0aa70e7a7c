/*
 * Shows an account summary panel inside the screen's account frame: two swipeable pages, each with
 * five label and value rows, whose values are filled from a server reply. The constructor builds
 * the panel (a ViewPager, a right-aligned arrow button and a page indicator), inflates both pages
 * with a ViewHolder stored in each tag, wires the page-change and click listeners, and then calls
 * populate. onAccountSelected shows the panel only for accounts whose status is 'F'. It resets the
 * rows through populate, writes the account text and sends a request through accountCache. The
 * reply is parsed on a WorkerPool thread and written to the views on the UI thread. currentPage
 * and selectedItem are shared by the listeners and the reply callback, and start and release both
 * reset the cache.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltanor.component.PageIndicator;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.TypedRecordCodec;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the account field it gets from AccountComponent to reach the activity, the screen type and
 * the view that holds the R.id.layout_account frame; every view below is built against that
 * activity.
 */
public final class AccountPage extends AccountComponent {
    /**
     * The index of the page currently being viewed.
     */
    int currentPage = 0;

    /**
     * The cached functor for data query.
     */
    private TypedRecordCodec accountCache;

    /**
     * The frame that contains this component.
     */
    private FrameLayout accountContainer;

    /**
     * The current selected account item.
     */
    DetailMessage.Entry selectedItem;

    /**
     * The root component view.
     */
    private View panelView;

    /**
     * The content container.
     */
    ViewPager pager;

    /**
     * The button for turning pages.
     */
    private ImageButton arrowButton;

    /**
     * The indicator displays how many pages that components has.
     */
    PageIndicator pageIndicator;

    /**
     * Shared data view holder class.
     */
    final class ViewHolder {
        /**
         * Rows 1 to 5 of one page, matched by index: accountLabelN names the row and accountValueN
         * holds its value; populate writes only labels and clearValues blanks only values.
         */
        public TextView accountLabel1;
        public TextView accountLabel2;
        public TextView accountLabel3;
        public TextView accountLabel4;
        public TextView accountLabel5;
        public TextView accountValue1;
        public TextView accountValue2;
        public TextView accountValue3;
        public TextView accountValue4;
        public TextView accountValue5;
    }

    /**
     * The view of the first page.
     */
    View pageOneView;

    /**
     * The view of the second page.
     */
    View pageTwoView;

    /**
     * Defines the very basic behaviors of a specific page view.
     */
    final class PageAdapter extends PagerAdapter {
        /**
         * The adapter keeps the given list as is and never changes it, so getCount stays at the
         * size passed in, which is two here.
         */
        private List<View> pages;

        public PageAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Attaches the prebuilt view itself and returns that same view as the page key, which
            // is why isViewFromObject can compare by identity; no view is created here.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view, which stays in pages, so instantiateItem can attach it again
            // when the pager scrolls back.
            container.removeView(pages.get(position));
        }

    }

    /**
     * Sets the arrow icons for turning pages.
     *
     * @param next the mean of the arrow; true or false represents next or previous icon individually.
     */
    final void setArrowIcon(boolean next) {
        // The icon points forward while page 0 is shown and backward otherwise, which matches the
        // toggle done by the click listener.
        if (next) {
            this.arrowButton.setImageResource(R.drawable.icon_next1);
        } else {
            this.arrowButton.setImageResource(R.drawable.icon_prev1);
        }
    }

    /**
     * Clears all data text views.
     */
    private void clearValues() {
        // Both page views must already carry a ViewHolder tag, or the cast gives null and the
        // setText calls throw; the constructor builds both pages before its first call to
        // populate.
        final View[] pages = {pageOneView, pageTwoView};
        for (View view : pages) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.accountValue1.setText("");
            holder.accountValue2.setText("");
            holder.accountValue3.setText("");
            holder.accountValue4.setText("");
            holder.accountValue5.setText("");
        }
    }

    /**
     * Initializes all of the labels and data value texts.
     */
    private void populate() {
        // Values are blanked first so that figures from an earlier account do not stay on screen
        // while the reply for the new one is pending.
        clearValues();

        // the arrow button stays hidden
        this.arrowButton.setVisibility(View.GONE);
        // The icon is reset to forward because populate always moves back to a state where the
        // first page's arrow would apply.
        this.setArrowIcon(true);

        ViewHolder holder = (ViewHolder) pageOneView.getTag();
        holder.accountLabel1.setText(account.screen2.activity.getString(R.string.portfolio_account_field_account));
        holder.accountLabel2.setText(account.screen2.activity.getString(R.string.portfolio_account_field_credit_line));
        holder.accountLabel3.setText(account.screen2.activity.getString(R.string.portfolio_account_field_line_available));
        holder.accountLabel4.setText(account.screen2.activity.getString(R.string.portfolio_account_field_equity));
        holder.accountLabel5.setText(account.screen2.activity.getString(R.string.portfolio_account_field_excess_equity));

        holder = (ViewHolder) pageTwoView.getTag();
        holder.accountLabel1.setText(account.screen2.activity.getString(R.string.portfolio_account_field_comm_vat));
        holder.accountLabel2.setText(account.screen2.activity.getString(R.string.portfolio_account_field_im));
        holder.accountLabel3.setText(account.screen2.activity.getString(R.string.portfolio_account_field_mm));
        holder.accountLabel4.setText(account.screen2.activity.getString(R.string.portfolio_account_field_fm));
        holder.accountLabel5.setText(account.screen2.activity.getString(R.string.portfolio_account_field_call_force));

        // prepare the pages and their adapter for page turning
        final List<View> views = new ArrayList<View>();
        // A new adapter is installed on each call and currentPage is restored. onAccountSelected
        // sets currentPage to 0 beforehand only when a different entry is chosen, so picking the
        // same entry again keeps the page the user was on.
        views.add(pageOneView);
        views.add(pageTwoView);
        final PageAdapter accountPager = new PageAdapter(views);
        this.pager.setAdapter(accountPager);
        this.pager.setCurrentItem(currentPage);
        // The indicator gets the page count of two and the restored position, and it is made
        // visible even though the arrow stays hidden.
        this.pageIndicator.setPageCount(views.size());
        this.pageIndicator.setPagePosition(currentPage);
        this.pageIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Initializes variables.
     * Builds the view hierarchies.
     *
     * @param handler the owning screen function
     */
    public AccountPage(ScreenFunction handler) {
        // super runs first so that the inherited account field is ready for every line that
        // follows.
        super(handler);
        this.accountCache = new TypedRecordCodec(account.screen2.activity, account.screen2.screenType);
        // The cast assumes that the view with R.id.layout_account is a FrameLayout; the panel is
        // added into it further down.
        this.accountContainer = (FrameLayout) account.notifyScreenChanged().findViewById(R.id.layout_account);

        final RelativeLayout panelLayout = new RelativeLayout(account.screen2.activity);
        this.pager = new ViewPager(account.screen2.activity);
        panelLayout.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.arrowButton = new ImageButton(account.screen2.activity);
        this.arrowButton.setBackgroundResource(R.drawable.helf_button_left);
        this.arrowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.arrowButton.setPadding(0, 0, 0, 0);
        setArrowIcon(true);
        // The arrow is 22 by 50 dp at the right edge, centred vertically; dpToPx turns dp into
        // pixels for the device density.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DensityUtil.dpToPx(account.screen2.activity, 22),
                DensityUtil.dpToPx(account.screen2.activity, 50));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        panelLayout.addView(this.arrowButton, params);

        this.pageIndicator = new PageIndicator(account.screen2.activity);
        this.pageIndicator.setIndicatorSize(8);
        // The indicator takes a 24 by 10 dp box in the bottom right corner, below the arrow.
        params = new RelativeLayout.LayoutParams(
                DensityUtil.dpToPx(account.screen2.activity, 24),
                DensityUtil.dpToPx(account.screen2.activity, 10));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panelLayout.addView(this.pageIndicator, params);

        this.panelView = panelLayout;
        // The panel starts hidden at a height of 100 dp and becomes visible only when an account
        // with status 'F' is selected.
        this.panelView.setVisibility(View.GONE);
        this.accountContainer.addView(this.panelView, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(account.screen2.activity, 100));

        final LayoutInflater inflater = LayoutInflater.from(account.screen2.activity);
        // The pager is given as parent only for layout parameters, and attachToRoot is false, so
        // the PageAdapter attaches the view later.
        View view = inflater.inflate(R.layout.function_3000_account, this.pager, false);
        ViewHolder holder = new ViewHolder();
        holder.accountLabel1 = (TextView) view.findViewById(R.id.tv_label1);
        holder.accountLabel2 = (TextView) view.findViewById(R.id.tv_label2);
        holder.accountLabel3 = (TextView) view.findViewById(R.id.tv_label3);
        holder.accountLabel4 = (TextView) view.findViewById(R.id.tv_label4);
        holder.accountLabel5 = (TextView) view.findViewById(R.id.tv_label5);
        holder.accountValue1 = (TextView) view.findViewById(R.id.tv_value1);
        holder.accountValue2 = (TextView) view.findViewById(R.id.tv_value2);
        holder.accountValue3 = (TextView) view.findViewById(R.id.tv_value3);
        holder.accountValue4 = (TextView) view.findViewById(R.id.tv_value4);
        holder.accountValue5 = (TextView) view.findViewById(R.id.tv_value5);
        view.setTag(holder);
        this.pageOneView = view;

        // The same layout is inflated a second time so that page two has its own TextViews and its
        // own ViewHolder.
        view = inflater.inflate(R.layout.function_3000_account, this.pager, false);
        holder = new ViewHolder();
        holder.accountLabel1 = (TextView) view.findViewById(R.id.tv_label1);
        holder.accountLabel2 = (TextView) view.findViewById(R.id.tv_label2);
        holder.accountLabel3 = (TextView) view.findViewById(R.id.tv_label3);
        holder.accountLabel4 = (TextView) view.findViewById(R.id.tv_label4);
        holder.accountLabel5 = (TextView) view.findViewById(R.id.tv_label5);
        holder.accountValue1 = (TextView) view.findViewById(R.id.tv_value1);
        holder.accountValue2 = (TextView) view.findViewById(R.id.tv_value2);
        holder.accountValue3 = (TextView) view.findViewById(R.id.tv_value3);
        holder.accountValue4 = (TextView) view.findViewById(R.id.tv_value4);
        holder.accountValue5 = (TextView) view.findViewById(R.id.tv_value5);
        view.setTag(holder);
        this.pageTwoView = view;

        /*
         * Listens and responds for page turning events.
         */
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // The indicator and currentPage are updated before the guard, so they follow the
                // pager even with a single page; the arrow icon changes only when there are at
                // least two pages.
                pageIndicator.setPagePosition(pos);
                currentPage = pos;

                if (pager.getAdapter() == null || pager.getAdapter().getCount() <= 1)
                    return;

                if (pos == 0) {
                    setArrowIcon(true);
                } else {
                    setArrowIcon(false);
                }
            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        /*
         * Responds for click event from the navigation button.
         */
        this.arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two pages a click toggles between them: from page 0 it moves to 1, and from
                // any other page it moves back to 0.
                if (pager.getAdapter() == null || pager.getAdapter().getCount() <= 1)
                    return;

                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem(1);
                } else {
                    pager.setCurrentItem(0);
                }
            }
        });

        // Labels are therefore in place before any account is selected, while the panel is still
        // hidden.
        this.populate();
    }

    /**
     * Cleanup cache of the current component data.
     */
    @Override
    public void start() {
        // Clears whatever accountCache holds from earlier requests before the component is used
        // again.
        accountCache.reset();
    }

    /**
     * Performs a data request to server.
     *
     * @param vehicle The selected portfolio vehicle item.
     */
    @Override
    public void onAccountSelected(DetailMessage.Entry vehicle) {
        // Any status other than 'F' hides the panel and clears selectedItem. A reply that arrives
        // later for the old account then fails the null check in the UI callback and is dropped.
        if (vehicle.account.status != 'F') {
            this.selectedItem = null;
            this.panelView.setVisibility(View.GONE);
            return;
        }

        // shows this component view
        this.panelView.setVisibility(View.VISIBLE);

        // a new account entry selected; reset page view to the 1st page
        if (this.selectedItem != vehicle) {
            this.currentPage = 0;
        }
        this.selectedItem = vehicle;
        this.populate();

        // shows the current account and its name on page one
        ViewHolder holder = (ViewHolder) this.pageOneView.getTag();
        // Value row 1 of page one shows the account, a separator and the entry key; this row is
        // built locally and is not touched by the reply.
        String accountText = vehicle.account.toString() + "： " + vehicle.key;
        holder.accountValue1.setText(accountText);

        // The encoded account goes out through accountCache. onFinish does nothing, so only
        // onResult updates the views.
        accountCache.send(TypedRecordCodec.encode(vehicle.account), new KmmRequest.ResponseListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(final Packet packet) {
                // Parsing runs on a WorkerPool thread, and views are touched only inside the
                // runOnUiThread block, because Android views may only be changed on the UI thread.
                WorkerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final TypedRecordCodec.SlotList slotList = TypedRecordCodec.parseSlots(packet.payload);

                        account.screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first slot is used. The reply is dropped when it has no
                                // slots, when the selection was cleared, when the slot key does
                                // not equal the current selectedItem.account, or when the payload
                                // is null, so a late reply cannot overwrite a newer selection.
                                if (slotList.slots.isEmpty())
                                    return;

                                final TypedRecordCodec.Slot slot = slotList.slots.get(0);
                                if (selectedItem == null || !slot.key.equals(selectedItem.account))
                                    return;

                                if (slot.payload == null)
                                    return;

                                // fill in the values of both pages; amounts arrive scaled by 100
                                final TypedRecordCodec.SummaryRecord summary
                                        = (TypedRecordCodec.SummaryRecord) slot.payload;
                                ViewHolder holder = (ViewHolder) pageOneView.getTag();
                                holder.accountValue2.setText(AppConfig.grouped2DecimalsAlt2.format(summary.creditLine / 100.0D));
                                holder.accountValue3.setText(AppConfig.grouped2DecimalsAlt2.format(summary.lineAvailable / 100.0D));
                                holder.accountValue4.setText(AppConfig.grouped2DecimalsAlt2.format(summary.equity / 100.0D));
                                holder.accountValue5.setText(AppConfig.grouped2DecimalsAlt2.format(summary.excessEquity / 100.0D));

                                holder = (ViewHolder) pageTwoView.getTag();
                                holder.accountValue1.setText(AppConfig.grouped2DecimalsAlt2.format(summary.commVat / 100.0D));
                                holder.accountValue2.setText(AppConfig.grouped2DecimalsAlt2.format(summary.initialMargin / 100.0D));
                                holder.accountValue3.setText(AppConfig.grouped2DecimalsAlt2.format(summary.maintenanceMargin / 100.0D));
                                holder.accountValue4.setText(AppConfig.grouped2DecimalsAlt2.format(summary.forceMargin / 100.0D));
                                // callForceStatus 0, 1 and 2 map to Normal, Call and Force; any
                                // other value leaves the row empty.
                                String forceText = "";
                                if (summary.callForceStatus == 0)      forceText = "Normal";
                                else if (summary.callForceStatus == 1) forceText = "Call";
                                else if (summary.callForceStatus == 2) forceText = "Force";
                                holder.accountValue5.setText(forceText);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Discards cached data which are previously applied before.
     */
    @Override
    public void release() {
        // Resets the cache in the same way as start, so cached data does not carry over once the
        // component is released.
        this.accountCache.reset();
    }

}
