/*
 * Lists research records page by page: loadPage reads the filter Marker kept in SessionState and
 * the selected topic, sends an OrderQueryPacket request, parses the reply on a WorkerPool thread,
 * and then, on the UI thread, updates the page count, pull modes and a fresh ResearchAdapter.
 * Topic changes, the reload button, the filter dialog and the filter switch all restart at page 1,
 * while Pagination2 moves one page at a time. Tapping a row loads the record's name as a URL in a
 * BrowserView. filterMode drives the queries, and filterModeBackup prefills the filter dialog.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.BrowserView;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Marker;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.OrderQueryPacket;
import com.teltanor.etrade.th.records.OrderQueryPacket.OrderListResult;
import com.teltanor.etrade.th.records.OrderQueryPacket.OrderRecord;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

/*
 * 類別名稱：ResearchListScreen
 * 類別說明：個股研究。
 */
public final class ResearchListScreen extends ScreenFunction {

    /*
     * 類別名稱：ResearchAdapter
     * 類別說明：列表介接器。
     */
    final class ResearchAdapter extends BaseAdapter {

        /**
         * Reads the screen's response field on every call instead of holding its own copy, so
         * loadPage sets response before attaching a new adapter.
         */
        public ResearchAdapter() {
        }

        @Override
        public int getCount() {
            // A null response means a query is pending or nothing has loaded yet, and counts as an
            // empty list.
            if (response == null) {
                return 0;
            } else {
                return response.records.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Assumes response is set; the list only asks for positions below getCount, which is
            // zero while response is null.
            return response.records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated and given a ResearchViewHolder only when no view is recycled; a
            // reused view already carries its holder as its tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(screen2.activity);
                convertView = inflater.inflate(R.layout.function_6104_listitem, parent, false);

                ResearchViewHolder holder = new ResearchViewHolder();
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                holder.topicText = (TextView) convertView.findViewById(R.id.tv_topic_kind);
                holder.subjectText = (TextView) convertView.findViewById(R.id.tv_subject);
                convertView.setTag(holder);
            }

            final Object obj2 = getItem(position);
            final OrderQueryPacket.OrderRecord record = (OrderQueryPacket.OrderRecord) obj2;
            final ResearchViewHolder holder = (ResearchViewHolder) convertView.getTag();
            // Shows the date's display string and the time string on two lines.
            holder.timeText.setText(record.account.date.toDisplayString() + "\n" + record.account.time.toString());

            // record.side is used as an index into research_topic_kind; a negative or too-large
            // value leaves the label empty instead of throwing, so with three labels a side of 3
            // shows "".
            String[] topics = screen2.activity.getResources().getStringArray(R.array.research_topic_kind);
            int side = record.side;
            if ((side >= 0) && (side < topics.length)) {
                holder.topicText.setText(topics[side]);
            } else {
                holder.topicText.setText("");
            }

            holder.subjectText.setText(record.symbol);
            // Rows alternate by position: even rows are transparent and odd rows use the opaque
            // colour 0xFF111111.
            if ((position % 2) == 0) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(0xFF111111);
            }
            return convertView;
        }
    };

    /*
     * 類別名稱：ResearchViewHolder
     * 類別說明：快取畫面元件。
     */
    final class ResearchViewHolder {

        public TextView timeText;
        public TextView topicText;
        public TextView subjectText;
    }

    /**
     * Sends the list queries; reset by getFlags and getLayoutWidth.
     */
    private OrderQueryPacket repository;
    /**
     * Owns the WebView that opens tapped records.
     */
    private BrowserView webHolder;

    /**
     * Latest parsed page, or null while a query is pending; it is replaced together with adapter.
     */
    private OrderQueryPacket.OrderListResult response;
    private ResearchAdapter adapter;

    /**
     * Rows per page, used both in the request and in the page-count arithmetic, so the two stay in
     * step.
     */
    private int pageSize = 10;

    // ui widget
    private Spinner topicSpinner;
    /**
     * Filter toggle; it is on exactly when a filter was applied through this screen or was already
     * set in SessionState.
     */
    MyImageButton settingButton;
    private Pagination2 pagination;
    private ImageButton reloadButton;
    private PullToRefreshListView listView;

    /**
     * 建構子：初始化研究清單物件。
     *
     * @param caller    父層 screen 的控制物件。
     * @param container 物件上層的容器。
     * @param options   傳遞給 screen 的參數。
     */
    public ResearchListScreen(FunctionScreen caller, ViewGroup container, Object options) {
        // webHolder and repository are created before hideKeyboard builds the views and wires the
        // listeners that use them; downloadDirectory is a path below the DIRECTORY_DOWNLOADS name.
        super(caller, container, options);
        webHolder = new BrowserView(screen2.activity);
        repository = new OrderQueryPacket(screen2.activity, screen2.screenType);
        rootView3 = hideKeyboard();
        webHolder.downloadDirectory = Environment.DIRECTORY_DOWNLOADS + "/SampleResearchTH";
    }

    /**
     * 對資料庫查詢指定頁。
     *
     * @param page 查詢結果的頁碼。
     */
    private void loadPage(final int page) {
        // 清空列表
        adapter = null;
        // Dropping the old page before sending leaves the list empty until the reply arrives, so
        // rows from the previous page or filter are never shown as results of the new query.
        response = null;
        listView.setAdapter(null);
        // 取得過濾條件
        final Marker filterMode = SessionState.getInstance().filterMode;
        // The spinner position itself is sent as the topic byte.
        final byte topic = (byte) topicSpinner.getSelectedItemPosition();
        // 對資料庫查詢
        byte[] requestPacket = OrderQueryPacket.encode(
                filterMode.text, filterMode.type, topic, pageSize, page);
        // Parsing runs on WorkerPool, and the views are touched only inside runOnUiThread, because
        // Android views belong to the UI thread.
        repository.send(requestPacket, new ResponseListener() {

            @Override
            public void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        final OrderListResult result = OrderQueryPacket.parse(packet.payload);
                        
                        // 通知 UI 執行緒
                        screen2.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // 計算頁數
                                if (result.recordCount > 0) {
                                    // Ceiling division: 23 records at 10 per page give 23 / 10 = 2
                                    // with remainder 3, so 3 pages, while exactly 20 records give
                                    // 2.
                                    int pageCount = result.recordCount / pageSize;
                                    if ((result.recordCount % pageSize) != 0) {
                                        pageCount++;
                                    }
                                    // A page of 0 or less is shown as page 1.
                                    int curPage = (page <= 0) ? 1 : page;
                                    pagination.setPageInfo(pageCount, curPage);
                                    // Pagination and both pull directions are enabled only when
                                    // there is more than one page.
                                    pagination.setEnabled(pageCount > 1);
                                    listView.setMode((pageCount > 1) ? Mode.BOTH : Mode.DISABLED);
                                } else {
                                    // With no records the pager shows 0 of 0 and all paging is
                                    // off.
                                    pagination.setPageInfo(0, 0);
                                    pagination.setEnabled(false);
                                    listView.setMode(Mode.DISABLED);
                                }

                                // response is assigned before the adapter is created and attached,
                                // so the adapter's first getCount sees the new records.
                                response = result;
                                adapter = new ResearchAdapter();
                                listView.setAdapter(adapter);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Re-runs the query from page 1 with the current filter and topic.
     */
    @Override
    protected void destroy() {
        // 回初始頁
        loadPage(1);
    }

    @Override
    public void getFlags() {
        // 重設查詢物件
        repository.reset();
    }

    @Override
    protected void getLayoutWidth() {
        // 重設查詢物件
        repository.reset();
    }

    @Override
    protected View hideKeyboard() {
        LayoutInflater inflater = LayoutInflater.from(screen2.activity);
        View view = inflater.inflate(R.layout.function_6104_main, container2, false);
        topicSpinner= (Spinner) view.findViewById(R.id.sp_topic_kind);
        settingButton = (MyImageButton) view.findViewById(R.id.ib_setting);
        pagination = (Pagination2) view.findViewById(R.id.page);
        reloadButton = (ImageButton) view.findViewById(R.id.btn_reload);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);

        // 建立元件事件
        topicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any topic selection restarts at page 1, so the page number never points past the
                // new result set.
                loadPage(1);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        settingButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {

            @Override
            public void onStateChanged(boolean enabled) {
                // Turning the switch off hides the filter without forgetting it: filterMode
                // becomes EMPTY and the list reloads only if a filter was active, while
                // filterModeBackup still prefills the dialog. Turning it on only re-enables the
                // switch and leaves filterMode unchanged.
                if (!enabled) {
                    settingButton.setEnableSwitch(false);
                    // Compared by reference with Marker.EMPTY, the same instance that every reset
                    // in this screen stores.
                    if (SessionState.getInstance().filterMode != Marker.EMPTY) {
                        SessionState.getInstance().filterMode = Marker.EMPTY;
                        loadPage(1);
                    }
                } else {
                    settingButton.setEnableSwitch(true);
                }
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 載入設定介面
                LayoutInflater inflater = LayoutInflater.from(screen2.activity);
                View customView = inflater.inflate(R.layout.function_6104_setting, null);
                final Spinner languageSpinner = (Spinner) customView.findViewById(R.id.sp_language);
                final EditText keywordInput = (EditText) customView.findViewById(R.id.et_keyword);
                // Prefilled from filterModeBackup rather than filterMode, so a filter that was
                // switched off still shows in the dialog.
                final Marker filterMode = SessionState.getInstance().filterModeBackup;

                // 預設過濾資訊
                if (filterMode.type == 0) {
                    // Type 0 selects spinner entry 1, the inverse of the mapping used on search;
                    // any other type keeps the spinner's default entry.
                    languageSpinner.setSelection(1);
                }
                keywordInput.setText(filterMode.text);

                AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
                // The listeners are passed as null here and set on the real buttons after show(),
                // because AlertDialog.getButton returns a button only once the dialog is shown;
                // each handler dismisses the dialog itself.
                builder.setPositiveButton(R.string.clear, null);
                builder.setNeutralButton(R.string.search, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(customView, 0, 0, 0, 0);
                dialog.show();

                // BUTTON1 is the positive (clear) button: clearing empties both filterMode and
                // filterModeBackup, turns the switch off and reloads page 1.
                dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        SessionState.getInstance().filterMode = Marker.EMPTY;
                        SessionState.getInstance().filterModeBackup = Marker.EMPTY;
                        settingButton.setOn(false);
                        loadPage(1);
                    }
                });

                // BUTTON3 is the neutral (search) button: the new Marker is stored in both fields
                // so the dialog and the query agree, and even an empty keyword becomes an active
                // filter, because it is no longer Marker.EMPTY.
                dialog.getButton(AlertDialog.BUTTON3).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // 選項 1 對應語系代碼 0，其餘為 1
                        int language = (languageSpinner.getSelectedItemPosition() == 1) ? 0 : 1;
                        String keyword = keywordInput.getText().toString();
                        Marker filterMode = new Marker((byte) language, keyword);
                        SessionState.getInstance().filterMode = filterMode;
                        SessionState.getInstance().filterModeBackup = filterMode;
                        settingButton.setOn(true);
                        loadPage(1);
                    }
                });
            }
        });

        // 初始化設定元件
        if (SessionState.getInstance().filterMode == Marker.EMPTY) {
            // With no filter the switch starts disabled; with a filter kept in SessionState it
            // starts enabled and on.
            settingButton.setEnableSwitch(false);
        } else {
            settingButton.setEnableSwitch(true);
            settingButton.setOn(true);
        }

        // Stays disabled until a reply with more than one page enables it.
        pagination.setEnabled(false);
        pagination.setOnPageChangedListener(new Pagination2.PageChangeListener() {

            @Override
            public void onPageChanged(int page) {
                // Every page chosen on the pager goes through loadPage, which clears and
                // re-queries the list.
                loadPage(page);
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 重新查詢主檔
                loadPage(1);
            }
        });

        // 設定下拉更新事件
        listView.setMode(Mode.DISABLED);
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull indicator is closed first, and the page change is posted to the handler
                // instead of being made inside the callback; pulling down asks for the previous
                // page.
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                        pagination.previousPage();
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                        // Pulling up asks for the next page; both pull modes are on only when
                        // there is more than one page.
                        pagination.nextPage();
                    }
                });
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record is read from the inner ListView, the view whose positions this
                // listener receives, so any header rows it holds are counted the same way as the
                // position.
                ListView refreshableView = listView.getRefreshableView();
                final OrderRecord record = (OrderRecord) refreshableView.getItemAtPosition(position);
                // record.name holds the address to open; an empty one does nothing.
                if (!record.name.isEmpty()) {
                    webHolder.webView.loadUrl(record.name);
                }
            }
        });
        return view;
    }

    @Override
    protected boolean consumeEvent(ScreenFunction caller, ScreenEventType type, Object options) {
        // Open6104 is consumed; once the screen is loaded, dirty is cleared through the handler
        // after this event finishes.
        if (type == ScreenEventType.Open6104) {
            if (loaded) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dirty = false;
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }
}
