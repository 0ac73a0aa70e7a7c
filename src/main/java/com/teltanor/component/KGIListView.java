/*
 * Builds a table widget: a header row of column views above a pull-to-refresh list whose rows show
 * one item each, with the first freezeCount cells pinned and the rest inside a per-row horizontal
 * scroll view. createItemView builds both the header row and every body row, and stores a
 * ViewHolder as the row's tag; CellAdapter binds visibleItems into those rows through the
 * ItemLayoutHelper. Every attached row scroll view registers in horizontalScrollViews through
 * scrollListener, and syncScrollViews copies one offset to all of them so the columns stay
 * aligned. Touches on frozen cells or on empty list space are shifted and re-dispatched into a
 * scroll view. setBuilder must come before setBody or refreshHeader, because binding, layout and
 * sorting all call into builder.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <pre>
 * 
 * 可凍結欄位、可水平捲動、可排序的表格 ListView
 * 
 * 表頭
 * 	點選表頭可排序, 並以 「▼」 及 「▲」 標示排序方向
 * 
 * 表身
 * 	點選可選取一列, 選取結果交由 listener 處理
 * 	格子內容變化時可顯示 MASK, 並自動清除
 * 
 */
public class KGIListView<T> extends LinearLayout {
 
	/**
	 * 排序：無
	 */
	private int SORT_NONE = 0;

	/**
	 * 排序：昇冪
	 */
	private int SORT_ASC = 1;

	/**
	 * 排序：降冪
	 */
	private int SORT_DESC = 2;
 
	/**
	 * Header 背景色
	 */
	public int headerBackgroundColor = -14277082;
 
	/**
	 * even row 背景色
	 */
	public int evenRowColor = -16777216;
	
	/**
	 * odd row 背景色
	 */
	public int oddRowColor = -15658735;

	/**
	 * 是否可以排序;預設不可以
	 */
	private boolean sortEnabled = false;  

	/**
	 * 上一次排序的 Column
	 */
	private int sortedColumn = -1;

	/**
	 * 上一次排序的狀態
	 */
	private int sortState = SORT_NONE;

	/**
	 * 上一次排序的 TextView, 要把 「▼」 及 「▲」 移掉
	 */
	private View sortedHeaderView = null;
  
	/**
	 * 是否允許 Select; 預設載入即為允許
	 */
	private boolean selectEnabled = true;

	/**
	 * 可否取消選取; 只有在 selectEnabled 為 true 時,才有意義; 預設不可以取消選取
	 */
	private boolean unselectEnabled = false;

	/**
	 * 是否允許重複選取同一個 Row; 預設不允許
	 */
	private boolean sameItemSelectEnabled = false;

	/**
	 * 選取列 ; -1 表示無
	 */
	private int selectedPosition = -1;
 
	/**
	 * 格子內容變化時,是否要提示; 預設為開啟
	 */
	private boolean cellChangedPrompt = true;

	/**
	 * 是否要畫頭部背景色
	 */
	private boolean drawHeaderBackground = true;
 
	/**
	 * 表身表格 list
	 */
	public List<T> items;

	/**
	 * 凍結的欄位個數
	 */
	private int freezeCount = 0;

	/**
	 * 格子的 margin,唯排版
	 */
	private int cellMargin = 1;
  
	/**
	 * CellBuilder
	 */
	private ItemLayoutHelper<T> builder; 
	
	/**
	 * SubBuilder
	 */
	private ExpandableView<T> subBuilder;

	/**
	 * 表頭的 table view
	 */ 
	private LinearLayout headerLayout;

	/**
	 * 表身的 list view
	 */
	public PullToRefreshListView pullToRefreshListView;

	/**
	 * Both constructors only inflate the layout; builder, the header and the data stay unset until
	 * setBuilder, refreshHeader and setBody are called.
	 */
	public KGIListView(Context context) {
		super(context);
		initView(); 
	}

	/**
	 * For Use XML
	 */
	public KGIListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(); 
	}
  
	/**
	 * 後面繪製被選取的格子要用
	 */
	private ListView listView;
	
	/**
	 * 建立一列
	 *  
	 * @param parent
	 *            ViewGroup
	 * @param cellViews
	 *            每個格子的 View, 前面為凍結欄位, 之後才是 scroll 欄位
	 * @param isBody
	 *            是否為表身; true -> 加入子結構及選取事件
	 *            
	 */
	@SuppressWarnings("unchecked")
	private View createItemView(ViewGroup parent, View[] cellViews, final boolean isBody) {
		// The holder is kept as the root's tag so getView, promptCell, findCellPosition and the
		// tap listener can get back to this row's cells and item.
		final ViewHolder holder = new ViewHolder();

		holder.rootLayout = (MyLinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.kgilistview_item, parent, false);
		holder.bodyLayout = (MyLinearLayout) holder.rootLayout.findViewById(R.id.layout_body);

		holder.freezeLayout = (MyLinearLayout) holder.rootLayout.findViewById(R.id.freeze_layout);
		holder.scrollLayout = (LinearLayout) holder.rootLayout.findViewById(R.id.scroll_layout);

		holder.scrollView = (MyHorizontalScrollView) holder.rootLayout.findViewById(R.id.scrollview);

		holder.cellViews = cellViews;		
		holder.rootLayout.setTag(holder);

		// Body rows take their height from builder.getColumnCount() and the header row from
		// builder.getRowCount(); both values follow the sign rule below.
		int rowHeight = 0;
		if (isBody) {
			rowHeight = builder.getColumnCount();
		} else {
			rowHeight = builder.getRowCount();
		}
		
		// 正值為固定高度, 負值為最小高度
		ViewGroup.LayoutParams bodyLayoutParameter =  holder.bodyLayout.getLayoutParams() ;
		// For example, 48 gives a fixed 48 px row, while -48 gives a wrap-content row that is at
		// least 48 px tall.
		if ( rowHeight>=0 ) {
			bodyLayoutParameter.height  = rowHeight;
			holder.bodyLayout.setMinimumHeight(0);
		} else {
			bodyLayoutParameter.height = LayoutParams.WRAP_CONTENT;
			holder.bodyLayout.setMinimumHeight( -rowHeight);
		}
		holder.bodyLayout.setLayoutParams(bodyLayoutParameter );

		// 加入每一個 Cell
		if (cellViews != null) {
			// One reset task per cell is kept, so promptCell can remove the same Runnable before
			// posting it again instead of stacking new ones.
			holder.touchTasks = new MaskResetTask[cellViews.length];
			for (int i = 0; i < cellViews.length; i++) {
				// A size of 0x0 is temporary; layoutCells later sets the real width and a
				// MATCH_PARENT height.
				LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(0, 0);
				cellLayoutParams.rightMargin = cellMargin;
				cellLayoutParams.gravity=Gravity.CENTER;
				
				// Cells are split by index. With freezeCount 2 and 6 cells, cells 0–1 go to the
				// frozen pane and 2–5 to the scrolling pane. cellViews keeps the full order, so
				// column indices mean the same thing in both panes.
				if (i < freezeCount) {
					holder.freezeLayout.addView(cellViews[i], cellLayoutParams);
				} else {
					holder.scrollLayout.addView(cellViews[i], cellLayoutParams);
				}
				holder.touchTasks[i] = new MaskResetTask(cellViews[i]);
			}
		}
			
		// 設定 scrollview 的事件
		holder.scrollView.setPutOnViewPager(putOnViewPager);
		// Through scrollListener, this scroll view joins horizontalScrollViews when attached and
		// leaves it when detached, so it follows every sync.
		holder.scrollView.setMyListener(scrollListener); 
 		// On a down in a different row's scroll view, the previously touched one gets a synthetic
 		// DOWN then CANCEL. If it reports it would intercept that DOWN, this touch is claimed, and
 		// the parent is told not to intercept.
 		holder.scrollView.setOnInterceptTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touchFlag = false;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (touchedScrollView != v) {
						if (touchedScrollView != null) {
							long downTime = SystemClock.uptimeMillis();
							MotionEvent MotionEventDown = MotionEvent.obtain(downTime,downTime, MotionEvent.ACTION_DOWN, 1, 1, 0);
							// Dispatch touch event to this pane
							touchFlag = touchedScrollView.onInterceptTouchEvent(MotionEventDown);
							MotionEvent MotionEventUp = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, 1, 1, 0);
							// Dispatch touch event to this pane
							touchedScrollView.onInterceptTouchEvent(MotionEventUp);
						}
					}
					// Shared by every row and by the frozen-pane listener, so the probe always
					// targets the last scroll view touched.
					touchedScrollView = (MyHorizontalScrollView) v;
				}

				if (touchFlag) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}

				return touchFlag;
			}
		});

		// 設定 freeze column scrollview 的事件
		holder.freezeLayout.setOnInterceptTouchListener(new View.OnTouchListener() {
			// Each row's listener keeps its own start x, which later moves are measured against.
			float downX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touchFlag = false;
				int action = event.getAction();
				float touchX = event.getX();
				float touchY = event.getX();

				if (action == MotionEvent.ACTION_DOWN) {
					// Time to switch scrollview?
					if (touchedScrollView != null) {
						long downTime = SystemClock.uptimeMillis();
						MotionEvent MotionEventDown = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1, 1, 0);
						// Dispatch touch event to this pane
						touchFlag = touchedScrollView.onInterceptTouchEvent(MotionEventDown);
						MotionEvent MotionEventUp = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, 1, 1, 0);
						// Dispatch touch event to this pane
						touchedScrollView.onInterceptTouchEvent(MotionEventUp);
					}
				}

				if (action == MotionEvent.ACTION_DOWN) {
					downX = touchX;
				}

				// More than touchslop? Then it should be considered a scroll
				int scaledTouchslope = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
				// A drag is redirected either when the probe claimed it or when horizontal travel
				// since DOWN reaches the slop; short taps fall through to row selection.
				if (touchFlag || (action == MotionEvent.ACTION_MOVE && Math.abs(downX - touchX) >= scaledTouchslope)) {

					Rect childRect = tempRect;
					
					holder.freezeLayout.getHitRect(childRect);

					// Offset the event and dispatch it to content pane
					long downTime = SystemClock.uptimeMillis();
					// The x is shifted left by the frozen pane's right edge plus 5000. For touchX
					// 300 and right 200 that gives -4900. Every later event of the gesture gets
					// the same shift, so the differences between events still equal the finger's
					// movement.
					float offset = 5000;
					MotionEvent newEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, touchX - childRect.right - offset, touchY, 0);
 
					try {
						holder.scrollView.dispatchTouchEvent(newEvent);
					} catch (Exception e) {
					}
 
					// Clearing the flag stops the row's ACTION_UP from treating this drag as a
					// tap.
					touchPending = false;
 
					// Returning true takes the gesture for the frozen pane, whose touch listener
					// below then forwards the rest of the events.
					return true;
				}
				return false;
			}
		});
		// Each event is forwarded with its own action and the same x shift, so the scroll view
		// gets a consistent drag; returning true keeps the rest of the stream coming here.
		holder.freezeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float touchX = event.getX();
				float touchY = event.getX();

				Rect childRect = tempRect;
				holder.freezeLayout.getHitRect(childRect);

				// Offset the event and dispatch it to content pane
				long downTime = SystemClock.uptimeMillis();
				float offset = 5000;
				MotionEvent newEvent = MotionEvent.obtain(downTime, downTime, event.getAction(), touchX - childRect.right - offset, touchY, 0);
 
				try {
					holder.scrollView.dispatchTouchEvent(newEvent);
				} catch (Exception e) {
				}

				return true;
			}
		});

		// Only body rows get the sub view, appended under the cells with height
		// subBuilder.getPosition(). Its visibility is set on each bind in getView.
		if (subBuilder !=null && isBody) {
			View child = subBuilder.getView();
			LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
			if (childLayoutParams!=null) {
				childLayoutParams.height = subBuilder.getPosition();	
			} else {
				childLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, subBuilder.getPosition());				
			}
 
			holder.rootLayout.addView(child, childLayoutParams);
			holder.subView = child;
		}
 
		// The header row stops here, so it has no tap-to-select handling.
		if (!isBody) {
			return holder.rootLayout;
		}
		
		// Tap selection runs at intercept time and always returns false, so child cells still
		// receive every event.
		holder.rootLayout.setOnInterceptTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only when the row is scrolled somewhere between its left and right ends is the
				// grandparent of this widget asked not to intercept.
				if (holder.scrollView.getScrollX() != 0 && holder.scrollView.getScrollX() + holder.scrollView.getWidth() != holder.scrollLayout.getWidth()) {
					// Horizontal
					getParent().getParent().requestDisallowInterceptTouchEvent(true);
				}

				int action = event.getAction();

				// touchPending is set on DOWN and cleared by a frozen-pane drag or by
				// selectPosition, so an UP only selects when neither happened in between.
				if (action == MotionEvent.ACTION_DOWN) {
					touchPending = true;
				} else if (touchPending && action == MotionEvent.ACTION_UP) {
					ViewHolder foundHolder = (ViewHolder) v.getTag();
					if (foundHolder != null) {

						if (selectEnabled) {
							// 清除前一個選取 row
							int lastSelectedPosition = selectedPosition + 1;
 
							// Set position to transparent color if we are moving the selection
							if (foundHolder.position != selectedPosition || sameItemSelectEnabled || unselectEnabled) { // 看要不要改變位置

								// An off-screen row is not repainted here; getView gives it the
								// stripe colour when it is bound again.
								if (lastSelectedPosition >= listView.getFirstVisiblePosition() && lastSelectedPosition <= listView.getLastVisiblePosition()) { // 有在畫面上才改變位置
									listView.getChildAt(lastSelectedPosition - listView.getFirstVisiblePosition()).setBackgroundColor( // 
											selectedPosition % 2 == 0 ? evenRowColor : oddRowColor);
								}

								// Tapping the selected row while unselect is enabled clears the
								// selection and calls the listener's clear instead of setItem.
								if (unselectEnabled && foundHolder.position == selectedPosition) { // 已選取row再按一下要清除
									selectedPosition = -1;

									if (actionListener != null) {
										actionListener.clear();
									}

								} else { // 選這個row
									// 選取某個Row
									selectedPosition = foundHolder.position;

									// 選取顯示
									v.setBackgroundResource(R.drawable.listview_selected);

									// 偵測事件選取格子
									float rawX = event.getRawX();
									// The tapped column is found from screen x. A cell at screen x
									// 100 with width 80 and margin 1 catches rawX 99 to 181. The
									// first match in cellViews order wins, and selectedColumn
									// stays -1 if no cell matches.
									int[] tempArray = new int[2]; // 暫存 View 的 Left Top Coordinate
									int selectedColumn = -1;
									
									for (int i = 0; i < foundHolder.cellViews.length; i++) {
										View nextView = foundHolder.cellViews[i];
										nextView.getLocationOnScreen(tempArray);
										if (tempArray[0] - cellMargin <= rawX && tempArray[0] + nextView.getWidth() + cellMargin >= rawX) {
											selectedColumn = i;
											break;
										}
									}
 
									if (KGIListView.this.actionListener != null) {
										actionListener.setItem(selectedColumn, foundHolder.item);
									}

								}

							}
						}

					}
				}
				return false;
			}
		});
		
		return holder.rootLayout;
	}
 
	/**
	 * 同步 scroll view
	 */
	private void syncScrollViews(MyHorizontalScrollView view) {
		// With nothing registered there is nothing to align. A null argument makes the first
		// registered view the reference.
		if (horizontalScrollViews.isEmpty()) {
			return;
		}
		int scrollX;
		int scrollY;
		if (view == null) {
			// get a new reference
			view = horizontalScrollViews.get(0);
		}
		scrollX = view.getScrollX();
		scrollY = view.getScrollY();

		for (int i = 0; i < horizontalScrollViews.size(); i++) {
			MyHorizontalScrollView matchView = horizontalScrollViews.get(i);
			// Update only those who not already match
			if (matchView != view) {
				// Only views other than the source are moved, each to the source's exact scroll
				// position.
				matchView.scrollTo(scrollX, scrollY);
			}
		}
		
	}

	/**
	 * 格子style為weight調整
	 */
	private void layoutCells(View[] boundView) {
	 
		// Positive offsets are weights and the others are fixed pixel widths. For offsets
		// {2,-100,1}, margin 1 and width 403: weights 3, fixed 100, margins 3, so weight =
		// (403-100-3)/3 = 100 and the widths are 200, 100, 100. An offset of 0 gives width 0.
		// offsets needs at least as many entries as boundView.
		int[] offsets = builder.getOffsets(); // 正值為權重, 負值為固定寬度
		float weight;

		int screenWidth = getWidth();
  
		int definedWeightSum = 0; // 資料定義weight sum 值
		int otherWidthSum = 0; // other Width sum 值
		
		for (int i = 0; i < offsets.length; i++) {
			if (offsets[i] > 0) {
				definedWeightSum = definedWeightSum + offsets[i];
			} else {
				otherWidthSum = otherWidthSum + (-offsets[i]);
			}
		}

		int margin = offsets.length * cellMargin;
		// When the view is not wider than the total, including while getWidth() is still 0 before
		// layout, weight is 1 and each positive offset is used as a raw pixel width; onLayout runs
		// this again once a width exists.
		if (screenWidth > definedWeightSum + otherWidthSum + margin) {
			weight = (screenWidth - otherWidthSum - margin) / (float) definedWeightSum;
		} else {
			weight = 1f;
		}
 
		for (int i = 0, y = boundView.length; i < y; i++) {
			LinearLayout.LayoutParams cellLayoutParams =(LinearLayout.LayoutParams)boundView[i].getLayoutParams();
			// Weighted widths are truncated by the int cast, so the row total can come out a few
			// pixels under the screen width.
			cellLayoutParams.width =offsets[i]>0?(int)(offsets[i] * weight):-offsets[i];
			cellLayoutParams.height = LayoutParams.MATCH_PARENT;
			boundView[i].setLayoutParams(cellLayoutParams);
		}
 
	}


	 private void initView(){
		 
		 // touchSlop drives the horizontal-drag check in onInterceptTouchEvent.
		 touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		 
		// Set default color
		setOrientation(VERTICAL);
		this.setBackgroundColor(-16777216);
		
		// The layout is inflated straight into this view, and the header container and
		// pull-to-refresh list are looked up from it.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.kgilistview, this, true);

		headerLayout = (LinearLayout)view.findViewById(R.id.layout_header);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		this.listView = pullToRefreshListView.getRefreshableView();
		// A transparent divider as tall as cellMargin makes the gap between rows match the right
		// margin between cells.
		listView.setDivider(new ColorDrawable(0));
		listView.setDividerHeight(cellMargin);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(-16777216);
		listView.setDrawSelectorOnTop(true);
		listView.setSelector(R.drawable.listview_selected);
	 
		initListTouch();
	   
	 }
  
	/**
	 * 點在最後一列以下的空白處時, 將水平移動轉給第一個 ScrollView
	 */
	private void initListTouch() {
 

		// A horizontal drag below the last row, or on an empty list, still scrolls the table. It
		// is sent to the first registered scroll view, which the others follow by sync. Returning
		// false lets the list handle the touch as usual.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (horizontalScrollViews.isEmpty()) {
					return false;
				}

				int action = event.getAction();

				// The decision is made once at DOWN and kept until UP or CANCEL clears it.
				if (action == MotionEvent.ACTION_DOWN) {
					if (listView.getChildCount() > 0) {
						listView.getChildAt(listView.getChildCount() - 1).getHitRect(tempRect);

						if (event.getY() > tempRect.bottom) {
							forwardTouches = true;
						} else {
							forwardTouches = false;
						}
					} else {
						forwardTouches = true;
					}
				}

				if (forwardTouches) {
					getHitRect(tempRect);
					long downTime = SystemClock.uptimeMillis();
					float offset = 5000;
					// The same 5000 px shift as for frozen cells is used, with y fixed at 0.
					MotionEvent newEvent = MotionEvent.obtain(downTime, downTime, event.getAction(),  event.getX() - tempRect.left - offset, 0, 0);

					MyHorizontalScrollView firstScroll = horizontalScrollViews.get(0); // 其他 ScrollView 會跟著同步
 
					try { 
						firstScroll.dispatchTouchEvent(newEvent);
					} catch (Exception e) {
					}
				}

				if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
					forwardTouches = false;
				}

				return false;
			}
		});
	 }
 
	/**
	 * 設定表頭
	 */
	private void setHeader(View[] children) { 
		
		// Replacing the header views drops any sort arrow and sort state, since those refer to the
		// old views.
		headerLayout.removeAllViews();
  
		sortedColumn = -1;
		sortState = SORT_NONE;
		sortedHeaderView = null;
		
		// The views are kept even when null, so onLayout and setFreezeCount can reuse them.
		headerViews = children;
		
		if (children == null || children.length <= 0) { 
			return;
		}
 
		for (int i = 0; i < children.length; i++) {
			View child_temp = children[i];

			// The tag holds the column index that the click listener passes to the comparator.
			child_temp.setTag(i);

			if (drawHeaderBackground) {
				child_temp.setBackgroundResource(R.drawable.listview_header);
			}

			child_temp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks do nothing until setBody has created an adapter and sorting is
					// enabled.
					if (adapter == null) {
						return;
					} else {
						if (!sortEnabled) {
							return;
						}

						if (v instanceof TextView) {
							int columnIndex = ((Integer) v.getTag()).intValue();

							// A click on a new column sorts it descending; on the same column DESC
							// becomes ASC and ASC becomes NONE. Three clicks on one column give ▼,
							// then ▲, then the original order.
							int sortDirection = SORT_DESC;
 
							if (sortedColumn == columnIndex && sortState != SORT_NONE) {
								if (sortState == SORT_DESC) {
									sortDirection = SORT_ASC;
								} else {
									sortDirection = SORT_NONE;
								}
							}

							if (sortDirection != SORT_NONE) {

								boolean desc = sortDirection == SORT_ASC ? false : true;
								
								// visibleItems is rebuilt from items first, so NONE restores
								// insertion order and each sort starts from it; Collections.sort
								// keeps ties in that order.
								rebuildVisibleItems();
								Collections.sort(visibleItems, new SortComparator(desc, columnIndex));
							} else {
								rebuildVisibleItems();
							}
							
							// The previous header's arrow is stripped before the new one is
							// written. Header views are cast to TextView here.
							if (sortedHeaderView != null) {
								TextView sortedHeaderViewTextView = (TextView) sortedHeaderView;
								sortedHeaderViewTextView.setText((sortedHeaderViewTextView.getText().toString().replaceAll("▲", "")).replaceAll("▼", ""));
							}

							TextView sortColumnTextView = (TextView) v;
							String sortHeader = sortColumnTextView.getText().toString().replaceAll("▲", "").replaceAll("▼", "");

							if (sortDirection == SORT_DESC) {
								sortHeader = "▼".concat(sortHeader);
							} else if (sortDirection == SORT_ASC) {
								sortHeader = "▲".concat(sortHeader);
							}

							sortColumnTextView.setText(sortHeader);

							sortedColumn = columnIndex;
							sortState = sortDirection;
							sortedHeaderView = v;
							// Row positions change after sorting, so the selection is dropped
							// before the list redraws.
							selectedPosition = -1; // 取消點選
							adapter.notifyDataSetChanged();
							
							 
							// 更新指定給 actionListener
							if (actionListener != null) {
								// rebuildVisibleItems creates a new list, so the listener is given
								// the new one.
								actionListener.setItems(visibleItems);
							}
						}
					}

				}
			});
		}

		// The header is built from the same views as a non-body row, so it splits at freezeCount
		// just like the body and its columns line up.
		MyLinearLayout child_temp_Layout = (MyLinearLayout) createItemView(headerLayout, children, false);
		child_temp_Layout.setBackgroundColor(headerBackgroundColor);
		headerLayout.addView(child_temp_Layout);

		// If the header is set before layout, the width is 0 and weight 1 is used until onLayout
		// lays the cells out again.
		layoutCells(children);
	}

	/**
	 * 表身排序的 Comparator
	 */
	final class SortComparator implements Comparator<T> {
		
		private boolean desc;
		private int column;

		public SortComparator(boolean desc, int column) {
			this.desc = desc;
			this.column = column;
		}

		@Override
		public int compare(T obj1, T obj2) {
			// builder.indexOf gives the ascending result and desc flips its sign. When
			// afterCompare is set, its getColumnCount() is returned for every pair, whatever the
			// direction.
			int result = builder.indexOf(obj1, obj2, column);
			if (afterCompare==null) {
				return desc ? result * -1 : result;	
			} else {
				return afterCompare.getColumnCount();
			}
			 
		}
	}

	/**
	 * 單一個 cell 的位置資料
	 */
	public final class CellPosition {
		public int row;
		public int column;
		public T item;
	}

	// -----------------------------------------------------------------
	// define methods
	// -----------------------------------------------------------------
	/**
	 * 取得某一個 View 的 CellPosition, 沒有找到就為 null
	 */
	public final CellPosition findCellPosition(View view) {
		// The first ancestor with id R.id.root gives the row's holder. A second walk finds the
		// direct child of the frozen or scrolling pane, whose index in cellViews becomes the
		// column. The column is -1 when the view is not inside a cell, such as the sub view.
		View parent = null;
		View parentPivot = view;
		ViewHolder foundHolder = null;
		int foundColumn = -1;

		while ((parentPivot = (View) parentPivot.getParent()) != null) {
			if (parentPivot.getId() == R.id.root) {
				foundHolder = (ViewHolder) parentPivot.getTag();
				break;
			}
		}

		if (foundHolder == null) {
			return null;
		}
		
		// 往上找到 freeze / scroll layout 的直接子 View
		parent = view;
		while (parent.getParent() != null) {
			int parentId = ((View) parent.getParent()).getId();
			if (parentId == R.id.freeze_layout || parentId == R.id.scroll_layout) {
				break;
			} else if (parentId == R.id.root) {
				parent = null;
				break;
			}
			parent = (View) parent.getParent();
		}

		if (parent != null) {
			for (int i = 0; i < foundHolder.cellViews.length; i++) {
				if (parent == foundHolder.cellViews[i]) {
					foundColumn = i;
					break;
				}
			}
		}

		CellPosition ret = new CellPosition();
		ret.row = foundHolder.position;
		ret.column = foundColumn;
		ret.item = foundHolder.item;

		return ret;
	}

	/**
	 * 清除 表頭 Header
	 */
	public final void clearHeader() {
		// The header is removed and the sort state reset in the same way as setHeader, but nothing
		// is rebuilt.
		headerLayout.removeAllViews();
		sortedColumn = -1;
		sortState = SORT_NONE;
		sortedHeaderView = null;
		headerViews = null;
	}

	/**
	 * 所有 Item 的某一個 column 都 Mask 起來
	 */
	public final void promptColumn(int columnIndex) {
		// Every item index is passed on, but promptCell ignores rows that are not on screen.
		int itemCount = visibleItems.size();
		for (int i = 0; i < itemCount; i++) {
			promptCell(i, columnIndex, true);
		}
	}

	/**
	 * 單一個 cell 被 Mask 起來
	 * 
	 */
	public final void promptCell(int itemIndex, int columnIndex, boolean isPrompt) {
		// List positions are item index plus one, as in the selection code.
		final int listIndex = itemIndex + 1;  

		// Row View 會被重複使用, 所以只處理目前畫面上看得到的 Row
		if (listIndex >= listView.getFirstVisiblePosition() && listIndex <= listView.getLastVisiblePosition()) {
			ViewHolder holder = (ViewHolder) listView.getChildAt(listIndex - listView.getFirstVisiblePosition()).getTag();
			if (holder == null) {
				return;
			}
	 
			if (holder.cellViews == null || columnIndex < 0 || columnIndex >= holder.cellViews.length) {
				return;
			}
			
			View targetView = holder.cellViews[columnIndex];
			// The mask is shown only when prompting is enabled, the cell is Maskable and isPrompt
			// is true. Reposting the task clears it 300 ms after the last change, so quick
			// repeated changes keep it on.
			if (cellChangedPrompt && targetView instanceof Maskable && isPrompt) { // 看要不要 mask
				MaskResetTask task = holder.touchTasks[columnIndex];
				((Maskable) targetView).setMask(true);
				targetView.removeCallbacks(task);
				targetView.postDelayed(task, 300);
			} 
				
			// The cell is always redrawn, so a call with isPrompt false just refreshes it without
			// a mask.
			builder.layoutItem(targetView, itemIndex, columnIndex, holder.item);
		}

	}
  
	/**
	 * 選取某個Row and 清除前一個選取
	 * 
	 * @param position
	 */
	public final void selectPosition(int position, boolean isSetOnActionEvent) {

		// 清除前一個選取 row
		int lastSelectedPosition = selectedPosition + 1;
		// Clearing touchPending stops a tap already in progress from also selecting. Unlike a tap,
		// this method ignores selectEnabled and unselectEnabled.
		touchPending = false;
		if (position == selectedPosition && !sameItemSelectEnabled) { // 同一列且不允許重複選取時不處理
			return;
		}
		
		// Set position to transparent color if we are moving the selection
		if (lastSelectedPosition >= listView.getFirstVisiblePosition() && lastSelectedPosition <= listView.getLastVisiblePosition()) { // 有在畫面上才改變位置
			// The old row is repainted in its stripe colour only if it is on screen.
			listView.getChildAt(lastSelectedPosition - listView.getFirstVisiblePosition()).setBackgroundColor( // 
					selectedPosition % 2 == 0 ? evenRowColor : oddRowColor);
		}

		selectedPosition = position;

		// 選取某個Row
		lastSelectedPosition = selectedPosition + 1;
		if (lastSelectedPosition >= listView.getFirstVisiblePosition() && lastSelectedPosition <= listView.getLastVisiblePosition()) { // 有在畫面上才改變位置
			listView.getChildAt(lastSelectedPosition - listView.getFirstVisiblePosition()).setBackgroundResource(R.drawable.listview_selected);
		}

		if (actionListener != null) {
			if (isSetOnActionEvent) {
				// Column -1 tells the listener that no specific cell was chosen. position must be
				// inside visibleItems when notifying.
				actionListener.setItem(-1, visibleItems.get(position));
			}
		}
	}

	/**
	 * 加入一個 Item 到可視畫面上
	 */
	public final void addItem(T item) {
		// The item goes to the front of both lists whatever the current sort. The selected index
		// moves by one so the same row stays selected. setBody must have run first.
		items.add(0, item);
		visibleItems.add(0, item);
 	
		if (selectedPosition >= 0) {
			selectedPosition = selectedPosition + 1;
		}
		
		adapter.notifyDataSetChanged();
	}
  
	/**
	 * 某個 Item 的某個 column 顯示 prompt
	 */ 
	public final void promptItem(T item, int column) {
		// indexOf matches by equals and uses the first equal item.
		int index = visibleItems.indexOf(item);
		if (index>=0) { 
			promptCell(index, column, true);
		}
	}
 
	public final void refreshHeader() {
		// The header is rebuilt from builder.getChildren(), which also resets the sort arrows.
		setHeader(builder.getChildren());
	}

	/**
	 * 從可視畫面上移除一個 Item
	 */
	public final void removeItem(T item) {
		// Only the first equal item is removed. With row 5 selected, removing row 2 makes it 4,
		// removing row 5 clears it, and removing row 7 changes nothing.
		items.remove(item);
		int index = visibleItems.indexOf(item);
		if (index >= 0) {
			visibleItems.remove(index);
	 
			if (selectedPosition >= 0) {
				if (selectedPosition > index) {
					selectedPosition = selectedPosition - 1;
				} else if (selectedPosition == index) {
					selectedPosition = -1;
				}
			} 
			
			adapter.notifyDataSetChanged();
			
		}
	}
  
	/**
	 * 重新繪製某個 Item 的某個 column, 不顯示 prompt
	 */
	public final void clearItemPrompt(T item, int column) {
		int index = visibleItems.indexOf(item);
		if (index>=0) { 
			promptCell(index, column, false);
		}
	}
 
	/**
	 * 只刷新表身
	 */
	public final void refresh() {
		// Without a prior setBody there is no adapter, and this does nothing.
		if (adapter!=null ) {
			adapter.notifyDataSetChanged(); 	
		}
	}
 
	/**
	 * 所有 Item 的所有 column 都顯示 prompt
	 */ 
	public final void promptAllCells() {  
		int firstVisibleItem = 0;
		int lastVisibleItem = visibleItems.size();

		// builder.getCount() is the column count, the same value getView passes to getChildrenAt.
		int columnSize = builder.getCount();
 
		for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
			for (int column = 0; column < columnSize; column++) { 
				promptCell(i, column, true);
			}
		}
	}

	/**
	 * 內部使用, 將可視的 item 重新 build
	 */
	final void rebuildVisibleItems() {
		// Each call makes a new list and a shallow copy of items; a null items list gives an empty
		// list.
		visibleItems = new ArrayList<T>();
		if (items!=null) {
			for (int i=0; i<items.size(); i++) {
				visibleItems.add(items.get(i));
			}	
		}
	}
	
	/**
	 * 水平滑動時, 不讓 ListView 攔截 touch 事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();

		// Each gesture starts by aligning all scroll views to the first registered one and
		// recording the start point.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			syncScrollViews(null);
			downX = ev.getX();
			downY = ev.getY();
		} else if (action == MotionEvent.ACTION_MOVE) {

			float x = ev.getX();
			float y = ev.getY();

			// dy/dx under 1.6 counts as horizontal. dx 20 with dy 10 gives 0.5 (horizontal); dx 10
			// with dy 20 gives 2 (vertical). A dx of 0 gives Infinity or NaN, which never passes
			// the check.
			if ((Math.abs(y - downY) / Math.abs(x - downX)) < 1.6) {// 比例小于 1.6 視為水平移動
				if (Math.abs(x - downX) > touchSlop) {
					// Past the slop, the list is told not to intercept; inside a ViewPager, the
					// list's grandparent is then allowed to intercept again.
					listView.requestDisallowInterceptTouchEvent(true);
					
					if (putOnViewPager) {
						listView.getParent().getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
			}
		}

		// The super result is returned, so this method watches gestures but does not take them
		// itself.
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Holds only attached row scroll views, kept up to date by scrollListener; the first entry is
	 * the reference for syncs and forwarded touches.
	 */
	private List<MyHorizontalScrollView> horizontalScrollViews = new ArrayList<MyHorizontalScrollView>();

	/**
	 * True from a row's DOWN until a drag or selectPosition clears it; a row's UP selects only
	 * while it is still true.
	 */
	private boolean touchPending = false;

	private int touchSlop;

	private MyHorizontalScrollView touchedScrollView;

	private float downX; // 用來算水平,垂直偏移

	private float downY; // 用來算水平,垂直偏移

	/**
	 * Displayed order; items keeps the order given to setBody or changed by addItem and
	 * removeItem.
	 */
	public List<T> visibleItems; // 真正可視得 List

	/**
	 * A new instance is set by every setBody; null until then.
	 */
	public CellAdapter adapter;

	/**
	 * 用來做暫存用得 Rect,全部取得時,不用在產生新物件
	 */
	Rect tempRect = new Rect();
 
	/**
	 * 有設定時, 以其回傳值作為排序比較結果
	 */
	private CellBuilder<T> afterCompare = null;
	/**
	 * Set at DOWN on the list when the touch starts below the last row, and cleared at UP or
	 * CANCEL.
	 */
	private boolean forwardTouches = false;
 
	/**
	 * Row;在 Table Body
	 */
	public final class ViewHolder {
		public T item; // 用來資料格式型別(T)
		public int position = -1; // 用來 compare 是否用一筆資料
		public MyLinearLayout rootLayout;
		public MyLinearLayout bodyLayout;
		public MyLinearLayout freezeLayout;
		public LinearLayout scrollLayout;
		public MyHorizontalScrollView scrollView;
		public View[] cellViews; // 所有的 Cell View 都存這邊,按照順序來,視覺上畫面看到的順序為 freeze 畫面, scroll 畫面
		public MaskResetTask[] touchTasks; // 避免重複產生 task; 回原值重新 setMask(false)
		/**
		 * Null for the header row and when no subBuilder was set.
		 */
		public View subView;
	}
 

	/**
	 * 手動更新用得 Adapter
	 */
	public final class CellAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Before setBody, visibleItems is null and the list shows no rows.
			if (visibleItems==null) {
				return 0;
			}
			return visibleItems.size();
		}

		@Override
		public T getItem(int position) {
			return visibleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			if (contentView == null) {
				// Only a new row builds cells, using builder.getChildrenAt(builder.getCount()). A
				// recycled row keeps its cell views and the freeze split it was created with.
				View[] cellViews = builder.getChildrenAt(builder.getCount());
				contentView = createItemView(parent, cellViews, true);
			}

			ViewHolder holder = (ViewHolder) contentView.getTag();
			holder.position = position;
			holder.item = getItem(position);

			// Widths are set again on every bind, since the width may have changed since the row
			// was built.
			layoutCells(holder.cellViews);

			// 重置 mask
			if (cellChangedPrompt) {
				for (int i = 0; i < holder.cellViews.length; i++) {
					View cellView = holder.cellViews[i];
					cellView.removeCallbacks(holder.touchTasks[i]);
					if (cellView instanceof Maskable) {
						((Maskable) cellView).setMask(false);
					}
				}
			}

			// The selected drawable or the even/odd stripe is chosen by position on every bind,
			// which also repaints rows that scroll back into view.
			if (selectedPosition == position) {
				contentView.setBackgroundResource(R.drawable.listview_selected);
			} else {
				contentView.setBackgroundColor(position % 2 == 0 ? evenRowColor : oddRowColor);
			}
 
			int columnSize = holder.cellViews.length;
			for (int i = 0; i < columnSize; i++) { 
				builder.layoutItem(holder.cellViews[i], position, i, holder.item);
			}
			
			if (holder.subView!=null) {
				// Every row shows or hides its sub view from the same subBuilder.isExpanded()
				// value.
				holder.subView.setVisibility(subBuilder.isExpanded()?View.VISIBLE:View.GONE);
			}
			
			return contentView;
		}
	}

	private MyHorizontalScrollView.ScrollListener scrollListener = new MyHorizontalScrollView.ScrollListener() {

		@Override
		public void onLayout() {
			syncScrollViews(null);
		}

		@Override
		public void onScrolled(View view) {
			syncScrollViews((MyHorizontalScrollView) view);
		}

		@Override
		public void onAttached(View view) {
			horizontalScrollViews.add((MyHorizontalScrollView) view);
			// A row that has just appeared takes on the current horizontal offset right away.
			syncScrollViews(null);
		}

		@Override
		public void onDetached(View view) {
			horizontalScrollViews.remove((MyHorizontalScrollView) view);
		}
		
	}; 
	
	/**
	 * 延遲清除格子的 Mask
	 */
	static final class MaskResetTask implements Runnable {
		View v;

		public MaskResetTask(View v) {
			this.v = v;
		}

		@Override
		public void run() {
			// Runs on the cell's handler after the delay set in promptCell, and clears the mask
			// only if the cell is Maskable.
			if (v instanceof Maskable) {
				((Maskable) v).setMask(false);
			}
		}
	}

 
	/**
	 * 取得表身的 ListView
	 */
	public ListView getListView() {
		return listView;
	}

	/**
	 * 設定是否放在 ViewPager 中
	 */
	public void setPutOnViewPager(boolean putOnViewPager) {
		// Read when rows are created and on every intercepted move, so rows built earlier keep the
		// old value in their scroll views.
		this.putOnViewPager = putOnViewPager;
	}

	private boolean putOnViewPager = false;

	/**
	 * 表頭的格子
	 */
	private View[] headerViews;

	/**
	 * 設定是否可以排序
	 */
	public void setEnableSort(boolean sortEnabled) {
		this.sortEnabled = sortEnabled;
	}

	/**
	 * 設定格子內容變化時是否提示
	 */
	public void setEnableCellChangedPrompt(boolean cellChangedPrompt) {
		// Read by promptCell and by getView's mask reset.
		this.cellChangedPrompt = cellChangedPrompt;
	}

	private DataListener<T> actionListener;

	/**
	 * 透過此物件來設定換 Data 時要作的動作
	 */
	public void setOnActionListener(final DataListener<T> actionListener) {
		this.actionListener = actionListener;
		if (actionListener != null) { 
			// Pull-down posts showLoading and pull-up posts hideLoading, so both run on the UI
			// thread after the current event. Passing null keeps any refresh listener that was
			// already set.
			pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					post(new Runnable() {
						@Override
						public void run() {
							actionListener.showLoading();			
						}
					});   
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					post(new Runnable() {
						@Override
						public void run() {
							actionListener.hideLoading();			
						}
					});   
					
				}
			});
		}
	}
 
	/**
	 * 設定 Border Spacing
	 */
	public void setCellMargin(int margin) {
		// The divider changes at once; the cell margins apply to rows created later and to the
		// next layoutCells run.
		this.cellMargin = margin;
		listView.setDividerHeight( cellMargin);		
	}

	/**
	 * 選取指定 list index, 並通知 listener
	 */
	public void setSelectedItemPosition(int position){
		selectPosition(position, true);
	}
	
	/**
	 * 取得所選得 Item
	 */
	public T getSelectedItem() { 
		if (visibleItems==null) { 
			return null;
		}
		
		// Null is returned for no selection or for an index that is stale after the list shrank.
		if (selectedPosition < 0 || selectedPosition >=visibleItems.size()) {
			return null;
		}
		
		return visibleItems.get(selectedPosition);
	}
 
	/**
	 * 設定 表身 是否可以選取
	 */
	public void setEnableSelect(boolean selectEnabled) {
		this.selectEnabled = selectEnabled;
	}

	/**
	 * 設定 點選選取後, 再點選一次就取消選取
	 */
	public void setEnableUnselect(boolean unselectEnabled) {
		this.unselectEnabled = unselectEnabled;
		
		// Enabling unselect turns off same-row re-selection, so a tap on the selected row has only
		// one meaning.
		if (unselectEnabled) { // unselectEnabled 為互斥
			this.sameItemSelectEnabled = false;	
		}
	}

	/**
	 * 設定是否允許重複選取同一列
	 */
	public void setEnableSelectTheSameItem(boolean sameItemSelectEnabled) {
		this.sameItemSelectEnabled = sameItemSelectEnabled;
		
		if (sameItemSelectEnabled) { // 互斥
			// The reverse also holds: enabling same-row re-selection turns unselect off.
			this.unselectEnabled = false;	
		}
	}
 

	/**
	 * 設定是否畫表頭背景
	 */
	public void setDrawHeaderBackground(boolean drawHeaderBackground) {
		this.drawHeaderBackground = drawHeaderBackground;
	}
 
	/**
	 * 設定表身 Table Cell Build
	 */
	public void setBuilder(ItemLayoutHelper<T> builder) {
		// Must be set before setBody, refreshHeader or any prompt, since all of them call builder.
		this.builder = builder;
	}
	
	/**
	 * 設定折疊子結構 Table Cell Build
	 */
	public void setSubBuilder(ExpandableView<T> subBuilder) {
		this.subBuilder = subBuilder;
	}
	
	// 版面改變時重新調整表頭與表身格子寬度
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			// Posting runs the relayout after this pass, once the new width is known; only the
			// header and the rows now on screen are updated.
			this.post(new Runnable() {  

				@Override
				public void run() {
					if (headerViews != null) {
						layoutCells(headerViews);
					}

					for (int i = 0; i < listView.getChildCount(); i++) {
						ViewHolder holder = (ViewHolder) listView.getChildAt(i).getTag();
						if (holder != null) {
							layoutCells(holder.cellViews);	
						}
						
					}
				}
			});
		}
	}

	/**
	 * 設定表身 Freeze 欄位數
	 */
	public void setFreezeCount(int freezeCount) {
		this.freezeCount = freezeCount;
		// A negative count is clamped to 0.
		if (this.freezeCount < 0) {
			this.freezeCount = 0;
		}
		
		setHeader(this.headerViews);
		// setBody(visibleItems) makes the current visible order the new base order and clears the
		// sort arrows.
		setBody(visibleItems);
	}

	
	/**
	 * 設定表身資料
	 */
	public void setBody(List<T> newItems) {
		// Any selection, sort state and arrows are reset because the data changes.
		this.selectedPosition = -1; // 取消現有得選取 row
		
		this.items = newItems;
		rebuildVisibleItems();

		// 清除排序狀態
		if (sortedHeaderView != null) {
			TextView sortedHeaderViewTextView = (TextView) sortedHeaderView;
			sortedHeaderViewTextView.setText((sortedHeaderViewTextView.getText().toString().replaceAll("▲", "")).replaceAll("▼", ""));	
		}
		
		sortedColumn = -1;
		sortState = SORT_NONE;
		sortedHeaderView = null;

		adapter = new CellAdapter();
		// A new adapter makes the list bind every row again from the new data, and
		// onRefreshComplete ends any pull-to-refresh still running.
		listView.setAdapter(adapter);
		pullToRefreshListView.onRefreshComplete(); 
	}

	/**
	 * 設定排序比較後的處理
	 */
	public void setOnAfterCompare(CellBuilder<T> afterCompare) {
		this.afterCompare = afterCompare;
	}

	/**
	 * 將指定列捲動到畫面垂直置中
	 */
	public void setCenterVertical(int selection) {
		int containerHeight = listView.getHeight();
		// An out-of-range selection throws IndexOutOfBoundsException here, before the list moves.
		visibleItems.get(selection);
		int columnCount = builder.getColumnCount();
		// builder.getColumnCount() is used as the row height, as in createItemView. With a list
		// height of 800 and rows of 60, the row's top is put at 370.
		listView.setSelectionFromTop(selection + 1, (containerHeight - columnCount) / 2);
	}

	/**
	 * 設定畫面填滿置中
	 */
	public final void centerHorizontalScroll() {

		if (horizontalScrollViews.isEmpty()) {
			return;
		}
		
		MyHorizontalScrollView view =  horizontalScrollViews.get(0); 

		int measuredWidth = view.getWidth();

		View bodyView =  view.getChildAt(0);
		int bodyMeasuredWidth = bodyView.getWidth();

		if (bodyMeasuredWidth >  measuredWidth) {

			// With content 1000 px wide and a viewport of 400, every scroll view moves to 300;
			// nothing moves if the content fits.
			int centerPosition =  (bodyMeasuredWidth - measuredWidth) / 2;

			for (int i = 0; i < horizontalScrollViews.size(); i++) {
				MyHorizontalScrollView nextView = horizontalScrollViews.get(i);
				nextView.scrollTo(centerPosition, 0);
			}

		}

	}

	/**
	 * 排序時若有設定, 以其回傳值作為比較結果
	 */
	public interface CellBuilder<T> {

		/**
		 * When set through setOnAfterCompare, SortComparator returns this value for every pair.
		 */
		int getColumnCount();
	}

	/**
	 * 取得表頭 View
	 */
	public View getHeaderView() {
		// Returns the header row's root, or null before setHeader or after clearHeader.
		if (headerLayout.getChildCount() > 0) {
			return headerLayout.getChildAt(0);
		}
		return null;
	}
	/**
	 * 拿到表格身 table view
	 */
	public PullToRefreshListView getPullToRefreshListView() {
		return pullToRefreshListView;
	} 
}
