/*
 * Lets the user edit technical-analysis chart settings kept in a private SharedPreferences file:
 * two display toggles, the chart count picked in a spinner, and, for each chart tab, an ordered
 * list of indicators, each of which can be enabled or disabled and given parameters. The
 * constructor calls hideKeyboard, which builds the view, wires every listener, restores saved
 * values and clicks the first tab. Each tab click saves the outgoing chart's list and then
 * rebuilds the list for the chosen chart. Row toggles, drags and edit dialogs change the
 * IndicatorSelection objects in chartItems and set dirty2, and saveSettings writes them out on the
 * next tab switch or in getFlags. getFlags then dispatches the settingData received through
 * consumeEvent if anything was changed.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.component.TouchInterceptor;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.List;

public final class ChartSettingScreen extends ScreenFunction 
{
    /**
     * Row holder shared by getView and the row's click listeners. The entry field is rebound
     * whenever a row view is reused, so the listeners read holder.entry when clicked instead of
     * capturing one selection.
     */
    final class DragItemHolder
    {
        public View view;
        public CheckBox checkBox;
        public Button button;
        public ChartSettings.IndicatorSelection entry;
    }

    /**
     * Exposes chartItems starting at index offset. For chart 1 the offset is 1 because item 0 is
     * shown as a fixed header row instead.
     */
    final class ChartItemAdapter extends TouchInterceptor.DragListAdapter
    {
        private int offset;

        public ChartItemAdapter(int offset)
        {
            this.offset = offset;
        }

        @Override
        public int getCount()
        {
            // With 5 items and offset 1 this gives 4 rows, and row 0 maps to chartItems.get(1) in
            // getItem.
            return chartItems.size() - offset;
        }

        @Override
        public Object getItem(int position)
        {
            return chartItems.get(position + offset);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they do not follow an item after a drag reorder.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The view is inflated and the checkbox listener attached only for a new row. Reused
            // rows keep that listener, which still works because it reads holder.entry, and
            // holder.entry is updated below on every bind.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(screen2.activity).inflate(
                        R.layout.function_5000_setting_dragitem, null);
                final DragItemHolder holder = new DragItemHolder();
                holder.view = convertView;
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
                holder.button = (Button) convertView.findViewById(R.id.btn);
                
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (holder.checkBox.isChecked())
                        {
                            // Highlight colour for enabled rows; the same two colours are used at
                            // bind time and for the chart 1 header row.
                            holder.view.setBackgroundColor(0xFFC1E2ED);
                            holder.entry.enabled = true;
                        }
                        else
                        {
                            holder.view.setBackgroundColor(0xFFF1F1F1);
                            holder.entry.enabled = false;
                        }
                        
                        // Marks the list as changed so that saveSettings writes it on the next tab
                        // switch or in getFlags.
                        dirty2 = true;
                    }
                });
                
                convertView.setTag(holder);
            }
            
            final DragItemHolder holder = (DragItemHolder) convertView.getTag();
            final ChartSettings.IndicatorSelection entry = (ChartSettings.IndicatorSelection) getItem(position);
            final ChartSettings.IndicatorInfo info = ChartSettings.getIndicator(entry.indicatorId);
            
            // Rebinding the holder to this position's selection keeps both listeners pointed at
            // the item now shown in the recycled view.
            holder.entry = entry;
            holder.checkBox.setText(info.getName(screen2.activity));
            holder.checkBox.setChecked(entry.enabled);
            holder.button.setText(entry.getDisplayParams(screen2.activity));
            holder.view.setBackgroundColor(entry.enabled ? 0xFFC1E2ED : 0xFFF1F1F1);
            
            // The listener is replaced on every bind. It passes the holder, so the dialog edits
            // whichever entry the row shows at the moment of the click.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showEditDialog(holder);
                }
            });
                
            return convertView;
        }

    }
    
    //---------- Fields ----------
    
    private Button returnButton;
    private CheckBox floatDisplayCheck;
    private CheckBox completeChartCheck;
    private Spinner chartNoSpinner;
    private TextView chart1View;
    private TextView chart2View;
    private TextView chart3View;
    private FrameLayout listContainer;
    private Button defaultButton;
    
    /**
     * Three chart tabs in order. hideKeyboard tags each one with its 1-based chart number, and
     * tabClickListener copies that number into selectedType.
     */
    private TextView[] chartTabs;
    
    /**
     * -1 until the first tab click. While it is negative, saveSettings writes nothing.
     */
    private int selectedType = -1;
    /**
     * Spinner position, which is the chart count minus one. It starts at -1 so that a real
     * position is never mistaken for a repeat.
     */
    private int selectedChart = -1;
        
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    private ScreenState settingData;
    
    /**
     * Set whenever any setting is written. getFlags uses it to decide whether to dispatch
     * settingData.
     */
    private boolean needsRefresh = false;
    
    /**
     * Indicator list of the selected chart, replaced on each rebuild. The adapter, the drop and
     * click handlers and saveSettings all read this same list.
     */
    List<ChartSettings.IndicatorSelection> chartItems;
    /**
     * Unsaved changes to chartItems or to an entry's params.
     */
    boolean dirty2 = false;
    TouchInterceptor listView;
    ChartItemAdapter adapter;
    
    Dialog dialog;

    //---------- Construction ----------
    
    public ChartSettingScreen(FunctionScreen screen, ViewGroup container)
    {
        super(screen, container);
        
        // Both prefs and its single shared editor must exist before hideKeyboard runs below. It
        // reads saved values and wires listeners that commit through this editor.
        prefs = screen2.activity.getSharedPreferences(
                AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
        rootView3 = hideKeyboard();
    }

    //---------- Utilities ----------

    private void enableTabs(int count)
    {
        // Resets every tab to the unselected background and enables only the first count tabs. For
        // example, a count of 2 enables tabs 1 and 2 and disables tab 3.
        for (int i = 0, sz = chartTabs.length; i < sz; ++i)
        {
            chartTabs[i].setBackgroundResource(R.drawable.button1);
            if (i < count)
            {
                chartTabs[i].setEnabled(true);
            }
            else
            {
                chartTabs[i].setEnabled(false);
            }
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Saves the outgoing chart before selectedType changes. Otherwise its edits would be
            // written under the new chart's key, or lost when chartItems is replaced.
            saveSettings();

            int sz = chartTabs.length;
            for (int i = 0; i < sz; ++i)
            {
                chartTabs[i].setBackgroundResource(R.drawable.button1);
            }
            
            v.setBackgroundResource(R.drawable.button1_on);
            // The tag is the 1-based chart number set in hideKeyboard.
            selectedType = (Integer) v.getTag();
            rebuildChartList();
        }
    };

    /**
     * Swaps in a new list view each time, so the fixed header row added for chart 1 does not stay
     * on other charts.
     */
    private void rebuildChartList()
    {
        final TouchInterceptor tmpListView = new TouchInterceptor(screen2.activity);
        listContainer.removeAllViews();
        listContainer.addView(tmpListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView = tmpListView;
        adapter = null;
                
        tmpListView.setDropListener(new TouchInterceptor.DropListener() {

            @Override
            public void onDrop(int from, int to)
            {
                // Moves the dragged selection within chartItems, which also changes the order
                // saveSettings writes.
                ChartSettings.IndicatorSelection item = chartItems.remove(from);
                chartItems.add(to, item);
                adapter.notifyDataSetChanged();
                dirty2 = true;
            }
        });
        
        tmpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // Tapping a row flips its enabled flag. The refresh re-runs getView, which updates
                // the checkbox and the row colour.
                ChartSettings.IndicatorSelection entry = (ChartSettings.IndicatorSelection) 
                        listView.getItemAtPosition(position);
                entry.enabled = !entry.enabled;
                adapter.notifyDataSetChanged();
                dirty2 = true;
            }
        });
        
        int offset = 0;
        
        List<ChartSettings.IndicatorSelection> items;
        
        // In chart 1, the first indicator is pinned as a header row. It is always enabled, its
        // checkbox cannot be clicked and its drag handle is hidden, though its parameters stay
        // editable.
        if (selectedType == 1)
        {
            // type 1 has one fixed item at the top
            offset = 1;
            
            items = ChartSettings.loadChartOneIndicators(prefs);
            
            View view = LayoutInflater.from(screen2.activity).inflate(
                    R.layout.function_5000_setting_dragitem, null);
            final DragItemHolder holder = new DragItemHolder();
            holder.view = view;
            holder.checkBox = (CheckBox) view.findViewById(R.id.cb);
            holder.button = (Button) view.findViewById(R.id.btn);
            view.findViewById(R.id.dragger).setVisibility(View.INVISIBLE);
            view.setTag(holder);

            ChartSettings.IndicatorSelection selection = items.get(0);
            ChartSettings.IndicatorInfo info = ChartSettings.getIndicator(selection.indicatorId);

            // Forced on, so the order string saved for chart 1 always lists this indicator as
            // enabled.
            selection.enabled = true;
            
            holder.checkBox.setText(info.getName(screen2.activity));
            holder.checkBox.setChecked(true);
            holder.checkBox.setClickable(false);
            
            holder.button.setText(selection.getDisplayParams(screen2.activity));
            holder.entry = selection;
            holder.view.setBackgroundColor(0xFFC1E2ED);
            
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showEditDialog(holder);
                }
            });

            tmpListView.addHeaderView(view);
        }
        else
        {
            items = ChartSettings.loadChartIndicators(prefs, selectedType);
        }
        
        // chartItems must be set before the adapter is attached, because getCount and getItem read
        // it.
        chartItems = items;
        adapter = new ChartItemAdapter(offset);
        tmpListView.setAdapter(adapter);
    }
    
    /**
     * Writes only when the list is dirty and a tab has been selected. For each selection it stores
     * params under the indicator's own key, then builds an order string of comma-separated ids,
     * negated for disabled ones. For example, id 3 enabled, 5 disabled and 7 enabled gives
     * "3,-5,7". The loop covers every item, including chart 1's header item.
     */
    private void saveSettings()
    {
        if (dirty2 && selectedType >= 0)
        {
            // Flags the caller refresh and clears dirty2 before writing, so a later call with no
            // new edits does nothing.
            needsRefresh = true;
            dirty2 = false;

            int num = selectedType;
            String prefKey = ChartSettings.getChartPrefKey(num);
            String prefValue = null;

            for (ChartSettings.IndicatorSelection selection : chartItems)
            {
                String entryKey = ChartSettings.getChartKey(num, selection.indicatorId);

                prefsEditor.putString(entryKey, selection.params);

                String symbol;

                if (selection.enabled)
                {
                    symbol = Integer.toString(selection.indicatorId);
                }
                else
                {
                    symbol = Integer.toString(-selection.indicatorId);
                }

                if (prefValue == null)
                {
                    prefValue = symbol;
                }
                else
                {
                    prefValue += "," + symbol;
                }
            }

            prefsEditor.putString(prefKey, prefValue);

            // commit writes synchronously, so the values are stored before a tab switch reloads
            // the list from prefs.
            prefsEditor.commit();
        }
    }
    
    //---------- ScreenFunction ----------
        
    @Override
    protected boolean consumeEvent(ScreenFunction source,
            ScreenEvent.ScreenEventType eventType, Object eventArgs)
    {
        // Only Open5000_Setting is consumed. Its argument is kept as settingData, which getFlags
        // dispatches. Every other event returns false.
        switch (eventType)
        {
        case Open5000_Setting:
            settingData = (ScreenState) eventArgs;
            break;
        default:
            return false;
        }
        
        return true;
    }

    @Override
    protected View hideKeyboard()
    {
        // Builds and returns the root view that the constructor stores as rootView3, restoring
        // saved values and selecting the first tab along the way.
        View view = LayoutInflater.from(screen2.activity).inflate(
                R.layout.function_5000_setting, container2, false);
        
        returnButton = (Button) view.findViewById(R.id.iv_return);
        floatDisplayCheck = (CheckBox) view.findViewById(R.id.cb_float_display);
        completeChartCheck = (CheckBox) view.findViewById(R.id.cb_complete_chart);
        chartNoSpinner = (Spinner) view.findViewById(R.id.sp_chartno);
        chart1View = (TextView) view.findViewById(R.id.tv_chart1);
        chart2View = (TextView) view.findViewById(R.id.tv_chart2);
        chart3View = (TextView) view.findViewById(R.id.tv_chart3);
        listContainer = (FrameLayout) view.findViewById(R.id.layout_listview);
        defaultButton = (Button) view.findViewById(R.id.btn_default);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                screen2.notifyScreenChanged();
            }
        });
        
        // initialize settings
        
        floatDisplayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Unlike the indicator lists, which wait for saveSettings, both toggles are
                // written as soon as they are clicked.
                prefsEditor.putBoolean("FloatDisplay", floatDisplayCheck.isChecked());
                prefsEditor.commit();
                markNeedsRefresh();
            }
        });
        // The defaults here, false and then true below, match the values the default button
        // restores.
        floatDisplayCheck.setChecked(prefs.getBoolean("FloatDisplay", false));
        
        completeChartCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                prefsEditor.putBoolean("ShowCompleteChart", completeChartCheck.isChecked());
                prefsEditor.commit();
                markNeedsRefresh();
            }
        });
        completeChartCheck.setChecked(prefs.getBoolean("ShowCompleteChart", true));
        
        // setup chart no. spinner events

        chartTabs = new TextView[] {chart1View, chart2View, chart3View};
        
        for (int i = 0, sz = chartTabs.length; i < sz; ++i)
        {
            // The tag is i + 1, so the tabs carry chart numbers 1, 2 and 3.
            chartTabs[i].setTag(i + 1);
            chartTabs[i].setOnClickListener(tabClickListener);
        }
        
        chartNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Skips repeat selections. This includes the callback from setSelection during
                // start-up and during a reset, because selectedChart is set to that position
                // first.
                if (selectedChart == position) return;
                
                selectedChart = position;
                
                // switch chart count
                int count = position + 1;
                // Tab 1 is clicked afterwards, which saves the current chart before reloading.
                enableTabs(count); // this disables tabs greater than count
                
                // re-select chart tab 1
                chartTabs[0].performClick();

                // save settings
                prefsEditor.putInt("ChartNum", count);
                // The count is stored as position + 1. For example, spinner position 1 saves a
                // ChartNum of 2.
                prefsEditor.commit();
                
                markNeedsRefresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        
        // load last settings
        
        selectedChart = Math.min(prefs.getInt("ChartNum", ChartSettings.DEFAULT_CHART_COUNT),
                chartTabs.length) - 1;
        // The saved count is capped at the number of tabs, so a stored 5 with three tabs gives
        // position 2. Because selectedChart already equals this position, the listener ignores the
        // callback, and tabs are set up explicitly at the end of this method.
        chartNoSpinner.setSelection(selectedChart);
        
        // Button events
        
        defaultButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the whole prefs file: every chart list, both toggles and ChartNum. dirty2
                // is cleared first so the tab click below saves nothing and the rebuilt list loads
                // the defaults.
                markNeedsRefresh();
                dirty2 = false;
                prefsEditor.clear();
                prefsEditor.commit();
                
                enableTabs(ChartSettings.DEFAULT_CHART_COUNT);

                selectedChart = ChartSettings.DEFAULT_CHART_COUNT - 1;
                // selectedChart is set before setSelection, so the spinner listener returns early.
                // The tab enabling and the click on tab 1 are therefore done here directly.
                chartNoSpinner.setSelection(selectedChart);

                chartTabs[0].performClick();
                
                // setChecked does not fire the click listeners, so nothing is written here. The
                // cleared prefs already read back as these same values.
                floatDisplayCheck.setChecked(false);
                completeChartCheck.setChecked(true);
            }
        });
        
        // select first tab
        enableTabs(selectedChart + 1);
        // On this first click selectedType is still -1, so saveSettings writes nothing and chart
        // 1's list is loaded.
        chartTabs[0].performClick();
        
        return view;
    }
    
    @Override
    protected void getLayoutWidth()
    {
    }

    @Override
    protected void destroy()
    {
    }
    
    @Override
    public void getFlags()
    {
        // Flushes pending list edits before deciding whether anything changed.
        saveSettings();
        
        if (needsRefresh)
            screen2.functionEvents.dispatch(settingData);
    }
    
    /**
     * Always returns true; no caller uses the result.
     */
    private boolean markNeedsRefresh()
    {
        needsRefresh = true;
        return true;
    }
    
    /**
     * Only one edit dialog is kept open at a time. The editor is chosen by indicator id: a pick
     * list for price, checkbox-and-number rows for SMA and VOL, and number rows for all others.
     * Each editor changes holder.entry.params, updates the button text and sets dirty2, while
     * storage waits for saveSettings.
     */
    private void showEditDialog(final DragItemHolder holder)
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        
        if (holder.entry.indicatorId == ChartSettings.INDEX_PRICE)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
            
            builder.setItems(
                    ChartSettings.getIndicator(holder.entry.indicatorId).getParamNames(screen2.activity),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The picked row's index becomes the parameter; choosing the third
                            // item stores "2".
                            holder.entry.params = Integer.toString(which);
                            holder.button.setText(holder.entry.getDisplayParams(screen2.activity));
                            dirty2 = true;
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            
            dialog = builder.create();
            dialog.show();
        }
        else if (holder.entry.indicatorId == ChartSettings.INDEX_SMA ||
                holder.entry.indicatorId == ChartSettings.INDEX_VOL)
        {
            // The params string is a comma list in which a positive value is enabled, a negative
            // value is kept but disabled, and an empty slot has no value. "5,-10,,20" loads as:
            // checked 5, unchecked 10, unchecked and empty, then checked 20.
            String[] parsedParams = holder.entry.params.split(",");
            
            AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
            final String[] paramNames = ChartSettings.getIndicator(
                    holder.entry.indicatorId).getParamNames(screen2.activity);
            
            final View view = LayoutInflater.from(screen2.activity).inflate(
                    R.layout.function_5000_setting_edit1, null);
            
            final int[] viewCbIds = new int[] {R.id.cb1, R.id.cb2, R.id.cb3, R.id.cb4, R.id.cb5};
            final int[] viewEtIds = new int[] {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5};
            // Only as many rows as the indicator has parameter names are filled and made visible.
            // The id arrays cover five rows.
            final int count = paramNames.length;
            
            for (int i = 0; i < count; ++i)
            {
                CheckBox checkBox = (CheckBox) view.findViewById(viewCbIds[i]);
                EditText editText = (EditText) view.findViewById(viewEtIds[i]);
                
                int num = 0;
                
                if (i < parsedParams.length)
                {
                    // A missing or unparsable value leaves 0, which gives an unchecked box and an
                    // empty field.
                    try { num = Integer.parseInt(parsedParams[i]); }
                    catch (Exception e) {}
                }
                
                checkBox.setText(paramNames[i]);
                
                if (num > 0)
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
                
                checkBox.setVisibility(View.VISIBLE);
                
                if (num != 0)
                    editText.setText(Integer.toString(Math.abs(num)));
                
                editText.setVisibility(View.VISIBLE);
            }
            
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String params = null;
                    
                    for (int i = 0; i < count; ++i)
                    {
                        CheckBox checkBox = (CheckBox) view.findViewById(viewCbIds[i]);
                        EditText editText = (EditText) view.findViewById(viewEtIds[i]);
                        
                        int num = 0;
                        
                        try { num = Integer.parseInt(editText.getText().toString()); }
                        catch (Exception e) {}
                        
                        // A row counts as on only when its box is checked and it holds a nonzero
                        // number. A checked row left empty is stored as an empty slot.
                        boolean selected = checkBox.isChecked() && num != 0;
                        
                        if (selected)
                        {
                            String number = Integer.toString(num);
                            
                            if (params == null)
                            {
                                params = number;
                            }
                            else
                            {
                                params += "," + number;
                            }
                        }
                        else
                        {
                            // Unselected values are negated so the number is kept while disabled.
                            // Unchecked 10 is stored as "-10", and an empty row becomes an empty
                            // slot that keeps the later rows in their positions.
                            String number = Integer.toString(-num);
                            
                            if (params == null)
                            {
                                // still accept empty numbers
                                if (num != 0)
                                    params = number;
                                else
                                    params = "";
                            }
                            else
                            {
                                // still accept empty numbers
                                if (num != 0)
                                    params += "," + number;
                                else
                                    params += ",";
                            }
                        }
                    }
                    
                    // Rows of checked 5, unchecked 10, empty and checked 20 save as "5,-10,,20",
                    // which reloads into the same dialog state.
                    holder.entry.params = params;
                    holder.button.setText(holder.entry.getDisplayParams(screen2.activity));
                    dirty2 = true;
                }
            });
            
            builder.setNegativeButton(R.string.cancel, null);
            
            AlertDialog dialog2 = builder.create();
            dialog2.setView(view, 0, 0, 0, 0);
            dialog2.show();
            dialog = dialog2;
        }
        else
        {
            // For other indicators, every parameter is a positive number with no enable flag.
            String[] parsedParams = holder.entry.params.split(",");
            
            AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
            final String[] paramNames = ChartSettings.getIndicator(
                    holder.entry.indicatorId).getParamNames(screen2.activity);
            
            final View view = LayoutInflater.from(screen2.activity).inflate(
                    R.layout.function_5000_setting_edit2, null);
            
            final int[] viewTvIds = new int[] {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5};
            final int[] viewEtIds = new int[] {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5};
            final int count = paramNames.length;
            
            for (int i = 0; i < count; ++i)
            {
                TextView textView = (TextView) view.findViewById(viewTvIds[i]);
                EditText editText = (EditText) view.findViewById(viewEtIds[i]);
                
                // Starting at 1 means a missing, unparsable, zero or negative value is shown as 1.
                // For example, "14" with two parameter names shows 14 and 1.
                int num = 1;

                try
                {
                    num = Integer.parseInt(parsedParams[i]);
                }
                catch (Exception e)
                {
                }
                
                if (num <= 0)
                    num = 1;
                
                textView.setText(paramNames[i]);
                textView.setVisibility(View.VISIBLE);
                editText.setText(Integer.toString(Math.abs(num)));
                editText.setVisibility(View.VISIBLE);
            }
            
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String params = null;
                    
                    for (int i = 0; i < count; ++i)
                    {
                        EditText editText = (EditText) view.findViewById(viewEtIds[i]);
                        
                        int num = 1;
                        
                        try
                        {
                            num = Integer.parseInt(editText.getText().toString());
                        }
                        catch (Exception e)
                        {
                        }
                        
                        // The same clamp applies on save, so "0" or "abc" is stored as 1, and a
                        // result of "14,3" is kept as typed.
                        if (num <= 0)
                            num = 1;
                        
                        String number = Integer.toString(num);
                        
                        if (params == null)
                        {
                            params = number;
                        }
                        else
                        {
                            params += "," + number;
                        }
                    }
                    
                    holder.entry.params = params;
                    holder.button.setText(holder.entry.getDisplayParams(screen2.activity));
                    dirty2 = true;
                }
            });
            
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog2 = builder.create();
            dialog2.setView(view, 0, 0, 0, 0);
            dialog2.show();
            // Kept so the next call can dismiss this dialog if it is still showing.
            dialog = dialog2;
        }
        
    }
}
