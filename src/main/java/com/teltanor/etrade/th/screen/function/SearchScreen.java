/*
 * Hosts six tab buttons over a shared content area, each running its own SearchTab against the
 * Selection the screen was opened with. consumeEvent stores the Selection from an OpenSearch event
 * and clears the applied one. destroy then adopts the new Selection, clicks a default tab chosen
 * from its current value, and enables only the tab kinds listed in its values. Each tab click
 * stops the previous tab, records the tab index in SessionState, and starts the new tab. getFlags
 * stops the keyword helper and the active tab.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class SearchScreen extends ScreenFunction {

    /**
     * The running tab, replaced on each tab click and cleared in getFlags.
     */
    private SearchTab activeTab;
    /**
     * Starts when the keyword field is tapped; destroy keeps its selection in step with
     * currentCriteria.
     */
    private StockSearchFunction keywordHelper;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View clicked) {

            // Clicks before destroy has applied a Selection are ignored, because every tab is
            // built from currentCriteria.
            if (currentCriteria == null) {
                return;
            }

            // Reset old tab
            favoriteButton.setBackgroundResource(R.drawable.button1);
            equitiesButton.setBackgroundResource(R.drawable.button1);
            rankingButton.setBackgroundResource(R.drawable.button1);
            futuresButton.setBackgroundResource(R.drawable.button1);
            optionsButton.setBackgroundResource(R.drawable.button1);
            sfuturesButton.setBackgroundResource(R.drawable.button1);

            // Select new tab
            clicked.setBackgroundResource(R.drawable.button1_on);

            // Clears views the previous tab put in the shared area before the new tab adds its
            // own.
            otherLayout.removeAllViews();

            // The old tab is stopped first, which for SelectableTab resets its request helper,
            // before the new tab starts.
            if (activeTab != null) {
                activeTab.stop();
                activeTab = null;
            }

            // The pageIndex values 0 to 5 follow the button order, the same numbering destroy
            // reads from Selection.current and Selection.values.
            if (clicked == favoriteButton) {
                SessionState.getInstance().pageIndex = 0;
                activeTab = new SelectableListFunction(SearchScreen.this, currentCriteria);
            } else if (clicked == equitiesButton) {
                SessionState.getInstance().pageIndex = 1;
                activeTab = new SelectableTab(SearchScreen.this, currentCriteria);
            } else if (clicked == rankingButton) {
                SessionState.getInstance().pageIndex = 2;
                activeTab = new RankingListScreen(SearchScreen.this, currentCriteria);
            } else if (clicked == futuresButton) {
                SessionState.getInstance().pageIndex = 3;
                activeTab = new SearchResultSelectFunction(SearchScreen.this, currentCriteria);
            } else if (clicked == optionsButton) {
                SessionState.getInstance().pageIndex = 4;
                activeTab = new SearchScreen2(SearchScreen.this, currentCriteria);
            } else if (clicked == sfuturesButton) {
                SessionState.getInstance().pageIndex = 5;
                activeTab = new FunctionSearchScreen(SearchScreen.this, currentCriteria);
            } else {
                // A view that is none of the six buttons leaves no active tab, so start is
                // skipped.
                return;
            }

            activeTab.start();
        }
    };

    /**
     * Selection from the last OpenSearch event; it may be null.
     */
    private Selection criteria;
    /**
     * Selection the tabs are built from. consumeEvent nulls it so that destroy re-applies even the
     * same Selection object; a null Selection leaves both fields null, and destroy then does
     * nothing.
     */
    private Selection currentCriteria;

    private Button favoriteButton;
    private Button equitiesButton;
    private Button rankingButton;
    private Button futuresButton;
    private Button optionsButton;
    private Button sfuturesButton;

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;

    private ListView listView;
    private FrameLayout otherLayout;

    private EditText keywordEdit;
    private ImageButton searchButton;
    private ImageButton cancelButton;

    public SearchScreen(FunctionScreen masterBox, ViewGroup containerBox) {
        super(masterBox, containerBox);

        // The layout is built once, here, before the keyword helper is created.
        rootView3 = hideKeyboard();
        keywordHelper = new StockSearchFunction(this);
    }

    @Override
    protected final View hideKeyboard() {
        // Inflates the search layout without attaching it to container2, finds the buttons, list,
        // keyword field and layouts, and wires their listeners; the returned view is the screen's
        // root.
        View rootView = LayoutInflater.from(screen2.activity).inflate(R.layout.function_search_main, container2, false);

        favoriteButton = (Button) rootView.findViewById(R.id.btn_favorite);
        equitiesButton = (Button) rootView.findViewById(R.id.btn_equities);
        rankingButton = (Button) rootView.findViewById(R.id.btn_ranking);
        futuresButton = (Button) rootView.findViewById(R.id.btn_futures);
        optionsButton = (Button) rootView.findViewById(R.id.btn_options);
        sfuturesButton = (Button) rootView.findViewById(R.id.btn_sfutures);
        listView = (ListView) rootView.findViewById(R.id.list);
        keywordEdit = (EditText) rootView.findViewById(R.id.et_keyword);
        searchButton = (ImageButton) rootView.findViewById(R.id.btn_search);
        cancelButton = (ImageButton) rootView.findViewById(R.id.btn_cancel);
        topLayout = (LinearLayout) rootView.findViewById(R.id.layout1);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.layout2);
        otherLayout = (FrameLayout) rootView.findViewById(R.id.layout_other);

        // All six tab buttons share one listener, which tells them apart by identity.
        favoriteButton.setOnClickListener(tabClickListener);
        equitiesButton.setOnClickListener(tabClickListener);
        rankingButton.setOnClickListener(tabClickListener);
        futuresButton.setOnClickListener(tabClickListener);
        optionsButton.setOnClickListener(tabClickListener);
        sfuturesButton.setOnClickListener(tabClickListener);

        keywordEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramAnonymousView) {
                keywordHelper.start();
            }
        });
        // The search button is disabled and given no listener; keyword search goes through
        // keywordHelper from the field tap.
        searchButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View clicked) {
                // Cancel leaves through the Selection's callback when there is one, otherwise
                // through the screen-change notification, the same exit the tabs use after a pick.
                if (currentCriteria != null && currentCriteria.callback != null) {
                    currentCriteria.callback.run();
                } else {
                    screen2.notifyScreenChanged();
                }
            }
        });

        return rootView;
    }

    @Override
    protected final void getLayoutWidth() {
    }

    @Override
    public final void getFlags() {
        // Stops the helper and the tab but keeps currentCriteria, so destroy starts a tab again
        // only after a new OpenSearch event.
        keywordHelper.stop();

        if (activeTab != null) {
            activeTab.stop();
            activeTab = null;
        }

    }

    @Override
    public final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType action, Object extra) {
        if (action == ScreenEvent.ScreenEventType.OpenSearch) {

            // Other payload types change nothing, but the event is still reported as consumed.
            if (extra == null || extra instanceof Selection) {
                criteria = (Selection) extra;

                currentCriteria = null;
            }
            return true;
        }

        return false;
    }

    @Override
    public final boolean getBackgroundMode() {
        // Back handling is passed to the running tab; SelectableTab, for example, goes up one list
        // level and returns true until its root list is showing.
        if (activeTab.canGoBack()) {
            return true;
        }

        return false;
    }

    @Override
    public final void destroy() {
        // Runs only when consumeEvent has delivered a Selection that has not been applied yet.
        if (currentCriteria != criteria) {
            currentCriteria = criteria;

            keywordHelper.selection = currentCriteria;

            Button defaultClicked;

            // current values 1 to 5 pick that tab directly. Any other value picks favorites when
            // SessionState's account filter has options, else equities. Example: current 0 with an
            // empty options list opens equities.
            if (currentCriteria.current == 1) {
                defaultClicked = equitiesButton;
            } else if (currentCriteria.current == 2) {
                defaultClicked = rankingButton;
            } else if (currentCriteria.current == 3) {
                defaultClicked = futuresButton;
            } else if (currentCriteria.current == 4) {
                defaultClicked = optionsButton;
            } else if (currentCriteria.current == 5) {
                defaultClicked = sfuturesButton;
            } else {
                OptionRequest.OptionList optionList = SessionState.getInstance().accountFilter;

                if (optionList == null || optionList.options.isEmpty()) {
                    defaultClicked = equitiesButton;
                } else {
                    defaultClicked = favoriteButton;
                }
            }

            // This runs tabClickListener, which depends on currentCriteria, so the assignment
            // above must come first.
            defaultClicked.performClick();

            // A null values array enables all six tabs. Otherwise every tab is disabled and only
            // the listed kinds are re-enabled. Example: values {1, 3} leaves only equities and
            // futures clickable, and kinds outside 0 to 5 are skipped.
            if (currentCriteria.values == null) {
                favoriteButton.setEnabled(true);
                equitiesButton.setEnabled(true);
                rankingButton.setEnabled(true);
                futuresButton.setEnabled(true);
                optionsButton.setEnabled(true);
                sfuturesButton.setEnabled(true);
            } else {
                favoriteButton.setEnabled(false);
                equitiesButton.setEnabled(false);
                rankingButton.setEnabled(false);
                futuresButton.setEnabled(false);
                optionsButton.setEnabled(false);
                sfuturesButton.setEnabled(false);

                for (int i = 0; i < currentCriteria.values.length; i++) {
                    Button enableButton;

                    int kind = currentCriteria.values[i];

                    if (kind == 0) {
                        enableButton = favoriteButton;
                    } else if (kind == 1) {
                        enableButton = equitiesButton;
                    } else if (kind == 2) {
                        enableButton = rankingButton;
                    } else if (kind == 3) {
                        enableButton = futuresButton;
                    } else if (kind == 4) {
                        enableButton = optionsButton;
                    } else if (kind == 5) {
                        enableButton = sfuturesButton;
                    } else {
                        continue;
                    }

                    enableButton.setEnabled(true);
                }
            }
        }
    }
}
