/*
 * Shows a paged news list whose rows come from a QuoteListMessage request built from the session
 * filter SessionState.sortKey. A settings dialog edits that filter, and the pagination control,
 * pull gestures and reload button request other pages. loadPage clears the list, sends the page
 * request and, when no filter is set, also sends a push request whose insert, update and remove
 * records patch the shown page in place. Replies are parsed off the UI thread and applied on it,
 * where they share newsPage, adapter, pagination and listView. stopRequests resets both
 * requesters.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Html;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.DatePickerView;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.EmptyEntry;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.NamedListRecordCodec;
import com.teltanor.etrade.th.records.QuoteListMessage;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.Calendar;
import java.util.Date;

public final class NewsListFunction extends ScreenFunction
{
	private ImageButton reloadButton;
	MyImageButton settingsButton;
	private Pagination2 pagination;
	private PullToRefreshListView listView;
	private NewsAdapter adapter;
	private QuoteListMessage.QuoteList newsPage;
	/**
	 * Used as the requested page size, as the divisor for the page count, and as the cap on rows
	 * after a pushed insert.
	 */
	private int pageSize = 40;

	/**
	 * newsLoader fetches one page per loadPage call, and pushClient carries the live insert,
	 * update and remove records for the unfiltered list.
	 */
	private QuoteListMessage newsLoader = new QuoteListMessage(screen.activity, screen.screenType);
	private NamedListRecordCodec pushClient = new NamedListRecordCodec(screen.activity, screen.screenType);

	public NewsListFunction(FunctionScreen screen, ViewGroup container, Object eventContext)
	{
		super(screen, container, eventContext);

		// hideKeyboard inflates the layout and wires every listener, so the list is empty until a
		// loadPage call.
		this.rootView3 = this.hideKeyboard();
	}

	/**
	 * Caches a row's three text views in the row's tag so recycled rows skip findViewById.
	 */
	final class ViewHolder
	{
		public TextView timeView;
		public TextView sourceView;
		public TextView subjectView;
	}

	final class NewsAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// newsPage is null from the start of each loadPage until its reply arrives, so the
			// list shows no rows in between.
			if(newsPage == null)
			{
				return  0;
			}
			return newsPage.items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return newsPage.items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates only when there is no recycled row to reuse; a recycled row already carries
			// its holder in its tag.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(screen.activity).inflate(R.layout.function_6001_listitem, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
				holder.sourceView = (TextView)convertView.findViewById(R.id.tv_source);
				holder.subjectView = (TextView)convertView.findViewById(R.id.tv_subject);
				convertView.setTag(holder);
			}

			QuoteListMessage.QuoteItem item = (QuoteListMessage.QuoteItem)getItem(position);

			ViewHolder holder = (ViewHolder)convertView.getTag();
			// The date goes on the first line of the time cell and the time on the second.
			holder.timeView.setText(item.date.date.toDisplayString() +
				"\n" +
				item.date.time.toString());

			holder.sourceView.setText(item.code);

			// Joins the symbol texts with "/", so symbols A and B give "A/B"; it stays null when
			// the item has no symbols.
			String symbolsText = null;

			if(!item.details.isEmpty())
			{
				for(Symbol symbol : item.details)
				{
					if(symbolsText == null)
					{
						symbolsText = symbol.text;
					}
					else
					{
						symbolsText = symbolsText + "/" + symbol.text;
					}
				}
			}

			CharSequence subjectText;
			// With no symbols the plain description is shown; otherwise it is prefixed, for
			// example, with "A/B: " in colour.
			if(symbolsText == null)
			{
				subjectText = item.description;
			}
			else
			{
				symbolsText = symbolsText + ": ";
				// String.format("%X", 0xFFFF7E00) gives "FFFF7E00", and substring(2) drops the
				// alpha byte, leaving the font colour #FF7E00.
				subjectText = Html.fromHtml(String.format("<font color=\"#%s\">%s</font>%s", String.format("%X", 0xFFFF7E00).substring(2), symbolsText, item.description));
			}
			holder.subjectView.setText(subjectText);

			// Alternates row backgrounds: even positions are transparent and odd ones use
			// 0xFF111111.
			if(position % 2 == 0)
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				convertView.setBackgroundColor(0xFF111111);
			}

			return convertView;
		}
	}

	/**
	 * Clears the page first, so rows from the old page vanish at once and push records are ignored
	 * until the new page arrives.
	 */
	private void loadPage(final int page)
	{
		adapter = null;
		newsPage = null;
		listView.setAdapter(null);

		// Read once and captured by both reply handlers, so a later filter change does not affect
		// replies to this call.
		final EmptyEntry filter = SessionState.getInstance().sortKey;

		// Live updates are requested only for the unfiltered list; inside this branch filter is
		// EmptyEntry.EMPTY, so the flag checks below use EMPTY's type.
		if(filter == EmptyEntry.EMPTY)
		{
			pushClient.send(NamedListRecordCodec.serialize(new char[]{'1'}), new KmmRequest.ResponseListener()
			{
				@Override
				public void onResult(final Packet result)
				{
					// The record is parsed on a worker thread, and the list is changed only in the
					// UI-thread runnable below.
					screen.runOnWorkerThread(new Runnable()
					{
						@Override
						public void run()
						{
							final NamedListRecordCodec.NamedListRecord record = NamedListRecordCodec.parse(result.payload);

							screen.activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Drops records that arrive before the current page has
									// loaded.
									if(newsPage == null)
									{
										return;
									}

									// Type 0 keeps only records flagged 0 and type 1 only records
									// flagged 1; any other type lets every record through.
									if(filter.type == 0 && record.flag != 0)
									{
										return;
									}

									if(filter.type == 1 && record.flag != 1)
									{
										return;
									}

									boolean toNotify = false;
									if(record.action == 1) // insert
									{
										// A new item is put on top only while page 1 (or no page)
										// is shown, and the last row is dropped to stay within
										// pageSize.
										if(pagination.getCurrentPage() <= 1)
										{
											QuoteListMessage.QuoteItem item = new QuoteListMessage.QuoteItem();
											item.flag = record.flag;
											item.timestamp = record.longValue;
											item.date = new PreciseDateTime(record.year, record.month, record.day, record.hour, record.minute, record.second);
											item.code = record.title;
											item.description = record.memo;
											item.details.addAll(record.items);
											newsPage.items.add(0, item);
											if(newsPage.items.size() > pageSize)
											{
												newsPage.items.remove(newsPage.items.size() - 1);
											}
										}

										// The total grows even when the row is not shown; for
										// example 80 becomes 81, giving 81 / 40 = 2 with remainder
										// 1, so 3 pages.
										newsPage.total++;
										if(newsPage.total > 0)
										{
											int totalPage = newsPage.total / pageSize;
											if(newsPage.total % pageSize != 0)
											{
												totalPage++;
											}

											pagination.setPageInfo(
												totalPage,
												pagination.getCurrentPage() <= 0 ? 1 : pagination.getCurrentPage()
											);
											pagination.setEnabled(totalPage > 1);
											// Pull gestures page in both directions only when
											// there is more than one page.
											listView.setMode(totalPage > 1 ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.DISABLED);
										}
										else
										{
											pagination.setPageInfo(0, 0);
											pagination.setEnabled(false);
											listView.setMode(PullToRefreshBase.Mode.DISABLED);
										}

										toNotify = true;
									}
									else if(record.action == 2) // update
									{
										// Matches on the timestamp carried in longValue and
										// changes only the first matching row; its flag is kept.
										final int c = newsPage.items.size();
										for(int i = 0; i < c; i++)
										{
											QuoteListMessage.QuoteItem item = newsPage.items.get(i);
											if(item.timestamp == record.longValue)
											{
												item.date = new PreciseDateTime(record.year, record.month, record.day, record.hour, record.minute, record.second);
												item.code = record.title;
												item.description = record.memo;
												item.details.clear();
												item.details.addAll(record.items);
												toNotify = true;
												break;
											}
										}
									}
									else if(record.action == 3) // remove
									{
										// Removes the first row whose timestamp matches, but the
										// total drops even when no row matched; for example 41
										// becomes 40, giving one page and disabling paging.
										final int c = newsPage.items.size();
										for(int i = 0; i < c; i++)
										{
											if(newsPage.items.get(i).timestamp == record.longValue)
											{
												newsPage.items.remove(i);
												toNotify = true;
												break;
											}
										}

										newsPage.total--;
										if(newsPage.total > 0)
										{
											int totalPage = newsPage.total / pageSize;
											if(newsPage.total % pageSize != 0)
											{
												totalPage++;
											}
											pagination.setPageInfo(
												totalPage,
												pagination.getCurrentPage() <= 0 ? 1 : pagination.getCurrentPage()
											);
											pagination.setEnabled(totalPage > 1);
											listView.setMode(totalPage > 1 ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.DISABLED);
										}
										else
										{
											pagination.setPageInfo(0, 0);
											pagination.setEnabled(false);
											listView.setMode(PullToRefreshBase.Mode.DISABLED);

										}
									}

									// Redraws only when a row changed.
									if(toNotify && adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
					});
				}

				@Override
				public void onFinish()
				{

				}
			});
		}
		else
		{
			// With a filter set, pushClient is reset instead, so no live records are requested for
			// the filtered list.
			pushClient.reset();
		}

		// Copied into a local because the reply handler stamps it as the flag on every returned
		// item.
		final byte filterType = filter.type;

		// The request carries the filter's keyword, type, source and date range together with
		// pageSize and the 1-based page number.
		newsLoader.send(
			QuoteListMessage.build(
				filter.code,
				filter.type,
				filter.description,
				filter.startDate,
				filter.endDate,
				pageSize,
				page
			),
			new KmmRequest.ResponseListener()
			{
				@Override
				public void onResult(final Packet result)
				{
					// Parsing runs on WorkerPool, and the UI is updated only inside runOnUiThread.
					WorkerPool.execute(new Runnable()
					{
						@Override
						public void run()
						{
							final QuoteListMessage.QuoteList quoteList = QuoteListMessage.parse(result.payload);
							screen.activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									final int c = quoteList.items.size();
									for(int i = 0; i < c; i++)
									{
										final QuoteListMessage.QuoteItem item = quoteList.items.get(i);
										item.flag = filterType;
									}

									// The page count rounds up: a total of 95 gives 95 / 40 = 2
									// with remainder 15, so 3 pages, while a total of 0 clears and
									// disables paging.
									if(quoteList.total > 0)
									{
										int totalPage = quoteList.total / pageSize;
										if(quoteList.total % pageSize != 0)
										{
											totalPage++;
										}

										pagination.setPageInfo(
											totalPage,
											page <= 0 ? 1 : page
										);
										pagination.setEnabled(totalPage > 1);
										listView.setMode(totalPage > 1 ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.DISABLED);
									}
									else
									{
										pagination.setPageInfo(0, 0);
										pagination.setEnabled(false);
										listView.setMode(PullToRefreshBase.Mode.DISABLED);
									}

									// From this point newsPage is set, so push records for this
									// page are applied.
									newsPage = quoteList;
									adapter = new NewsAdapter();
									listView.setAdapter(adapter);
								}
							});
						}
					});
				}

				@Override
				public void onFinish()
				{

				}
			}
		);
	}


	/**
	 * Resets both the page request and the push request.
	 */
	private void stopRequests()
	{
		newsLoader.reset();
		pushClient.reset();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction screenFunction, ScreenEvent.ScreenEventType eventType, Object eventContext)
	{
		// Claims Open6001; if the function is already loaded, it posts a reset of dirty to the
		// handler.
		if(eventType == ScreenEvent.ScreenEventType.Open6001)
		{
			if(loaded)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dirty = false;
					}
				});
			}
			return true;
		}
		return false;
	}

	@Override
	protected View hideKeyboard()
	{
		// Called once, from the constructor, to build the root view and attach all listeners.
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_6001_main, container, false);
		settingsButton = (MyImageButton)view.findViewById(R.id.ib_setting);
		pagination = (Pagination2)view.findViewById(R.id.page);
		reloadButton = (ImageButton)view.findViewById(R.id.btn_reload);
		listView = (PullToRefreshListView)view.findViewById(R.id.list);

		// Switching off deactivates the filter but keeps sortKeyBackup, and reloads page 1 only if
		// a filter was active.
		settingsButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener()
		{
			@Override
			public void onStateChanged(boolean isOn)
			{
				if(!isOn)
				{
					settingsButton.setEnableSwitch(false);
					if(SessionState.getInstance().sortKey != EmptyEntry.EMPTY)
					{
						SessionState.getInstance().sortKey = EmptyEntry.EMPTY;
						loadPage(1);
					}
				}
				else
				{
					settingsButton.setEnableSwitch(true);
				}
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
				final View dialogView = LayoutInflater.from(screen.activity).inflate(R.layout.function_6001_setting, null);
				final Spinner languageSpinner = (Spinner)dialogView.findViewById(R.id.sp_language);
				final Spinner sourceSpinner = (Spinner)dialogView.findViewById(R.id.sp_news_source);
				final ImageButton startPickerButton = (ImageButton)dialogView.findViewById(R.id.ib_pick_start_date);
				final ImageButton endPickerButton = (ImageButton)dialogView.findViewById(R.id.ib_pick_end_date);
				final EditText startDateInput = (EditText)dialogView.findViewById(R.id.et_start_date);
				final EditText endDateInput = (EditText)dialogView.findViewById(R.id.et_end_date);
				final EditText keywordInput = (EditText)dialogView.findViewById(R.id.et_keyword);

				// The dialog is filled from sortKeyBackup, so the last search survives switching
				// the filter off.
				final EmptyEntry filter = SessionState.getInstance().sortKeyBackup;
				// Type 0 maps to language index 1, and the search handler maps index 1 back to
				// type 0 and any other index to type 1.
				if(filter.type == 0)
				{
					languageSpinner.setSelection(1);
				}

				// Finds the spinner index whose text equals the saved source; an unknown source
				// falls back to index 0, which the search handler turns back into "".
				if(!filter.description.equals(""))
				{
					final String[] sources = screen.activity.getResources().getStringArray(R.array.news_source);
					int sourceIndex = 0;
					for(String source : sources)
					{
						if(source.equals(filter.description))
						{
							break;
						}
						sourceIndex++;
					}
					if(sourceIndex >= sources.length)
					{
						sourceIndex = 0;
					}
					sourceSpinner.setSelection(sourceIndex);
				}

				// With no saved filter, both dates start at the current server date.
				CalendarDate startDate = filter == EmptyEntry.EMPTY ? new CalendarDate(ServerClock.currentServerTime()) : filter.startDate;
				startDateInput.setText(startDate.toSlashString());

				CalendarDate endDate = filter == EmptyEntry.EMPTY ? new CalendarDate(ServerClock.currentServerTime()) : filter.endDate;
				endDateInput.setText(endDate.toSlashString());

				keywordInput.setText(filter.code);


				startPickerButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View startPickerButton)
					{
						final AlertDialog datePickerDialog = new AlertDialog.Builder(screen.activity).create();
						DatePickerView datePickerView = new DatePickerView(screen.activity);

						// The picker opens at the typed date when it parses; otherwise it opens at
						// the current server time, within 1/1/1 to 9999/12/31.
						final CalendarDate now = CalendarDate.parse(startDateInput.getText().toString());
						final Calendar c = !now.isEmpty() ? now.toCalendar() : ServerClock.currentServerTime();

						datePickerView.init(new CalendarDate(1, 1, 1).toCalendar(), new CalendarDate(9999, 12, 31).toCalendar(), c.getTime());
						datePickerView.setOnDateSelectedListener(new DatePickerView.DateSelectListener()
						{
							@Override
							public void onDateSelected(Date date)
							{
								datePickerDialog.dismiss();
								Calendar c = Calendar.getInstance();
								c.setTime(date);
								final CalendarDate d = new CalendarDate(c);
								startDateInput.setText(d.toSlashString());
							}
						});
						datePickerDialog.setView(datePickerView, 0, 0, 0, 0);
						datePickerDialog.show();
					}
				});

				endPickerButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View startPickerButton)
					{
						final AlertDialog datePickerDialog = new AlertDialog.Builder(screen.activity).create();
						DatePickerView datePickerView = new DatePickerView(screen.activity);

						// Same as the start picker, but reads and writes the end-date field.
						final CalendarDate now = CalendarDate.parse(endDateInput.getText().toString());
						final Calendar c = !now.isEmpty() ? now.toCalendar() : ServerClock.currentServerTime();

						datePickerView.init(new CalendarDate(1, 1, 1).toCalendar(), new CalendarDate(9999, 12, 31).toCalendar(), c.getTime());
						datePickerView.setOnDateSelectedListener(new DatePickerView.DateSelectListener()
						{
							@Override
							public void onDateSelected(Date date)
							{
								datePickerDialog.dismiss();
								Calendar c = Calendar.getInstance();
								c.setTime(date);
								final CalendarDate d = new CalendarDate(c);
								endDateInput.setText(d.toSlashString());
							}
						});
						datePickerDialog.setView(datePickerView, 0, 0, 0, 0);
						datePickerDialog.show();
					}
				});

				// Buttons are registered with null listeners, and their real handlers are set
				// after show(), since getButton needs the dialog to be built; those handlers close
				// the dialog themselves.
				builder.setPositiveButton(R.string.clear, null);
				builder.setNeutralButton(R.string.search, null);
				final AlertDialog dialog = builder.create();
				dialog.setView(dialogView, 0, 0, 0, 0);
				dialog.show();

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// Clear drops both the active and the saved filter, turns the switch off
						// and reloads page 1.
						SessionState.getInstance().sortKey = EmptyEntry.EMPTY;
						SessionState.getInstance().sortKeyBackup = EmptyEntry.EMPTY;
						settingsButton.setOn(false);
						loadPage(1);
					}
				});

				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// Index 1 of the language spinner gives type 0 and any other index gives
						// type 1; source index 0 gives an empty source.
						final byte type = languageSpinner.getSelectedItemPosition() == 1 ? (byte)0 : 1;
						final String source = sourceSpinner.getSelectedItemPosition() == 0 ? "" : sourceSpinner.getSelectedItem().toString();
						final CalendarDate startDate = CalendarDate.parse(startDateInput.getText().toString());
						final CalendarDate endDate = CalendarDate.parse(endDateInput.getText().toString());
						final String keyword = keywordInput.getText().toString();
						// The new filter becomes both the active and the saved filter, then page 1
						// is loaded with it.
						final EmptyEntry filter = new EmptyEntry(type, keyword, source, startDate, endDate);
						SessionState.getInstance().sortKey = filter;
						SessionState.getInstance().sortKeyBackup = filter;
						settingsButton.setOn(true);
						loadPage(1);
					}
				});
			}
		});

		// The switch reflects whether a filter is active when the view is built.
		if(SessionState.getInstance().sortKey == EmptyEntry.EMPTY)
		{
			settingsButton.setEnableSwitch(false);
		}
		else
		{
			settingsButton.setEnableSwitch(true);
			settingsButton.setOn(true);
		}


		// Paging stays disabled until a page reply supplies the page count.
		pagination.setEnabled(false);
		pagination.setOnPageChangedListener(new Pagination2.PageChangeListener()
		{
			@Override
			public void onPageChanged(int page)
			{
				NewsListFunction.this.loadPage(page);
			}
		});


		reloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NewsListFunction.this.loadPage(1);
			}
		});

		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pulling down steps to the previous page; the refresh indicator is closed at
				// once, since the page step itself goes through pagination.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listView.onRefreshComplete();
						pagination.previousPage();
					}
				});
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pulling up steps to the next page in the same way.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listView.onRefreshComplete();
						pagination.nextPage();
					}
				});
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is resolved through the inner ListView, so any header rows it adds
				// are counted; the tapped item is sent with Open6001_Content.
				final QuoteListMessage.QuoteItem item = (QuoteListMessage.QuoteItem)((ListView)listView.getRefreshableView()).getItemAtPosition(position);
				dispatchEvent(NewsListFunction.this, ScreenEvent.ScreenEventType.Open6001_Content, item);
			}
		});

		return view;
	}

	@Override
	protected void destroy()
	{
		// The destroy hook issues a fresh page-1 load.
		loadPage(1);
	}

	@Override
	protected void getLayoutWidth()
	{
		// getLayoutWidth and getFlags both stop the pending and live requests through
		// stopRequests.
		stopRequests();
	}

	@Override
	public void getFlags()
	{
		stopRequests();
	}
}
