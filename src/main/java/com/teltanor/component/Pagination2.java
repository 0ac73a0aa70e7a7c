/*
 * Shows a page navigator with previous and next image buttons and a field that displays
 * "current/total". Those buttons, and the matching buttons inside the page-entry dialog, call
 * previousPage and nextPage. These notify OnActionListener first and then move the page with
 * wrap-around through setCurrentPage. Tapping the field opens a dialog whose OK button parses the
 * typed number and clamps it into 1..pageCount. setCurrentPage refreshes the text and fires
 * PageChangeListener only when the page really changes; setPageInfo bypasses it.
 */
package com.teltanor.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * 分頁元件: 上一頁/下一頁按鈕及點擊後可輸入頁碼的頁數欄位
 */
public class Pagination2 extends LinearLayout {

    private ImageButton prevButton;
    private ImageButton nextButton;
    public EditText pageDisplay;
    private PageChangeListener pageChangeListener;
    private OnActionListener actionListener;
    /**
     * Values for showMode, also read from the showMode XML attribute: 0 shows everything, 1 only
     * the page field, 2 only the buttons.
     */
    public final int SHOW_ALL = 0;
    public final int SHOW_INPUT_ONLY = 1;
    public final int SHOW_BUTTONS_ONLY = 2;

    /**
     * Pages count from 1; with pageCount 0 both navigation methods settle on page 0.
     */
    private int pageCount = 0;
    private int currentPage = 0;

    private int showMode = SHOW_ALL;

    public interface PageChangeListener {
        public void onPageChanged(int currentPage);
    }

    public interface OnActionListener {
        public void onNext();

        public void onPrevious();
    }

    public Pagination2(Context context) {
        super(context);
        initViews();
    }

    public Pagination2(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, ComponentRes.styleable.Pagination);
        // Read before initViews, whose last step applies showMode to the freshly inflated
        // children.
        showMode = styledAttrs.getInt(ComponentRes.styleable.Pagination_showMode, SHOW_ALL);
        initViews();
    }

    /**
     * Equal values return early, so neither the text nor the listener is touched; the listener
     * sees only real changes.
     */
    private void setCurrentPage(int value) {
        if (currentPage == value) {
            return;
        }

        currentPage = value;
        updatePageText();
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(value);
        }
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        // Inflated with attachToRoot true, so the returned view is this layout and the lookups
        // below search its new children.
        View view = LayoutInflater.from(getContext()).inflate(ComponentRes.layout.pagination, this, true);

        prevButton = (ImageButton) view.findViewById(ComponentRes.id.btn_prev);
        nextButton = (ImageButton) view.findViewById(ComponentRes.id.btn_next);
        pageDisplay = (EditText) view.findViewById(ComponentRes.id.et_page);

        prevButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                previousPage();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                nextPage();
            }
        });

        pageDisplay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Inflated without a parent; the dialog hosts it with zero spacing through setView
                // below.
                View dialogView = LayoutInflater.from(getContext()).inflate(ComponentRes.layout.pagination_input, null);
                final EditText input = (EditText) dialogView.findViewById(ComponentRes.id.et_page);
                Button prevBtn = (Button) dialogView.findViewById(ComponentRes.id.btn_prev);
                Button nextBtn = (Button) dialogView.findViewById(ComponentRes.id.btn_next);
                // Pre-fills the bare page number and selects it, so typing replaces it.
                input.setText(Integer.toString(currentPage));
                input.selectAll();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton(ComponentRes.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Example with pageCount 12: typing 0 or -3 gives page 1, 7 gives 7
                            // and 40 gives 12. Empty or non-numeric text makes parseInt throw, and
                            // the page stays as it was.
                            int newPage = Integer.parseInt(input.getText().toString());
                            if (pageCount <= 0) {
                                // currentPage不變
                            } else if (newPage <= 0) {
                                setCurrentPage(1);
                            } else if (newPage <= Pagination2.this.pageCount) {
                                setCurrentPage(newPage);
                            } else {
                                setCurrentPage(Pagination2.this.pageCount);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(ComponentRes.string.cancel, null);

                final AlertDialog dialog = builder.create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                // Asks for the soft keyboard as the dialog opens, so the number can be typed at
                // once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                // Each dialog button dismisses the dialog and then steps the page exactly like the
                // main buttons, including the OnActionListener call.
                prevBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        previousPage();
                    }
                });

                nextBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        nextPage();
                    }
                });
            }

        });

        // Runs last, so the initial visibility matches the mode from XML or the default.
        setShowMode(showMode);
    }

    private void updatePageText() {
        pageDisplay.setText(currentPage + "/" + pageCount);
    }

    public final void nextPage() {
        // The action listener is told before the page moves, even when the step wraps around or
        // changes nothing.
        if (actionListener != null) {
            actionListener.onNext();
        }

        int nextPage = currentPage + 1;
        // Going past the last page wraps to 1, or stays 0 when there are no pages: page 5 of 5
        // becomes 1.
        if (nextPage > pageCount) {
            nextPage = Math.min(pageCount, 1);
        }
        setCurrentPage(nextPage);
    }

    /**
     * Sets both values directly and refreshes the text without calling PageChangeListener, even if
     * the page differs.
     */
    public final void setPageInfo(int totalPage, int page) {
        pageCount = totalPage;
        currentPage = page;
        updatePageText();
    }

    public final void previousPage() {
        if (actionListener != null) {
            actionListener.onPrevious();
        }

        int prevPage = currentPage - 1;
        // Going below page 1 wraps to the last page: page 1 of 5 becomes 5.
        if (prevPage <= 0) {
            prevPage = pageCount;
        }
        setCurrentPage(prevPage);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public ImageButton getNextButton() {
        return nextButton;
    }

    public EditText getPageDisplay() {
        return pageDisplay;
    }

    public ImageButton getPrevButton() {
        return prevButton;
    }

    /**
     * Passes the state on to the three child controls, because disabling the layout alone leaves
     * its children clickable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        prevButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        pageDisplay.setEnabled(enabled);
    }

    public void setOnActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    public void setOnPageChangedListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setShowMode(int mode) {
        // constructor裏可能換了, 要清掉
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        pageDisplay.setVisibility(View.VISIBLE);

        // Any other value, SHOW_ALL included, leaves all three controls visible after the reset
        // above.
        if (mode == SHOW_INPUT_ONLY) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else if (mode == SHOW_BUTTONS_ONLY) {
            pageDisplay.setVisibility(View.GONE);
        }
    }
}
