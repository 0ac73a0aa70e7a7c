/*
 * Shows a summary list with one row per account for the session, inside the account screen's
 * layout_account frame. The constructor adds a hidden 100dp-high content view. onAccountSelected
 * either hides it or shows it and requests data for every session account through the shared
 * codec. The reply is parsed on a WorkerPool thread, and the adapter is installed on the UI
 * thread. start and release reset the codec.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.records.DetailMessage.Entry;
import com.teltanor.etrade.th.records.TypedRecordCodec;
import com.teltanor.etrade.th.records.TypedRecordCodec.Slot;
import com.teltanor.etrade.th.records.TypedRecordCodec.SlotList;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class AccountSummaryPanel extends AccountComponent
{
	/**
	 * Field initializers run after the super call, so this.account is read only once
	 * super(accountFunction) has returned.
	 */
	private TypedRecordCodec accountLoader = new TypedRecordCodec(this.account.screen2.activity, this.account.screen2.screenType);
	private Entry lastEvent;
	ListView listView;
	private FrameLayout layoutAccount;
	private View contentView;

	public AccountSummaryPanel(ScreenFunction accountFunction)
	{
		super(accountFunction);
		
		layoutAccount = ((FrameLayout)this.account.notifyScreenChanged().findViewById(R.id.layout_account));
		
		contentView = LayoutInflater.from(this.account.screen2.activity).inflate(R.layout.function_3000_account_summary, this.layoutAccount, false);
		listView = ((ListView)this.contentView.findViewById(R.id.list));
		
		contentView.setVisibility(View.GONE);
		// The view is attached once here with a fixed 100dp height and is only toggled between
		// GONE and VISIBLE afterwards.
		layoutAccount.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(account.screen2.activity, 100));
		
		resetList();
	}
	
	private void resetList()
	{
		// A null adapter leaves the list empty until a non-empty reply arrives.
		listView.setAdapter(null);
	}
	
	@Override
	public final void start()
	{
		accountLoader.reset();
	}
	
	@Override
	public final void onAccountSelected(final Entry entry)
	{
		// The summary is shown only for an entry whose account is FixedRecord.EMPTY; any other
		// entry hides it and drops the stored entry.
		if (entry.account != FixedRecord.EMPTY)
		{
			lastEvent = null;
			contentView.setVisibility(View.GONE);
			
			return;
		}
		
		contentView.setVisibility(View.VISIBLE);
		this.lastEvent = entry;
		// Clearing first keeps rows from an earlier reply from staying on screen while the new
		// request is pending.
		resetList();
		
		List<FixedRecord> accounts = new ArrayList<FixedRecord>();
		// Every entry held in SessionState is sent in one request, in list order, whichever entry
		// was selected.
		List<Entry> allAccounts = SessionState.getInstance().items;
		
		for (Entry account:allAccounts)
		{
			accounts.add(account.account);
		}
		
		accountLoader.send(TypedRecordCodec.encodeAll(accounts.toArray(new FixedRecord[0])), new ResponseListener()
		{
			@Override
			public final void onFinish() { }
			
			@Override
			public final void onResult(final Packet packet)
			{
				WorkerPool.execute(new Runnable()
				{
					@Override
					public final void run()
					{
						// Parsing runs off the UI thread, and only the finished SlotList is handed
						// to the UI runnable.
						final SlotList list = TypedRecordCodec.parseSlots(packet.payload);
						
						account.screen2.activity.runOnUiThread(new Runnable()
						{
							@Override
							public final void run()
							{
								// With no slots the adapter stays null, so the list remains blank.
								if (list.slots.isEmpty())
								{
									return;
								}
								
								AccountListAdapter adapter = new AccountListAdapter(list.slots);
								
								listView.setAdapter(adapter);
							}
						});
					}
				});
			}
		});
	}
	
	@Override
	public final void release()
	{
		accountLoader.reset();
	}
	
	/**
	 * Binds each parsed Slot to a row, using the list position as both its index and its id.
	 */
	final class AccountListAdapter extends BaseAdapter
	{
		private List<Slot> accounts;
		
		public AccountListAdapter(List<Slot> accounts)
		{
			this.accounts = accounts;
		}

		@Override
		public int getCount()
		{
			return accounts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			// Rows are recycled: a new item view is inflated only when no convertView is offered.
			if(view == null)
			{
				view = LayoutInflater.from(account.screen2.activity).inflate(R.layout.function_3000_account_summary_item, parent, false);
			}
			
			Slot accountSlot = (Slot) getItem(position);

			TextView tv_account = (TextView)view.findViewById(R.id.tv_account);
			TextView tv_value = (TextView)view.findViewById(R.id.tv_value);
			
			tv_account.setText(accountSlot.key.toString()+":");
			// Each kind branch below assigns value. A stored 123456 ends up shown as 1234.56 after
			// the division by 100.
			long value = 0;
			// Kind '1' carries a DetailRecord, '5' a SummaryRecord, and any other kind is cast to
			// TotalRecord.
			if (accountSlot.kind == '1')
			{
				TypedRecordCodec.DetailRecord object = (TypedRecordCodec.DetailRecord)accountSlot.payload;
				value = object.value3;
			}
			else if (accountSlot.kind == '5')
			{
				TypedRecordCodec.SummaryRecord object = (TypedRecordCodec.SummaryRecord)accountSlot.payload;
				value = object.excessEquity;
			}
			else
			{
				TypedRecordCodec.TotalRecord object = (TypedRecordCodec.TotalRecord)accountSlot.payload;
				value = object.askTotal;
			}
			
			// values are stored in hundredths
			tv_value.setText(AppConfig.grouped2DecimalsAlt2.format(value/100d));

			return view;
		}
		
	}
	
}
