/*
 * Shows one news item in detail: loadDetail blanks the subject, time, topic and content views,
 * sends a keyed request through a DetailRequest, parses the reply on a WorkerPool thread and then
 * fills the views on the UI thread. The views must exist before loadDetail runs, so the
 * constructor builds them through hideKeyboard first. The return button raises Open8001, which
 * NewsScreen.handleEvent treats as a switch back to the list. Both getFlags and getLayoutWidth
 * only reset the query object.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.records.DetailRequest;
import com.teltanor.etrade.th.records.DetailRequest.DetailInfo;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

// 市場消息內容頁。
public final class NewsDetailScreen extends ScreenFunction {

    private DetailRequest repository;

    // 目前查詢資料。
    private DetailInfo currentDetail;

    private Button returnButton;
    private TextView subjectText;
    private TextView timeText;
    private TextView topicText;
    private TextView contentText;

    /**
     * rootView3 comes from hideKeyboard, which also binds the five widget fields; repository is
     * created first but is only used once loadDetail is called.
     */
    public NewsDetailScreen(FunctionScreen caller, ViewGroup container, Object options) {
        super(caller, container, options);
        repository = new DetailRequest(screen2.activity, screen2.screenType);
        rootView3 = hideKeyboard();
    }

    /**
     * 對資料庫查詢特定的內容明細。
     *
     * @param keyId 明細資料表的鍵值。
     */
    public void loadDetail(int keyId) {
        // Clearing first means the previous item's text never stays on screen while the new
        // request is in flight, and the views stay blank if no reply arrives.
        subjectText.setText("");
        timeText.setText("");
        topicText.setText("");
        contentText.setText("");

        // 對資料庫查詢
        byte[] requestPacket = DetailRequest.encodeLength(keyId);
        // The reply handler does not touch views itself: parsing is moved to WorkerPool and only
        // the finished DetailInfo is posted back, because Android views may only be changed on the
        // UI thread.
        repository.send(requestPacket, new ResponseListener() {

            @Override
            public void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        final DetailInfo info = DetailRequest.parse(packet.payload);

                        // 通知 UI 執行緒
                        screen2.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                subjectText.setText(info.name);
                                // Built from the date's display string, a comma and a space, the
                                // time's string and a trailing space.
                                timeText.setText(info.date.date.toDisplayString() + ", " + info.date.time.toString() + " ");
                                topicText.setText(info.branch);
                                // 該明細若有回傳摘要內容，則加上註解。
                                if (info.memo.isEmpty()) {
                                    // With an empty memo the content is the address alone;
                                    // otherwise the memo follows on a new line, so address "A" and
                                    // memo "B" give "A\nB".
                                    contentText.setText(info.address);
                                } else {
                                    contentText.setText(info.address + "\n" + info.memo);
                                }
                                // Set last, so it only refers to a reply whose fields are already
                                // on screen, and stays null until the first reply is drawn.
                                currentDetail = info;
                            }
                        });
                    }
                });
            }

            // Nothing happens when the request finishes; all work is in onResult.
            @Override
            public void onFinish() {
            }
        });
    }

    @Override
    public void getFlags() {
        // 重設查詢物件
        repository.reset();
    }

    @Override
    protected View hideKeyboard() {
        LayoutInflater inflater = LayoutInflater.from(screen2.activity);
        // Inflated with attachToRoot false, so the caller decides where the returned view is
        // added.
        View view = inflater.inflate(R.layout.function_8001_content, container2, false);
        returnButton = (Button) view.findViewById(R.id.iv_return);
        subjectText = (TextView) view.findViewById(R.id.tv_subject);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        topicText = (TextView) view.findViewById(R.id.tv_topic);
        contentText = (TextView) view.findViewById(R.id.tv_content);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes no options; the owning NewsScreen answers Open8001 by showing the list
                // again rather than reloading anything.
                dispatchEvent(NewsDetailScreen.this, ScreenEventType.Open8001, null);
            }
        });
        return view;
    }

    @Override
    protected boolean consumeEvent(ScreenFunction caller, ScreenEventType type, Object options) {
        // Returns false for every event type, so this screen never consumes an event itself.
        return false;
    }

    @Override
    protected void destroy() {

    }

    @Override
    protected void getLayoutWidth() {
        // 重設查詢物件
        repository.reset();
    }
}
