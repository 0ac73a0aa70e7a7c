/*
 * Holds the app's process-wide settings as mutable static fields: server and session values,
 * web-portal URL templates, screen state, colour ints, index symbols and shared number formats.
 * Everything is built once during class initialisation, in textual order. Because of that order,
 * any field that copies another (the URL templates, the colour aliases, defaultPriceFormat)
 * captures that field's value at that moment and does not follow later changes. The static block
 * runs last: it seeds orderHistory with openRequest and gives every DecimalFormat US symbols and
 * half-up rounding. Callers read and write the fields directly.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AppConfig {
	public static boolean isEnabled;
	public static String appId = "YOUR_APP_ID";
	public static String languageCode = "en";
	public static String serverHost = "api.example";
	public static int serverPort = 443;
	public static String sessionId = "";
	/**
	 * Set this before AppConfig is first loaded if it should reach the URL templates below,
	 * because they format it into their text during class initialisation; assigning it later
	 * changes only this field.
	 */
	public static String channelCode = "04";
	public static String defaultAppChannel = "KGI_DEFAULT_CHANNEL_APP";
	public static String defaultMsgChannel = "KGI_DEFAULT_CHANNEL_MSG";
	public static String webBaseUrl = "https://portal.example/AnywhereDoor";
	// URL templates: the channel is filled in here, the remaining %s by the caller
	public static final String urlAnnouncementHtml = String.format(
			"<a href=\"%%s/AnywhereDoor.aspx?Key=1&Channel=%s\">%%s</a>", new Object[] { channelCode });
	/**
	 * After initialisation this reads "%s/AnywhereDoor.aspx?Key=20300002&Channel=04". The doubled
	 * %% survives the first format as a single %s, which leaves one slot for the base address.
	 */
	public static final String disclaimerUrlFormat = String.format("%%s/AnywhereDoor.aspx?Key=20300002&Channel=%s",
			new Object[] { channelCode });
	public static final String websiteUrlFormat = String.format("%%s/AnywhereDoor.aspx?Key=0&Channel=%s",
			new Object[] { channelCode });
	/**
	 * This is the same target as forgetPasswordUrlFormat, wrapped in an anchor, with two slots
	 * left: the base address, then the link text.
	 */
	public static final String urlKey6Html = String.format(
			"<a href=\"%%s/AnywhereDoor.aspx?Key=6&Channel=%s\">%%s</a>", new Object[] { channelCode });
	public static final String forgetPasswordUrlFormat = String.format("%%s/AnywhereDoor.aspx?Key=6&Channel=%s",
			new Object[] { channelCode });
	public static final String trialUrlFormat = String.format("%%s/AnywhereDoor.aspx?Key=7&Channel=%s",
			new Object[] { channelCode });
	public static final String urlKey60300001 = String.format("%%s/AnywhereDoor.aspx?Key=60300001&Channel=%s",
			new Object[] { channelCode });
	public static final String urlKey60300003 = String.format("%%s/AnywhereDoor.aspx?Key=60300003&Channel=%s",
			new Object[] { channelCode });
	/**
	 * Four slots are left, in this order: base address, login, session and version. Formatting it
	 * with fewer arguments throws MissingFormatArgumentException.
	 */
	public static final String urlKey3Login = String.format(
			"%%s/AnywhereDoor.aspx?Key=3&Channel=%s&Login=%%s&Session=%%s&Version=%%s",
			new Object[] { channelCode });
	/**
	 * Two slots are left: the base address and the attachment sequence number.
	 */
	public static final String urlKey60300002Attachment = String.format(
			"%%s/AnywhereDoor.aspx?Key=60300002&Channel=%s&AttachmentSeqno=%%s", new Object[] { channelCode });
	public static final String urlKey8Login = String.format(
			"%%s/AnywhereDoor.aspx?Key=8&Channel=%s&Login=%%s&Session=%%s&Version=%%s",
			new Object[] { channelCode });
	/**
	 * The value is in milliseconds, so 30000 is 30 seconds.
	 */
	public static int requestTimeoutMs = 30000;
	/**
	 * 3600000 ms is one hour.
	 */
	public static int sessionTimeoutMs = 3600000;
	/**
	 * This is stored as text with no leading zero on the hour, so a plain string comparison would
	 * put "7:30" after "10:00". Compare parsed values instead.
	 */
	public static String marketOpenTime = "7:30";
	/**
	 * -1 is the no-selection marker and lies outside any valid zero-based index.
	 */
	public static int noSelection = -1;
	public static int defaultSelection = 1;
	public static boolean isOffline = false;
	public static boolean isLoading = false;
	public static int retryCount = 0;
	public static int defaultTab = 1;
	public static int msgNotifySound = 0;
	public static int msgNotifyVibrate = 0;
	public static int loadState = 0;
	public static int defaultSort = 1;
	public static int selectedIndex = 0;
	public static String lastQuery = "";
	public static int displayMode = 1;
	public static int depthLevel = 1;
	public static int offsetIndex = 0;
	public static int maxRows = 200;
	/**
	 * Starts null, so readers must handle the case where no record is held.
	 */
	public static FixedRecord pendingOrder = null;
	public static int pageSize = 20;
	/**
	 * A single shared list that starts empty; every reader and writer works on this same instance.
	 */
	public static List<Symbol> watchList = new ArrayList<Symbol>();
	/**
	 * Declared before the static block, so it is already built when the block adds it to
	 * orderHistory. Being final, the seeded history entry stays this same object.
	 */
	public static final ScreenEvent.ActionRequest openRequest = new ScreenEvent.ActionRequest(
			ScreenEvent.ScreenEventType.Open2001, null);
	/**
	 * Starts with exactly one entry, openRequest, which the static block adds.
	 */
	public static List<ScreenEvent.ActionRequest> orderHistory = new ArrayList<ScreenEvent.ActionRequest>();
	public static int priceNoRefColor = -1;
	public static int priceFlatColor = -14289;
	public static int atoAtcPriceColor = -1;
	public static int priceUpColor = -16724890;
	public static int priceDownColor = -255976;
	public static int ceilingPriceColor = -5632;
	public static int floorPriceColor = -5632;
	public static int priceBackgroundColor = 0;
	public static int ceilingBackgroundColor = -16749520;
	public static int floorBackgroundColor = -2943980;
	/**
	 * The alias fields copy the base colour's value at initialisation; for example, changing
	 * priceUpColor afterwards leaves colorUp unchanged.
	 */
	public static int colorNoRef = priceNoRefColor;
	public static int colorFlat = priceFlatColor;
	public static int colorUp = priceUpColor;
	public static int colorDown = priceDownColor;
	public static int ceilingTextColor = ceilingPriceColor;
	public static int floorTextColor = floorPriceColor;
	public static int ceilingLineColor = ceilingBackgroundColor;
	public static int floorLineColor = floorBackgroundColor;
	public static int lastPriceHighlightColor = -15324601;
	public static int volumeTextColor = -1;
	public static int sellVolumeColor = -1883488;
	public static int buyVolumeColor = -16473090;
	public static int noSideVolumeColor = -14289;
	public static int positiveAmountColor = -16724890;
	public static int negativeAmountColor = -255976;
	public static int zeroAmountColor = -14289;
	/**
	 * These copy the amount colours once, the same way as the price aliases above.
	 */
	public static int colorPositive = positiveAmountColor;
	public static int colorNegative = negativeAmountColor;
	public static int colorNeutral = zeroAmountColor;
	public static int buySideColor = -16473090;
	public static int colorSlot20 = -1883488;
	public static int watchlistDownColor = -10592674;
	public static int colorSlot22 = -14188106;
	public static int colorSlot23 = -4173747;
	public static int colorSlot24 = -2801137;
	public static int colorSlot25 = -13734345;
	public static int orderBuyColor = -16473090;
	public static int orderSellColor = -1883488;
	public static int orderShortColor = -1806336;
	public static int orderCoverColor = -16724890;
	public static int orderNoSideColor = -1;
	/**
	 * Each index symbol pairs a byte code with its name. The SET-family entries use 0 and MAI uses
	 * 1, and ByteCodes.isZeroOrOne accepts both.
	 */
	public static Symbol indexSet = new Symbol((byte) 0, "SET");
	public static Symbol indexSet50 = new Symbol((byte) 0, "SET50");
	public static Symbol indexSet100 = new Symbol((byte) 0, "SET100");
	public static Symbol indexSetHd = new Symbol((byte) 0, "SETHD");
	public static Symbol indexSSet = new Symbol((byte) 0, "sSET");
	public static Symbol indexSetClmv = new Symbol((byte) 0, "SETCLMV");
	public static Symbol indexMai = new Symbol((byte) 1, "MAI");
	/**
	 * US symbols fix '.' as the decimal separator and ',' as the grouping separator, so every
	 * formatter below prints the same text whatever the device locale.
	 */
	private static final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
	public static final DecimalFormat formatInteger;
	public static final DecimalFormat format1Decimal;
	public static final DecimalFormat format2Decimals;
	public static final DecimalFormat format3Decimals;
	public static final DecimalFormat format4Decimals;
	public static final DecimalFormat formatOptional1;
	public static final DecimalFormat formatOptional2;
	public static final DecimalFormat formatOptional3;
	public static final DecimalFormat formatOptional4;
	public static final DecimalFormat formatMin2Max3;
	public static final DecimalFormat formatMin2Max4;
	public static final DecimalFormat formatMin2Max5;
	public static final DecimalFormat formatMin2Max6;
	public static final DecimalFormat formatMin2Max10;
	public static final DecimalFormat groupedInteger;
	public static final DecimalFormat grouped1Decimal;
	public static final DecimalFormat grouped2Decimals;
	public static final DecimalFormat grouped3Decimals;
	public static final DecimalFormat grouped4Decimals;
	public static final DecimalFormat grouped5Decimals;
	public static final DecimalFormat grouped6Decimals;
	public static final DecimalFormat groupedOptional1;
	public static final DecimalFormat groupedOptional2;
	public static final DecimalFormat groupedOptional3;
	public static final DecimalFormat groupedOptional4;
	public static final DecimalFormat groupedMin2Max3;
	public static final DecimalFormat groupedMin2Max4;
	public static final DecimalFormat groupedMin2Max5;
	public static final DecimalFormat groupedMin2Max6;
	public static final DecimalFormat leadingZeroOptional2;
	/**
	 * This is not a separate formatter. The static block assigns it the groupedMin2Max4 instance
	 * itself, so a setting changed on either one shows on both.
	 */
	public static final DecimalFormat defaultPriceFormat;
	public static final DecimalFormat groupedNoDecimal;
	public static final DecimalFormat grouped1DecimalAlt;
	public static final DecimalFormat grouped2DecimalsAlt;
	public static final DecimalFormat groupedNoDecimalAlt;
	public static final DecimalFormat groupedOptional2Alt;
	public static final DecimalFormat grouped1DecimalAlt2;
	public static final DecimalFormat grouped2DecimalsAlt2;
	public static final DecimalFormat groupedMin2Max4Alt;
	public static final DecimalFormat groupedMin2Max6Alt;

	static {
		// The block runs after all the field initialisers above, so openRequest is non-null here.
		AppConfig.orderHistory.add(AppConfig.openRequest);

		formatInteger = new DecimalFormat("0", AppConfig.decimalSymbols);
		// HALF_UP replaces DecimalFormat's default HALF_EVEN; with pattern "0", 2.5 prints "3"
		// rather than "2".
		AppConfig.formatInteger.setRoundingMode(RoundingMode.HALF_UP);

		format1Decimal = new DecimalFormat("0.0", AppConfig.decimalSymbols);
		AppConfig.format1Decimal.setRoundingMode(RoundingMode.HALF_UP);

		// With HALF_UP, 0.125 prints "0.13"; the default mode would print "0.12".
		format2Decimals = new DecimalFormat("0.00", AppConfig.decimalSymbols);
		AppConfig.format2Decimals.setRoundingMode(RoundingMode.HALF_UP);

		format3Decimals = new DecimalFormat("0.000", AppConfig.decimalSymbols);
		AppConfig.format3Decimals.setRoundingMode(RoundingMode.HALF_UP);

		format4Decimals = new DecimalFormat("0.0000", AppConfig.decimalSymbols);
		AppConfig.format4Decimals.setRoundingMode(RoundingMode.HALF_UP);

		// # marks an optional digit: 2.0 prints "2", and 2.25 rounds half up to "2.3".
		formatOptional1 = new DecimalFormat("0.#", AppConfig.decimalSymbols);
		AppConfig.formatOptional1.setRoundingMode(RoundingMode.HALF_UP);

		formatOptional2 = new DecimalFormat("0.##", AppConfig.decimalSymbols);
		AppConfig.formatOptional2.setRoundingMode(RoundingMode.HALF_UP);

		formatOptional3 = new DecimalFormat("0.###", AppConfig.decimalSymbols);
		AppConfig.formatOptional3.setRoundingMode(RoundingMode.HALF_UP);

		formatOptional4 = new DecimalFormat("0.####", AppConfig.decimalSymbols);
		AppConfig.formatOptional4.setRoundingMode(RoundingMode.HALF_UP);

		// At least two and at most three decimals: 1.5 prints "1.50", and 1.0625 prints "1.063".
		formatMin2Max3 = new DecimalFormat("0.00#", AppConfig.decimalSymbols);
		AppConfig.formatMin2Max3.setRoundingMode(RoundingMode.HALF_UP);

		formatMin2Max4 = new DecimalFormat("0.00##", AppConfig.decimalSymbols);
		AppConfig.formatMin2Max4.setRoundingMode(RoundingMode.HALF_UP);

		formatMin2Max5 = new DecimalFormat("0.00###", AppConfig.decimalSymbols);
		AppConfig.formatMin2Max5.setRoundingMode(RoundingMode.HALF_UP);

		formatMin2Max6 = new DecimalFormat("0.00####", AppConfig.decimalSymbols);
		AppConfig.formatMin2Max6.setRoundingMode(RoundingMode.HALF_UP);

		// Up to ten decimals; trailing zeros past the second are dropped.
		formatMin2Max10 = new DecimalFormat("0.00########", AppConfig.decimalSymbols);
		AppConfig.formatMin2Max10.setRoundingMode(RoundingMode.HALF_UP);

		// Groups by threes: 1234567.5 prints "1,234,568".
		groupedInteger = new DecimalFormat("#,##0", AppConfig.decimalSymbols);
		AppConfig.groupedInteger.setRoundingMode(RoundingMode.HALF_UP);

		grouped1Decimal = new DecimalFormat("#,##0.0", AppConfig.decimalSymbols);
		AppConfig.grouped1Decimal.setRoundingMode(RoundingMode.HALF_UP);

		grouped2Decimals = new DecimalFormat("#,##0.00", AppConfig.decimalSymbols);
		AppConfig.grouped2Decimals.setRoundingMode(RoundingMode.HALF_UP);

		grouped3Decimals = new DecimalFormat("#,##0.000", AppConfig.decimalSymbols);
		AppConfig.grouped3Decimals.setRoundingMode(RoundingMode.HALF_UP);

		grouped4Decimals = new DecimalFormat("#,##0.0000", AppConfig.decimalSymbols);
		AppConfig.grouped4Decimals.setRoundingMode(RoundingMode.HALF_UP);

		grouped5Decimals = new DecimalFormat("#,##0.00000", AppConfig.decimalSymbols);
		AppConfig.grouped5Decimals.setRoundingMode(RoundingMode.HALF_UP);

		grouped6Decimals = new DecimalFormat("#,##0.000000", AppConfig.decimalSymbols);
		AppConfig.grouped6Decimals.setRoundingMode(RoundingMode.HALF_UP);

		groupedOptional1 = new DecimalFormat("#,##0.#", AppConfig.decimalSymbols);
		AppConfig.groupedOptional1.setRoundingMode(RoundingMode.HALF_UP);

		groupedOptional2 = new DecimalFormat("#,##0.##", AppConfig.decimalSymbols);
		AppConfig.groupedOptional2.setRoundingMode(RoundingMode.HALF_UP);

		groupedOptional3 = new DecimalFormat("#,##0.###", AppConfig.decimalSymbols);
		AppConfig.groupedOptional3.setRoundingMode(RoundingMode.HALF_UP);

		groupedOptional4 = new DecimalFormat("#,##0.####", AppConfig.decimalSymbols);
		AppConfig.groupedOptional4.setRoundingMode(RoundingMode.HALF_UP);

		groupedMin2Max3 = new DecimalFormat("#,##0.00#", AppConfig.decimalSymbols);
		AppConfig.groupedMin2Max3.setRoundingMode(RoundingMode.HALF_UP);

		groupedMin2Max4 = new DecimalFormat("#,##0.00##", AppConfig.decimalSymbols);
		AppConfig.groupedMin2Max4.setRoundingMode(RoundingMode.HALF_UP);

		groupedMin2Max5 = new DecimalFormat("#,##0.00###", AppConfig.decimalSymbols);
		AppConfig.groupedMin2Max5.setRoundingMode(RoundingMode.HALF_UP);

		groupedMin2Max6 = new DecimalFormat("#,##0.00####", AppConfig.decimalSymbols);
		AppConfig.groupedMin2Max6.setRoundingMode(RoundingMode.HALF_UP);

		// At least two integer digits: 5.5 prints "05.5", and 0.25 prints "00.25".
		leadingZeroOptional2 = new DecimalFormat("00.##", AppConfig.decimalSymbols);
		AppConfig.leadingZeroOptional2.setRoundingMode(RoundingMode.HALF_UP);

		defaultPriceFormat = groupedMin2Max4;

		// Unlike #,##0, this pattern requires no integer digit. For non-zero whole values both
		// give the same text, for example 1234 as "1,234".
		groupedNoDecimal = new DecimalFormat("#,###", AppConfig.decimalSymbols);
		AppConfig.groupedNoDecimal.setRoundingMode(RoundingMode.HALF_UP);

		// Same pattern and rounding as grouped1Decimal, but a separate instance. Each Alt and Alt2
		// field below likewise matches the earlier formatter of the same pattern.
		grouped1DecimalAlt = new DecimalFormat("#,##0.0", AppConfig.decimalSymbols);
		AppConfig.grouped1DecimalAlt.setRoundingMode(RoundingMode.HALF_UP);

		grouped2DecimalsAlt = new DecimalFormat("#,##0.00", AppConfig.decimalSymbols);
		AppConfig.grouped2DecimalsAlt.setRoundingMode(RoundingMode.HALF_UP);

		groupedNoDecimalAlt = new DecimalFormat("#,###", AppConfig.decimalSymbols);
		AppConfig.groupedNoDecimalAlt.setRoundingMode(RoundingMode.HALF_UP);

		groupedOptional2Alt = new DecimalFormat("#,##0.##", AppConfig.decimalSymbols);
		AppConfig.groupedOptional2Alt.setRoundingMode(RoundingMode.HALF_UP);

		grouped1DecimalAlt2 = new DecimalFormat("#,##0.0", AppConfig.decimalSymbols);
		AppConfig.grouped1DecimalAlt2.setRoundingMode(RoundingMode.HALF_UP);

		grouped2DecimalsAlt2 = new DecimalFormat("#,##0.00", AppConfig.decimalSymbols);
		AppConfig.grouped2DecimalsAlt2.setRoundingMode(RoundingMode.HALF_UP);

		groupedMin2Max4Alt = new DecimalFormat("#,##0.00##", AppConfig.decimalSymbols);
		AppConfig.groupedMin2Max4Alt.setRoundingMode(RoundingMode.HALF_UP);

		groupedMin2Max6Alt = new DecimalFormat("#,##0.00####", AppConfig.decimalSymbols);
		AppConfig.groupedMin2Max6Alt.setRoundingMode(RoundingMode.HALF_UP);
	}
}
