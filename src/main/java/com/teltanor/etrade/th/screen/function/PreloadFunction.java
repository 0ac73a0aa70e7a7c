/*
 * Runs a batch of startup requests and, once all of them have answered, starts the live
 * order-report and server-time subscriptions. A Preload event loads saved search symbols and
 * preferences, then startPreloadTasks queues eight ScheduledTask entries, shows a progress dialog
 * and runs each one. Each task sends a request, stores the parsed reply in a field of the
 * SessionState singleton and calls completeTask with its id. completeTask drops that id from
 * pendingTasks and, when the list becomes empty, dismisses the dialog, replaces the session
 * listener, opens both subscriptions and calls finishPreload(true). An onFinish callback from any
 * request but the token registration calls finishPreload(false) instead.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.component.AppResources;
import com.teltanor.component.BackBlockingDialog;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.DeviceInfo;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.Logger;
import com.teltanor.etrade.th.common.Notifier;
import com.teltanor.etrade.th.common.OrderStatusText;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.MarketInfoPanel;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.CodeTablePacket;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.DirectoryPacket;
import com.teltanor.etrade.th.records.ExtendedRecordCodec;
import com.teltanor.etrade.th.records.IndexRecord;
import com.teltanor.etrade.th.records.IndexRecordCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.PositionPacket;
import com.teltanor.etrade.th.records.ProfileCodec;
import com.teltanor.etrade.th.records.StatusRequest;
import com.teltanor.etrade.th.records.SymbolTableMessage;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class PreloadFunction extends ScreenFunction {
	/**
	 * Step ids tag each ScheduledTask, and completeTask removes entries by matching them, so two
	 * tasks sharing an id would both be removed by whichever reply came first.
	 */
	private final int marketCodeTaskId = 2;
	private final int orderTypeTaskId = 3;
	private final int sessionTaskId = 5;
	private final int stockListTaskId = 6;
	private final int priceLimitTaskId = 7;
	private final int exchangeTaskId = 8;
	private final int tokenTaskId = 9;
	private final int accountStatusTaskId = 10;

	/**
	 * One request object per query, each built once in the constructor from the activity and
	 * screen type; getFlags resets all of them.
	 */
	SymbolTableMessage marketCodeQuery;
	OptionRequest orderTypeQuery;
	IndexRecord sessionQuery;
	CodeTablePacket stockListQuery;
	ProfileCodec quoteQuery;
	PositionPacket priceLimitQuery;
	private ExtendedRecordCodec reportSubscription;
	IndexRecordCodec exchangeQuery;
	StatusRequest tokenRegistration;
	private ProfileCodec quoteSubscription;
	DirectoryPacket accountStatusQuery;
	/**
	 * Tasks whose reply has not arrived yet. completeTask removes from this list and treats an
	 * empty list as the signal that preloading is complete.
	 */
	private List<ScheduledTask> pendingTasks;

	/**
	 * Stays null until startPreloadTasks creates it; completeTask checks for null before
	 * dismissing it.
	 */
	BackBlockingDialog progressDialog;

	public PreloadFunction(FunctionScreen s, ViewGroup v) {
		super(s, v);

		marketCodeQuery = new SymbolTableMessage(screen.activity, screen.screenType);
		orderTypeQuery = new OptionRequest(screen.activity, screen.screenType);
		sessionQuery = new IndexRecord(screen.activity, screen.screenType);
		stockListQuery = new CodeTablePacket(screen.activity, screen.screenType);
		quoteQuery = new ProfileCodec(screen.activity, screen.screenType);
		priceLimitQuery = new PositionPacket(screen.activity, screen.screenType);
		reportSubscription = new ExtendedRecordCodec(screen.activity, screen.screenType);
		exchangeQuery = new IndexRecordCodec(screen.activity, screen.screenType);
		tokenRegistration = new StatusRequest(screen.activity, screen.screenType);
		quoteSubscription = new ProfileCodec(screen.activity, screen.screenType);
		accountStatusQuery = new DirectoryPacket(screen.activity, screen.screenType);

		pendingTasks = new ArrayList<ScheduledTask>();
		progressDialog = null;
		// rootView3 gets the plain opaque black view built by hideKeyboard below.
		rootView3 = hideKeyboard();
	}

	/**
	 * Synchronized because replies can call it from different callbacks. It removes every entry
	 * whose step matches taskId, so an id that is not in the list, such as -1, removes nothing and
	 * only reaches the emptiness check.
	 */
	private synchronized void completeTask(int taskId) {
		// Walking backwards keeps the remaining indexes valid after remove(i); a forward loop
		// would skip the element that shifts into the removed slot.
		for (int i = pendingTasks.size() - 1; i >= 0; --i) {
			ScheduledTask task = pendingTasks.get(i);
			if (task.step == taskId) {
				pendingTasks.remove(i);
			}
		}

		// Once every preload task is done, start the long-lived listeners and subscriptions.
		if (pendingTasks.isEmpty()) {
			if (null != progressDialog) {
				progressDialog.dismiss();
			}

			// The old listener is released before it is replaced, so SessionState only ever refers
			// to the new MarketInfoPanel built for this screen.
			if (null != SessionState.getInstance().listener) {
				SessionState.getInstance().listener.release();
			}
			SessionState.getInstance().listener = new MarketInfoPanel(screen);

			// Collects the account of each SessionState entry in list order; with no entries, an
			// empty list is serialized and sent.
			List<FixedRecord> accounts = new ArrayList<FixedRecord>();
			for (DetailMessage.Entry account : SessionState.getInstance().items) {
				accounts.add(account.account);
			}
			// Each report is parsed on the worker thread, and only the view, toast and dialog work
			// is moved to the UI thread.
			reportSubscription.send(ExtendedRecordCodec.serialize(accounts), new KmmRequest.ResponseListener() {
				@Override
				public final void onResult(final Packet response) {
					screen.runOnWorkerThread(new Runnable() {
						@Override
						public final void run() {
							final ExtendedRecordCodec.ExtendedRecord upd = ExtendedRecordCodec.parse(response.payload);

							screen.activity.runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									// A report is shown only if its status is 3, or toast, sound,
									// vibrate or notification is switched on. Status 3 always opens
									// the reject-cancel dialog.
									if ((upd.status == 3) || (1 == AppConfig.defaultTab) || (1 == AppConfig.msgNotifySound)
											|| (1 == AppConfig.msgNotifyVibrate) || (1 == AppConfig.loadState)) {
										// The label values are computed once and shared by the
										// toast, the notification and the reject dialog below.
										String time = upd.time.toString();
										String side;
										int sideColor;
										// 'B' and 'S' get a plain label when kind is 0 or 1. Any
										// other kind gets the alternate label with a dash and the
										// position added. 'P' is displayed as a sell.
										if (('B' == upd.sideCode)) {
											// Example: a 'B' report with kind 2 and position 3 is
											// labelled with the buy2 string followed by "-3".
											if (ByteCodes.isZeroOrOne(upd.kind)) {
												side = screen.activity.getString(R.string.buy);
											}
											else {
												side = screen.activity.getString(R.string.buy2) + "-" + upd.position;
											}
											sideColor = AppConfig.orderBuyColor;
										}
										else if (('S' == upd.sideCode)) {
											if (ByteCodes.isZeroOrOne(upd.kind)) {
												side = screen.activity.getString(R.string.sell);
											}
											else {
												side = screen.activity.getString(R.string.sell2) + "-" + upd.position;
											}
											sideColor = AppConfig.orderSellColor;
										}
										else if (('P' == upd.sideCode)) {
											side = screen.activity.getString(R.string.sell);
											sideColor = AppConfig.orderSellColor;
										}
										else if (('Z' == upd.sideCode)) {
											side = screen.activity.getString(R.string.cb_short);
											sideColor = AppConfig.orderShortColor;
										}
										else if (('R' == upd.sideCode)) {
											side = screen.activity.getString(R.string.cb_cover);
											sideColor = AppConfig.orderCoverColor;
										}
										else {
											side = "";
											sideColor = AppConfig.orderNoSideColor;
										}
										final String symbol = upd.name;
										String price;

										// Status 15 shows the matched price. Every other status
										// shows the order price or a price-type code, and the code
										// table depends on kind.
										if (15 != upd.status) {
											// The two tables map the same priceType to different
											// codes. For example, priceType 1 shows "MKT" for kind
											// 2 but "ATO" for any other kind, and unknown types
											// show an empty string.
											switch (upd.kind) {
												case 2:
													switch (upd.priceType) {
														case 0:
															// The cast to double keeps the fraction: an
															// orderPrice of 12500 becomes 12.5 before
															// formatting, where integer division would give 12.
															price = AppConfig.formatMin2Max4.format((double) upd.orderPrice / 1000);
															break;
														case 1:
															price = "MKT";
															break;
														case 2:
															price = "MP";
															break;
														case 3:
															price = "MTL";
															break;
														case 4:
															price = "ATO";
															break;
														default:
															price = "";
															break;
													}
													break;
												default:
													switch (upd.priceType) {
														case 0:
															price = AppConfig.formatMin2Max4.format((double) upd.orderPrice / 1000);
															break;
														case 1:
															price = "ATO";
															break;
														case 2:
															price = "ATC";
															break;
														case 3:
															price = "MP";
															break;
														case 4:
															price = "MKT";
															break;
														case 5:
															price = "MTL";
															break;
														default:
															price = "";
															break;
													}
													break;
											}
										}
										else {
											// matchedPrice uses the same thousandths scale, so
											// 9750 is formatted from 9.75.
											price = AppConfig.formatMin2Max4.format((double) upd.matchedPrice / 1000);
										}

										// The volume is shown as a plain integer with no grouping
										// or scaling.
										String qty = Integer.toString(upd.volume);
										String status = OrderStatusText.orderStatusName(upd.status);

										// Here defaultTab is the switch for the custom toast.
										if (1 == AppConfig.defaultTab) {
											View toastView = LayoutInflater.from(screen.activity).inflate(R.layout.realreport_for_toast, null, false);
											((TextView) toastView.findViewById(R.id.tv_time)).setText(time);
											((TextView) toastView.findViewById(R.id.tv_bs)).setText(side);
											((TextView) toastView.findViewById(R.id.tv_bs)).setTextColor(sideColor);
											((TextView) toastView.findViewById(R.id.tv_symbol)).setText(symbol);
											((TextView) toastView.findViewById(R.id.tv_price)).setText(price);
											((TextView) toastView.findViewById(R.id.tv_vol)).setText(qty);
											((TextView) toastView.findViewById(R.id.tv_status)).setText(status);

											Activity activity = screen.activity;
											LinearLayout kgitoast_viewgroup = (LinearLayout) (LayoutInflater.from(activity).inflate(AppResources.Layouts.kgitoast2, null, false));
											// Index 1 places the row after the container's first
											// child, so the kgitoast2 layout must already hold at
											// least one child.
											kgitoast_viewgroup.addView(toastView, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
											Toast toast = new Toast(activity);
											toast.setView(kgitoast_viewgroup);
											toast.setDuration(Toast.LENGTH_SHORT);
											// The background is set after setView, on the same
											// container view that the toast displays.
											toast.getView().setBackgroundResource(AppResources.ChartIcons.toast_background);
											toast.show();
										}

										if (1 == AppConfig.msgNotifySound) {
											Activity context = screen.activity;
											// Any exception from the ringtone lookup or playback
											// is swallowed, so a missing sound does not stop the
											// vibration, notification or dialog steps that follow.
											try {
												RingtoneManager.getRingtone(context,
														RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
											} catch (Exception e) {

											}
										}

										// Vibrates once for 500 milliseconds.
										if (1 == AppConfig.msgNotifyVibrate) {
											((Vibrator) screen.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
										}

										if (1 == AppConfig.loadState) {
											// send notification
											RemoteViews contentView = new RemoteViews(screen.activity.getPackageName(), R.layout.realreport_for_notification);
											contentView.setImageViewResource(R.id.image, R.drawable.logo_small);
											contentView.setTextViewText(R.id.tv_time, time);
											contentView.setTextViewText(R.id.tv_bs, side);
											contentView.setTextColor(R.id.tv_bs, sideColor);
											contentView.setTextViewText(R.id.tv_symbol, symbol);
											contentView.setTextViewText(R.id.tv_price, price);
											contentView.setTextViewText(R.id.tv_vol, qty);
											contentView.setTextViewText(R.id.tv_status, status);

											// A one-line summary in the same field order as the
											// custom view, used as the notification's subtext.
											String statusBrief = String.format("%s %s %s %s %s %s", time, side, symbol, price, qty, status);
											Bundle bundle = new Bundle();
											Context context = screen.activity;
											// The same id is used as the PendingIntent request
											// code and as the notification id. With
											// FLAG_UPDATE_CURRENT, two notifications that shared a
											// request code would share one PendingIntent, so
											// separate ids keep their intents apart.
											int id = Notifier.nextNotificationId(context);
											// The intent reopens MainActivity as a launcher start;
											// the bundle passed under "BASIC" is empty.
											Intent intent = new Intent(Intent.ACTION_MAIN, null, context, MainActivity.class);
											intent.addCategory(Intent.CATEGORY_LAUNCHER);
											intent.setAction(Intent.ACTION_MAIN);
											intent.putExtra("BASIC", bundle);
											PendingIntent call = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

											NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.defaultMsgChannel);
											builder.setSmallIcon(R.drawable.ic_notification_small);
											builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_small));
											builder.setWhen(System.currentTimeMillis());
											builder.setDefaults(4);
											builder.setAutoCancel(true);
											if (null != statusBrief) {
												builder.setSubText(statusBrief);
											}
											// The same RemoteViews object is passed through both
											// the older setContent and setCustomContentView.
											builder.setContent(contentView);
											builder.setCustomContentView(contentView);
											builder.setContentIntent(call);

											NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
											// Android identifies a notification by its tag and id,
											// so a later notify with "Msg" and the same id would
											// replace this one.
											nm.notify("Msg", id, builder.build());
										}

										// A status of 3 opens this dialog whether or not any of
										// the notify switches is on, because the outer condition
										// lets status 3 through on its own.
										if (3 == upd.status) {
											// Show a dialog about the rejected cancel request.
											View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1050_reject_cancel, null, false);

											TextView tvHint = view.findViewById(R.id.tv_hint);
											// The account number fills the placeholder in the hint
											// text, and the message line repeats side, symbol,
											// price and volume.
											tvHint.setText(screen.activity.getString(R.string.orderbook_reject_cancel_msg, upd.account));

											TextView tvMsg = view.findViewById(R.id.tv_msg);
											tvMsg.setText(String.format("%s %s %s %s", side, symbol, price, qty));

											AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
											final View titleView = Dialogs.createIconTextView(screen.activity,
													screen.activity.getString(R.string.orderbook_reject_cancel_title),
													0);
											builder.setCustomTitle(titleView);
											// A null listener means OK only closes the dialog.
											builder.setPositiveButton(R.string.ok, null);
											AlertDialog dlg = builder.create();
											dlg.setView(view, 0, 0, 0, 0);
											// A tap outside does not close the dialog, so it stays
											// up until it is dismissed through the button or Back.
											dlg.setCanceledOnTouchOutside(false);
											dlg.show();

											// The title's layout params are read after show(),
											// once the dialog has placed the title view in its
											// window, and are then stretched to fill the title's
											// height.
											ViewGroup.LayoutParams lp = titleView.getLayoutParams();
											lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
											titleView.setLayoutParams(lp);
										}
									}
								}
							});
						}
					});
				}

				// The end of the report subscription gets no handling here.
				@Override
				public final void onFinish() {
				}
			});

			// This subscription is used only to take the time fields from each profile reply and
			// set the app's server clock.
			quoteSubscription.send(ProfileCodec.encodeEmptyProfile(), new KmmRequest.ResponseListener() {
				@Override
				public final void onResult(final Packet response) {
					screen.runOnWorkerThread(new Runnable() {
						@Override
						public final void run() {
							final ProfileCodec.ProfileRecord profile = ProfileCodec.parseProfile(response.payload);

							screen.activity.runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									// use exchange server time to sync device
									// time
									ServerClock.syncServerTime(new PreciseDateTime(profile.year, profile.month, profile.day, profile.hour, profile.minute, profile.second));
								}
							});
						}
					});
				}

				@Override
				public final void onFinish() {
					// As with the preload tasks, the end of this subscription dismisses the dialog
					// and reports the preload as unsuccessful.
					progressDialog.dismiss();
					screen.functionEvents.finishPreload(false);
				}
			});
			// Reports success right after both subscriptions are sent, without waiting for either
			// one to reply.
			screen.functionEvents.finishPreload(true);
		}
	}

	/**
	 * Pairs a step id with the runnable that sends its request. completeTask matches on step, and
	 * startPreloadTasks runs task.
	 */
	final class ScheduledTask {
		public int step;
		public Runnable task;

		public ScheduledTask(int s, Runnable r) {
			step = s;
			task = r;
		}
	}

	@Override
	public final boolean getBackgroundMode() {
		screen.functionEvents.finishPreload(false);
		return true;
	}

	@Override
	public final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventId, Object payload) {
		// Only the Preload event is handled. It restores the saved state before any request is
		// sent, because the tasks read SessionState and AppConfig values.
		if (ScreenEvent.ScreenEventType.Preload == eventId) {
			Context context = screen.activity;
			SharedPreferences preferences = context.getSharedPreferences(AppPreferences.getAccountPrefsName(), 0);

			List<Symbol> recent = new ArrayList<Symbol>();
			// Saved symbols are stored as "code,name" pairs joined by ";". For example,
			// "1,PTT;2,AOT" yields two Symbols with byte codes 1 and 2.
			String recentSerialized = preferences.getString("SearchRecord", null);
			if (null != recentSerialized) {
				String[] items = recentSerialized.split(";");
				for (int i = 0; i < items.length; ++i) {
					String[] fields = items[i].split(",");
					// Entries with fewer than two fields are skipped, and fields after the second
					// are ignored.
					if (fields.length >= 2) {
						recent.add(new Symbol(Byte.parseByte(fields[0]), fields[1]));
					}
				}
			}
			// The watch list is replaced even when nothing is saved, leaving it as an empty list.
			AppConfig.watchList = recent;

			AppPreferences.loadDefaultAccount(context);
			AppPreferences.loadOrderSettings(context);
			AppPreferences.loadMsgNotifyToast(context);
			AppPreferences.loadWatchlistColumns(context);

			// The requests start only after the preferences above are loaded.
			startPreloadTasks();
			return true;
		}
		else {
			// Other events are left for other functions to handle.
			return false;
		}
	}

	@Override
	protected final View hideKeyboard() {
		View view = new View(screen.activity);
		view.setBackgroundColor(0xFF000000);
		return view;
	}

	@Override
	public final void destroy() {
	}

	@Override
	protected final void getLayoutWidth() {
	}

	@Override
	public final void getFlags() {
		// Resets every request object built in the constructor, including both subscriptions.
		marketCodeQuery.reset();
		orderTypeQuery.reset();
		sessionQuery.reset();
		stockListQuery.reset();
		quoteQuery.reset();
		priceLimitQuery.reset();
		reportSubscription.reset();
		exchangeQuery.reset();
		tokenRegistration.reset();
		quoteSubscription.reset();
		accountStatusQuery.reset();
	}

	/**
	 * Queues all eight tasks first and runs them afterwards, so pendingTasks is full before any
	 * reply can empty it.
	 */
	private void startPreloadTasks() {
		// Registers the push token together with the account number and Android ID. This is the
		// only task that also completes from onFinish, so its result never aborts the preload.
		pendingTasks.add(new ScheduledTask(tokenTaskId, new Runnable() {
			@Override
			public final void run() {
				String fcmToken = FirebaseInstanceId.getInstance().getToken();
				if (null != fcmToken) {
					// The token is written to the log only when AppConfig.isEnabled is set.
					if (AppConfig.isEnabled) {
						Logger.write(fcmToken, Logger.levelDebug);
					}

					tokenRegistration.send(StatusRequest.build(
							SessionState.getInstance().accountNo,
							DeviceInfo.getAndroidId(screen.activity),
							fcmToken),
							new KmmRequest.ResponseListener() {
						@Override
						public final void onResult(final Packet p) {
							StatusRequest.StatusResult result = StatusRequest.parse(p.payload);
							// Any result text other than "0000" shows a toast with that text, but
							// the task is still completed.
							if (!result.text.equals("0000")) {
								final StatusRequest.StatusResult r = result;
								screen.activity.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										ToastUtil.makeToast(screen.activity,"TokenID set fail: " + r.text).show();
									}
								});
							}
							completeTask(tokenTaskId);
						}

						@Override
						public final void onFinish() {
							// Completing here as well keeps the preload from waiting on the token
							// task when the request ends through onFinish.
							completeTask(tokenTaskId);
						}
					});
				}
				else {
					// Without a token nothing is sent, and the task is completed at once so the
					// other tasks can still finish the preload.
					ToastUtil.makeToast(screen.activity,"FCM getToken is null").show();
					completeTask(tokenTaskId);
				}
			}
		}));

		pendingTasks.add(new ScheduledTask(marketCodeTaskId, new Runnable() {
			@Override
			public final void run() {
				// Requests symbol groups 1 to 4 in a single message; the decoded table is stored
				// as orderFilter.
				SymbolTableMessage.GroupHeader[] groups = new SymbolTableMessage.GroupHeader[4];
				groups[0] = new SymbolTableMessage.GroupHeader((byte) 1);
				groups[1] = new SymbolTableMessage.GroupHeader((byte) 2);
				groups[2] = new SymbolTableMessage.GroupHeader((byte) 3);
				groups[3] = new SymbolTableMessage.GroupHeader((byte) 4);
				marketCodeQuery.send(SymbolTableMessage.encode(groups), new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						SymbolTableMessage.SymbolTable result = SymbolTableMessage.decode(response.payload);
						SessionState.getInstance().orderFilter = result;

						completeTask(marketCodeTaskId);
					}

					@Override
					public final void onFinish() {
						// Ends the preload as unsuccessful without removing this task, and the
						// other tasks' onFinish handlers do the same.
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		pendingTasks.add(new ScheduledTask(orderTypeTaskId, new Runnable() {
			@Override
			public final void run() {
				// Asks for the current account's options with a zero byte argument; the parsed
				// list becomes accountFilter.
				orderTypeQuery.send(OptionRequest.build(SessionState.getInstance().accountNo, (byte) 0), new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						OptionRequest.OptionList result = OptionRequest.parse(response.payload);
						SessionState.getInstance().accountFilter = result;
						completeTask(orderTypeTaskId);
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		pendingTasks.add(new ScheduledTask(sessionTaskId, new Runnable() {
			@Override
			public final void run() {
				// The session, stock-list, price-limit and exchange queries all send an empty
				// payload.
				sessionQuery.send(new byte[0], new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						IndexRecord.IndexTable result = IndexRecord.parseIndexTable(response.payload);
						SessionState.getInstance().balanceFilter = result;
						completeTask(sessionTaskId);
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		pendingTasks.add(new ScheduledTask(stockListTaskId, new Runnable() {
			@Override
			public final void run() {
				stockListQuery.send(new byte[0], new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						// The parsed table goes into SessionState.codeTable, which the quote reply
						// below reads.
						CodeTablePacket.Table result = CodeTablePacket.parse(response.payload);
						SessionState.getInstance().codeTable = result;
						completeTask(stockListTaskId);
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});

				// This quote request is not a tracked task, and its response does not call
				// completeTask. Only the stock-list response above decides when task 6 is done.
				// It is sent after the stock list, so that its reply finds this login's table.
				quoteQuery.send(ProfileCodec.encodeEmptyProfile(), new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(final Packet response) {
						screen.runOnWorkerThread(new Runnable() {
							@Override
							public final void run() {
								// Copy the flag of each profile entry onto the matching holding code.
								final ProfileCodec.ProfileRecord profile = ProfileCodec.parseProfile(response.payload);
								// Flags are copied only if the stock list has already been stored,
								// which its reply, answered before this one, has done.
								final CodeTablePacket.Table stockList = SessionState.getInstance().codeTable;
								if (null != stockList) {
									for (final ProfileCodec.DetailEntry d : profile.details) {
										// The lookup key is kind, a dash, then name; for example,
										// kind 1 and name "PTT" give "1-PTT". Entries with no
										// matching code are skipped.
										String m = (int) d.kind + "-" + d.name;
										CodeTablePacket.Code p = stockList.codeIndex.get(m);
										if (null != p) {
											p.flag = d.status;
										}
									}
								}
							}
						});
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		pendingTasks.add(new ScheduledTask(priceLimitTaskId, new Runnable() {
			@Override
			public final void run() {
				priceLimitQuery.send(new byte[0], new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						PositionPacket.PositionResult result = PositionPacket.parse(response.payload);
						// The parsed position result is stored as SessionState.tradeInfo.
						SessionState.getInstance().tradeInfo = result;
						completeTask(priceLimitTaskId);
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		pendingTasks.add(new ScheduledTask(exchangeTaskId, new Runnable() {
			@Override
			public final void run() {
				exchangeQuery.send(new byte[0], new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						IndexRecordCodec.IndexMap result = IndexRecordCodec.parseIndex(response.payload);
						// The parsed index map is stored as SessionState.dealState.
						SessionState.getInstance().dealState = result;
						completeTask(exchangeTaskId);
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		pendingTasks.add(new ScheduledTask(accountStatusTaskId, new Runnable() {
			@Override
			public final void run() {
				// Sends the request built by DirectoryPacket.encodeRequest and stores the parsed
				// result as transferState.
				accountStatusQuery.send(DirectoryPacket.encodeRequest(), new KmmRequest.ResponseListener() {
					@Override
					public final void onResult(Packet response) {
						DirectoryPacket.DirectoryResult result = DirectoryPacket.parse(response.payload);
						SessionState.getInstance().transferState = result;
						completeTask(accountStatusTaskId);
					}

					@Override
					public final void onFinish() {
						progressDialog.dismiss();
						screen.functionEvents.finishPreload(false);
					}
				});
			}
		}));

		// The loop runs over a copy, so a reply that calls completeTask and shrinks pendingTasks
		// while tasks are still being started cannot shift the indexes of the loop.
		List<ScheduledTask> nextTasks = new ArrayList<ScheduledTask>();
		nextTasks.addAll(pendingTasks);

		// The else branch calls completeTask(-1), which removes nothing and only runs the
		// finishing block for an empty list.
		if (nextTasks.size() > 0) {
			// Create/display progress dialog.
			progressDialog = new BackBlockingDialog(screen.activity);
			progressDialog.setMessage(screen.activity.getString(R.string.loading_msg));
			progressDialog.setIndeterminate(true);
			// The dialog is cancelable, but the interceptor below decides what happens when Back
			// is pressed.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.interceptor = new BackBlockingDialog.BackInterceptor() {
				@Override
				public final boolean shouldBlockBack() {
					screen.functionEvents.setFunctionLoading(true);
					return true;
				}
			};
			progressDialog.show();

			// Tasks start in the order they were added, starting with the token registration.
			for (int i = 0; i < nextTasks.size(); ++i) {
				ScheduledTask task = nextTasks.get(i);
				task.task.run();
			}
		}
		else {
			completeTask(-1);
		}
	}
}
