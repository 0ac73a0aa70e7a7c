/*
 * Shows a message list fetched from the server for the session's account. destroy and the reload
 * button both call loadMessages. That method clears the list, sends a ListRequest through
 * messageManager, parses the reply inside a WorkerPool task, then installs the result and a new
 * MessageAdapter on the UI thread. Tapping a row dispatches Open8001_Content with that item's
 * index, an Open8001 event is consumed, and getLayoutWidth and getFlags both reset messageManager.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ListRequest;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

public final class MessageListScreen extends ScreenFunction
{
	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// private members
	private ImageButton reloadButton;
	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	/**
	 * Latest parsed result, read directly by the adapter. It is null before the first load and
	 * while a reload is pending.
	 */
	private ListRequest.ListResult messages;
	private ListRequest messageManager;

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// constructor
	public MessageListScreen( FunctionScreen bindScreen, ViewGroup containerViewGroup, Object info )
	{
		super( bindScreen, containerViewGroup, info );

		messageManager = new ListRequest( screen.activity, screen.screenType );
		rootView3 = hideKeyboard( );
	}	// public MessageListScreen 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// events
	@Override
	protected boolean consumeEvent( ScreenFunction from, ScreenEventType type, Object info )
	{
		// Open8001 counts as consumed even when nothing is loaded yet; only when loaded is set is
		// the task that clears dirty posted.
		if( type == ScreenEventType.Open8001 )
		{
			if( loaded )
			{
				handler.post( new Runnable( )
				{
					@Override
					public void run( )
					{
						dirty = false;
					}
				} );
			}

			return true;
		}
		else
		{
			return false;
		}
	}	// protected boolean consumeEvent 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// internal
	private void loadMessages( )
	{
		// Dropping the adapter and data first empties the list while the request is out, so stale
		// rows never show during a reload.
		adapter = null;
		messages = null;
		listView.setAdapter( null );

		// The account number is read from SessionState at send time. onFinish does nothing, so the
		// list changes only when a result arrives.
		messageManager.send( 
				ListRequest.build( SessionState.getInstance( ).accountNo ), 
				new KmmRequest.ResponseListener( )
				{
					@Override
					public void onFinish( )
					{
					}

					@Override
					public void onResult( final Packet packet )
					{
						WorkerPool.execute( new Runnable( )
						{
							@Override
							public void run( )
							{
								// Parsing runs inside the WorkerPool task, but messages and the
								// adapter are assigned through runOnUiThread. The list view and
								// the fields its adapter reads are therefore only changed on the
								// UI thread.
								final ListRequest.ListResult listResult = ListRequest.parse( packet.payload );

								screen.activity.runOnUiThread( new Runnable( )
								{
									@Override
									public void run( )
									{
										messages = listResult;
										adapter = new MessageAdapter( );
										listView.setAdapter( adapter );
									}
								} );
							}
						} );
					}
				} );
	}	// private void loadMessages 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// override ScreenFunction
	@Override
	protected View hideKeyboard( )
	{
		View result = LayoutInflater.from( screen.activity ).inflate( 
				R.layout.function_8001_main, container, false );

		reloadButton = (ImageButton) result.findViewById( R.id.btn_reload );
		listView = (PullToRefreshListView) result.findViewById( R.id.list );

		reloadButton.setOnClickListener( new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				loadMessages( );
			}
		} );

		// Pull-to-refresh is turned off; reloads come only from the reload button or destroy.
		listView.setMode( PullToRefreshBase.Mode.DISABLED );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener( )
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// The item is resolved through the inner ListView, because the position the
				// listener receives counts any header rows that list carries.
				ListView realListView = ( ListView ) listView.getRefreshableView( );
				ListRequest.ListItem item = ( ListRequest.ListItem ) realListView.getItemAtPosition( position );
				// The payload is the item's index field, not the row position.
				dispatchEvent( MessageListScreen.this, ScreenEventType.Open8001_Content, item.index );
			}
		} );

		return result;
	}	// protected View hideKeyboard() 

	// override ScreenFunction
	@Override
	protected void destroy( )
	{
		loadMessages( );
	}	// protected void destroy() 

	// override ScreenFunction
	@Override
	protected void getLayoutWidth( )
	{
		messageManager.reset( );
	}	// protected void getLayoutWidth() 

	// override ScreenFunction
	@Override
	public void getFlags( )
	{
		messageManager.reset( );
	}	// public void getFlags() 

	// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
	// internal
	final class MessageAdapter 
	extends BaseAdapter
	{
		// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
		// constructor
		public MessageAdapter( )
		{
		}	// public MessageAdapter

		// _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ 
		// override BaseAdapter
		@Override
		public int getCount( )
		{
			// Reports zero rows while messages is null, so getItem is never asked for a row during
			// a load.
			if( messages == null )
			{
				return 0;
			}
			else
			{
				return messages.items.size( );
			}
		}	// public int getCount

		// override BaseAdapter
		@Override
		public Object getItem( int position )
		{
			return messages.items.get( position );
		}	// public Object getItem

		// override BaseAdapter
		@Override
		public long getItemId( int position )
		{
			return position;
		}	// public long getItemId

		// override BaseAdapter
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			if( convertView == null )
			{
				convertView = LayoutInflater.from( screen.activity ).inflate( 
						R.layout.function_8001_listitem, parent, false );

				ViewHolder vh = new ViewHolder( );
				vh.timeView = (TextView) convertView.findViewById( R.id.tv_time );
				vh.topicView = (TextView) convertView.findViewById( R.id.tv_topic );
				vh.subjectView = (TextView) convertView.findViewById( R.id.tv_subject );

				convertView.setTag( vh );
			}

			ListRequest.ListItem item = ( ListRequest.ListItem ) getItem( position );
			ViewHolder vh = ( ViewHolder ) convertView.getTag( );

			vh.timeView.setText( item.date.date.toDisplayString( ) + "\n" + item.date.time.toString( ) );
			vh.topicView.setText( item.code );
			vh.subjectView.setText( item.title );

			// Rows alternate by position. Even rows get 0, a fully transparent colour, and odd
			// rows get opaque 0xFF111111; for example, position 3 gives 3 % 2 = 1 and the dark
			// fill. Both branches set a colour because recycled views keep the last one set.
			if( ( position % 2 ) == 0 )
			{
				convertView.setBackgroundColor( 0 );
			}
			else
			{
				convertView.setBackgroundColor( 0xFF111111 );
			}

			return convertView;
		}	// public View getView
	}	// final class MessageAdapter 

	/**
	 * Keeps a row's three text views on its tag so recycled rows skip findViewById.
	 */
	final class ViewHolder
	{
		public TextView timeView;
		public TextView topicView;
		public TextView subjectView;
	}	// final class ViewHolder
}
