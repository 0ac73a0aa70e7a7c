/*
 * Turns a query response into the grouped results shown by SearchScreen2. onResult parses the
 * packet on a WorkerPool thread and merges the flat symbol entries into ReportHeader groups that
 * hold ReportKey pairs. Back on the UI thread it installs a ResultAdapter and caches the list in
 * searchResults, so returning to the results later needs no new request.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ReportRecord;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class QueryResponseListener implements KmmRequest.ResponseListener
{
  final SearchScreen2 screen;

  QueryResponseListener(SearchScreen2 screen)
  {
    this.screen = screen;
  }

  @Override
  public void onResult(final Packet packet)
  {
    WorkerPool.execute(new Runnable()
    {
      @Override
      public void run()
      {
        ReportRecord.ReportPayload report = ReportRecord.parseReport(packet.payload);

        final List<ReportRecord.ReportHeader> list = new ArrayList<ReportRecord.ReportHeader>();
        // command maps display+start+end to its ReportKey and group maps display+start to its
        // ReportHeader; both keys are plain string concatenations, so entries sharing those fields
        // merge.
        Map<String,ReportRecord.ReportKey> command = new HashMap<String,ReportRecord.ReportKey>();
        Map<String,ReportRecord.ReportHeader> group = new HashMap<String,ReportRecord.ReportHeader>();

        for (int i = 0, count = report.entries.size(); i < count; i++)
        {
          Symbol symbol = report.entries.get(i);

          String groupId = symbol.display + symbol.start;
          String commandId = symbol.display + symbol.start + symbol.end;

          ReportRecord.ReportKey key = command.get(commandId);
          if (key != null)
          {
            // An existing key only fills its C or P slot; a later entry with the same suffix
            // replaces the earlier one, and other suffixes change nothing.
            if (symbol.suffix.equals("C"))
            {
              key.first = symbol;
            }
            else if (symbol.suffix.equals("P"))
            {
              key.second = symbol;
            }
          }
          else
          {
            key = new ReportRecord.ReportKey();
            key.id = symbol.end;

            if (symbol.suffix.equals("C"))
            {
              key.first = symbol;
            }
            else if (symbol.suffix.equals("P"))
            {
              key.second = symbol;
            }

            // A new key joins its group's header; the first entry of a group creates that header,
            // so list keeps groups in first-seen order.
            ReportRecord.ReportHeader head = group.get(groupId);
            if (head != null)
            {
              head.items.add(key);
              command.put(commandId, key);
            }
            else
            {
              head = new ReportRecord.ReportHeader();
              head.name = symbol.display;
              head.count = symbol.start;
              head.items.add(key);

              // The row indexed by count supplies number and date; with no row, number is 0 and
              // the date is 1/1/1.
              ReportRecord.ReportRow row = report.indexed.get(head.count);
              if (row != null)
              {
                head.number = row.size;
                head.date = row.data;
              }
              else
              {
                head.number = 0;
                head.date = new CalendarDate(1, 1, 1);
              }

              head.status = report.mode;
              head.text = report.title;
              head.flag = report.level;
              head.note = report.label;

              String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
              // count is read as packed decimal year and month: for count 2403, the month index is
              // 3 - 1 = 2 and the year is 24, giving "Mar 24 (n)"; an out-of-range month leaves
              // just " 24 (n)".
              int month = head.count % 100 - 1;
              int year = head.count / 100 % 100;
              head.code = String.format("%s (%d)", (month >= 0 && month < 12 ? months[month] : "") + " " + year, head.number);

              list.add(head);
              group.put(groupId, head);
              command.put(commandId, key);
            }
          }
        }

        // The adapter and searchResults are set on the UI thread because Android views must not be
        // touched from the worker.
        screen.screen.screen2.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            screen.listView.setAdapter(screen.new ResultAdapter(screen.selectedCategory, list));
            screen.searchResults = list;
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
