/*
 * Defines the chart period ids with their label resources, a table of technical-analysis
 * indicators keyed by id, and the default indicator list for each chart. It also loads each
 * chart's indicator choices from the technical-analysis preferences file. A chart's choice is
 * stored under "Chart<n>" as comma-separated indicator ids in display order, where a positive id
 * is enabled and a negative id is listed but disabled. Each indicator's own parameters are stored
 * under "Chart<n>_<id>" in the same signed style. Chart 1 draws from price and SMA, and other
 * charts from volume, MACD, RSI, CCI and OBV. The static block fills the indicator and default
 * tables, so INDICATORS must hold every id listed for a chart for the loaders to find its default
 * parameters.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.teltanor.etrade.th.R;

import java.util.ArrayList;
import java.util.List;

public final class ChartSettings {
    public static int KLINE_INTRADAY;

    public static int KLINE_DAY = 1;
    public static int KLINE_WEEK = 2;
    public static int KLINE_MONTH = 3;
    public static int KLINE_1MIN = 4;
    public static int KLINE_5MIN = 5;
    public static int KLINE_10MIN = 6;
    public static int KLINE_15MIN = 7;
    public static int KLINE_30MIN = 8;
    public static int KLINE_60MIN = 9;

    /**
     * Indexed by the KLINE_* values, from position 0 for intraday (KLINE_INTRADAY, set in the
     * static block) through position 9 for 60 minutes.
     */
    public static int[] KLINE_KIND_NAME_IDS = new int[]{
            R.string.technical_analysis_line_kind_intraday,
            R.string.technical_analysis_line_kind_day,
            R.string.technical_analysis_line_kind_week,
            R.string.technical_analysis_line_kind_month,
            R.string.technical_analysis_line_kind_1min,
            R.string.technical_analysis_line_kind_5min,
            R.string.technical_analysis_line_kind_10min,
            R.string.technical_analysis_line_kind_15min,
            R.string.technical_analysis_line_kind_30min,
            R.string.technical_analysis_line_kind_60min,

    };

    /**
     * Indicator ids. They are also the keys of INDICATORS and the values written into the
     * "Chart<n>" lists; INDEX_NONE has no entry in INDICATORS.
     */
    public static int INDEX_NONE = 0;

    public static int INDEX_PRICE = 1;
    public static int INDEX_VOL = 2;
    public static int INDEX_RSI = 3;
    public static int INDEX_KD = 4;
    public static int INDEX_MACD = 5;
    public static int INDEX_CCI = 6;
    public static int INDEX_OBV = 7;

    public static int INDEX_SMA = 1001;

    /**
     * Describes one indicator: its id, localized name, helper name (null for SMA), parameter label
     * resources, and a default parameter string such as "12,26,9,2".
     */
    public static final class IndicatorInfo {
        public int id;

        private int nameResId;

        public String helperName;

        private int[] paramNameResIds;

        public String defaultParams;

        public IndicatorInfo(int id, int nameResId, String helper, int[] paramNameResIds, String defaultParams) {
            this.id = id;
            this.nameResId = nameResId;
            this.helperName = helper;
            this.paramNameResIds = paramNameResIds;
            this.defaultParams = defaultParams;
        }

        public String getName(Context context) {
            return context.getString(nameResId);
        }


        /**
         * Returns null when the indicator has no parameter labels; otherwise it returns one
         * localized label per resource, in order.
         */
        public String[] getParamNames(Context context) {
            if (paramNameResIds == null) {
                return null;
            }
            String[] paramNames = new String[paramNameResIds.length];

            for (int i = 0, count = paramNames.length; i < count; i++) {
                paramNames[i] = context.getString(paramNameResIds[i]);
            }

            return paramNames;
        }
    }

    /**
     * Indicator definitions keyed by id, filled in the static block.
     */
    public static SparseArray<IndicatorInfo> INDICATORS;

    /**
     * Default "Chart<n>" lists keyed by chart number; only charts 1, 2 and 3 have an entry.
     */
    public static SparseArray<String> DEFAULT_PARAMS;

    public static int DEFAULT_CHART_COUNT = 2;


    public static int[] CHART1_INDICATOR_IDS;
    public static int[] OTHER_CHART_INDICATOR_IDS;

    /**
     * One indicator as shown on a chart: its id, its parameter string and whether it is switched
     * on.
     */
    public static final class IndicatorSelection {
        public int indicatorId;
        public String params;
        public boolean enabled;

        /**
         * Builds a probe carrying only the id, used with List.indexOf to find the selection with
         * that id; its params stay null.
         */
        public IndicatorSelection(int id) {
            this.indicatorId = id;
        }

        public IndicatorSelection(int id, String params) {
            this.indicatorId = id;
            this.params = params;
            this.enabled = false;
        }

        public String getDisplayParams(Context context) {
            // For the price indicator the parameter is a single choice: "1", "2" or "3" picks its
            // own label, and any other value picks the label for 0.
            if (indicatorId == INDEX_PRICE) {
                return context.getString(params.equals("1") ? R.string.technical_analysis_kline_param_name_1 :
                        params.equals("2") ? R.string.technical_analysis_kline_param_name_2 :
                                params.equals("3") ? R.string.technical_analysis_kline_param_name_3 :
                                        R.string.technical_analysis_kline_param_name_0);
            }
            String paramsInStr = null;
            String[] tmp = params.split(",");
            // Keeps only positive values, in order, and treats unparsable ones as 0. So
            // "5,10,-20,-60" shows as "5,10", and a list with no positive value shows as an empty
            // string.
            for (int i = 0, count = tmp.length; i < count; i++) {
                int value;
                try {
                    value = Integer.parseInt(tmp[i]);
                } catch (Exception e) {
                    value = 0;
                }
                if (value > 0) {
                    if (paramsInStr != null) {
                        paramsInStr += "," + value;
                    } else {
                        paramsInStr = Integer.toString(value);
                    }
                }
            }

            return paramsInStr != null ? paramsInStr : "";
        }

        /**
         * Matches by indicator id alone, against either an Integer or another IndicatorSelection,
         * so the probe built from an id finds the full selection.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            } else if (other instanceof Integer) {
                int id = (Integer) other;
                return indicatorId == id;
            }

            IndicatorSelection s = (IndicatorSelection) other;
            return indicatorId == s.indicatorId;
        }

        /**
         * Every instance returns the same hash, which stays consistent with the id-only equals.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }

    public static IndicatorInfo getIndicator(int indicatorId) {
        return INDICATORS.get(indicatorId);
    }

    /**
     * getChartPrefKey(2) gives "Chart2", and getChartKey(2, 5) gives "Chart2_5", the key for chart
     * 2's MACD parameters.
     */
    public static String getChartPrefKey(int chartIndex) {
        return String.format("Chart%d", chartIndex);
    }

    public static String getChartKey(int chartIndex, int indicatorId) {
        return String.format("Chart%d_%d", chartIndex, indicatorId);
    }

    /**
     * Starts from CHART1_INDICATOR_IDS in their fixed order, each with its stored "Chart1_<id>"
     * parameters or the indicator's default. It then reorders and enables them from the "Chart1"
     * list.
     */
    public static List<IndicatorSelection> loadChartOneIndicators(SharedPreferences prefs) {
        List<IndicatorSelection> selections = new ArrayList<IndicatorSelection>();

        for (int id : CHART1_INDICATOR_IDS) {
            IndicatorInfo indicator = getIndicator(id);
            IndicatorSelection s = new IndicatorSelection(id, prefs.getString(getChartKey(1, id), indicator.defaultParams));
            selections.add(s);
        }
        // 讀取第一張圖指標設定
        String indicatorsInStr = prefs.getString(getChartPrefKey(1), DEFAULT_PARAMS.get(1));
        String[] tmp = indicatorsInStr.split(",");
        int value;
        // Walks the stored list from last to first and moves each found id to the front, so the
        // result follows the stored order and unlisted ids trail behind, disabled. With stored
        // "-1001,1", id 1 moves to the front and is enabled, then 1001 moves in front of it and
        // stays disabled, giving [1001 off, 1 on]. Unknown or unparsable entries are skipped.
        for (int i = tmp.length - 1; i >= 0; i--) {
            try {
                value = Integer.parseInt(tmp[i]);
                int index = selections.indexOf(new IndicatorSelection(Math.abs(value)));
                if (0 <= index) {
                    IndicatorSelection s = selections.remove(index);
                    selections.add(0, s);
                    if (value > 0) {
                        s.enabled = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return selections;
    }

    /**
     * Follows the same procedure as loadChartOneIndicators, but over OTHER_CHART_INDICATOR_IDS and
     * the keys of the given chart number. The fallback list comes from DEFAULT_PARAMS for that
     * chart.
     */
    public static List<IndicatorSelection> loadChartIndicators(SharedPreferences prefs, int chartIndex) {
        List<IndicatorSelection> selections = new ArrayList<IndicatorSelection>();
        String indicatorsInStr;
        String[] tmp;
        int value;

        for (int id : OTHER_CHART_INDICATOR_IDS) {
            IndicatorInfo indicator = getIndicator(id);
            IndicatorSelection s = new IndicatorSelection(id, prefs.getString(getChartKey(chartIndex, id), indicator.defaultParams));
            selections.add(s);
        }

        indicatorsInStr = prefs.getString(getChartPrefKey(chartIndex), DEFAULT_PARAMS.get(chartIndex));
        tmp = indicatorsInStr.split(",");
        for (int i = tmp.length - 1; i >= 0; i--) {
            try {
                value = Integer.parseInt(tmp[i]);
                int index = selections.indexOf(new IndicatorSelection(Math.abs(value)));
                if (0 <= index) {
                    IndicatorSelection s = selections.remove(index);
                    selections.add(0, s);
                    if (value > 0) {
                        s.enabled = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return selections;
    }

    /**
     * Returns only the enabled ids of a chart's stored list, comma-joined in stored order, so
     * "5,-2,3" gives "5,3". A chart without a default entry starts from an empty string and yields
     * "".
     */
    public static String loadChartParams(Context context, int chartIndex) {
        SharedPreferences prefs = context.getSharedPreferences(AppPreferences.getTechnicalAnalysisPrefsName(),
                Context.MODE_PRIVATE);

        String defaultParams = DEFAULT_PARAMS.get(chartIndex);
        String indicatorsInStr = prefs.getString(getChartPrefKey(chartIndex), defaultParams == null ? "" : defaultParams);
        String params = null;

        String[] tmp = indicatorsInStr.split(",");
        for (String t : tmp) {
            try {
                int value = Integer.parseInt(t);
                if (value > 0) {
                    if (params != null) {
                        params += "," + value;
                    } else {
                        params = Integer.toString(value);
                    }
                }
            } catch (Exception e) {
            }
        }

        return params != null ? params : "";
    }

    static {
        KLINE_INTRADAY = 0;

        INDICATORS = new SparseArray<IndicatorInfo>();

        // Each key equals the id passed into its IndicatorInfo, so getIndicator with an INDEX_*
        // value finds it.
        INDICATORS.put(1, new IndicatorInfo(INDEX_PRICE,
                R.string.technical_analysis_index_name_price, "Function_5000_Helper_Index_Price", new int[]{
                R.string.technical_analysis_kline_param_name_0,
                R.string.technical_analysis_kline_param_name_1,
                R.string.technical_analysis_kline_param_name_2,
                R.string.technical_analysis_kline_param_name_3
        }, "0"));

        // Negative defaults are listed but off, so volume shows 5 and 10 by default, with 20 and
        // 60 switched off.
        INDICATORS.put(2, new IndicatorInfo(INDEX_VOL,
                R.string.technical_analysis_index_name_vol, "Function_5000_Helper_Index_Vol", new int[]{
                R.string.technical_analysis_ma_param_name1,
                R.string.technical_analysis_ma_param_name2,
                R.string.technical_analysis_ma_param_name3,
                R.string.technical_analysis_ma_param_name4
        }, "5,10,-20,-60"));

        INDICATORS.put(3, new IndicatorInfo(INDEX_RSI,
                R.string.technical_analysis_index_name_rsi, "Function_5000_Helper_Index_RSI2", new int[]{
                R.string.technical_analysis_rsi_param_name1,
                R.string.technical_analysis_rsi_param_name2
        }, "14,9"));

        INDICATORS.put(4, new IndicatorInfo(INDEX_KD,
                R.string.technical_analysis_index_name_kd, "Function_5000_Helper_Index_KD", new int[]{
                R.string.technical_analysis_kd_param_name1
        }, "9"));

        INDICATORS.put(5, new IndicatorInfo(INDEX_MACD,
                R.string.technical_analysis_index_name_macd, "Function_5000_Helper_Index_MACD", new int[]{
                R.string.technical_analysis_macd_param_name1,
                R.string.technical_analysis_macd_param_name2,
                R.string.technical_analysis_macd_param_name3,
                R.string.technical_analysis_macd_param_name4
        }, "12,26,9,2"));

        INDICATORS.put(6, new IndicatorInfo(INDEX_CCI,
                R.string.technical_analysis_index_name_cci, "Function_5000_Helper_Index_CCI", new int[]{
                R.string.technical_analysis_cci_param_name1,
                R.string.technical_analysis_cci_param_name2
        }, "14,20"));

        INDICATORS.put(7, new IndicatorInfo(INDEX_OBV,
                R.string.technical_analysis_index_name_obv, "Function_5000_Helper_Index_OBV", new int[]{
                R.string.technical_analysis_obv_param_name1
        }, "10"));

        INDICATORS.put(1001, new IndicatorInfo(INDEX_SMA,
                R.string.technical_analysis_index_name_sma, null, new int[]{
                R.string.technical_analysis_ma_param_name1,
                R.string.technical_analysis_ma_param_name2,
                R.string.technical_analysis_ma_param_name3,
                R.string.technical_analysis_ma_param_name4,
                R.string.technical_analysis_ma_param_name5
        }, "5,10,20,-60,-120"));

        DEFAULT_PARAMS = new SparseArray<String>();
        // Chart 1 defaults to "1,1001" and charts 2 and 3 to "2,5,3,6,7", all enabled.
        DEFAULT_PARAMS.put(1, String.format("%d,%d", INDEX_PRICE, INDEX_SMA));
        DEFAULT_PARAMS.put(2, String.format("%d,%d,%d,%d,%d", INDEX_VOL, INDEX_MACD, INDEX_RSI, INDEX_CCI, INDEX_OBV));
        DEFAULT_PARAMS.put(3, String.format("%d,%d,%d,%d,%d", INDEX_VOL, INDEX_MACD, INDEX_RSI, INDEX_CCI, INDEX_OBV));

        CHART1_INDICATOR_IDS = new int[]{
                INDEX_PRICE,
                INDEX_SMA
        };
        OTHER_CHART_INDICATOR_IDS = new int[]{
                INDEX_VOL,
                INDEX_MACD,
                INDEX_RSI,
                INDEX_CCI,
                INDEX_OBV
        };
    }
}
