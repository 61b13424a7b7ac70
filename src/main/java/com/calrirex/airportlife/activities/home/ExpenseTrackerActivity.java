package com.calrirex.airportlife.activities.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.stackoverflow.creativecommons.ActivityStack;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.activities.home.expensetracker.AddExpenseActivity;
import com.calrirex.airportlife.activities.home.expensetracker.Expense;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseCategory;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseHelper;
import com.calrirex.airportlife.activities.home.expensetracker.ExpenseListAdapter;
import com.calrirex.airportlife.activities.login.FirstClassUpgradeActivity;
import com.calrirex.airportlife.data.AirportLifeLoginManager;
import com.calrirex.airportlife.data.AirportLifeLoginManagerFactory;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.FlurryActivity;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Expense tracker activity.  This activity shows the user the expense transactions they have entered, then
 * allows them to compose an email with those expenses.
 *
 */
public class ExpenseTrackerActivity extends FlurryActivity implements View.OnClickListener, ActivityResultListener {
  
  /** Button that composes the email and adds a new expense, depending on state */
  Button btnMailAndAdd;
  /** Button that allows user to enter edit mode and finish editing mode */
  Button btnEditAndDone;
  
  /** List view where expenses are displayed */
  ListView lvExpenses;
  
  /** Adapter instance for the list view */
  ExpenseListAdapter adapter;
  
  /** Expense database helper class that handles the read/write to the database */
  ExpenseHelper helper;
  
  /** Whether or not we've already asked the user to subscribe to prevent a continuous loop */
  private boolean askedForSubscirption = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set up the UI
    setContentView(R.layout.expensetracker);
    
    btnMailAndAdd = (Button)findViewById(R.id.btnMailAndAdd);
    btnEditAndDone = (Button)findViewById(R.id.btnEditAndDone);
    
    lvExpenses = (ListView)findViewById(R.id.lvExpenses);
    adapter = new ExpenseListAdapter(this);
    lvExpenses.setAdapter(adapter);

    helper = new ExpenseHelper(this);
    
    btnMailAndAdd.setOnClickListener(this);
    btnEditAndDone.setOnClickListener(this);
  }
  
  @Override
  protected void onResume() {
    // Runs on every resume so the subscription check also applies when returning from the upgrade
    // screen.
    updateUI();
    super.onResume();
  }
  
  @Override
  protected void onDestroy() {
    helper.onDestroy();
    super.onDestroy();
  }
  
  /**
   * Updates buttons based on the state of the data set
   */
  private void updateUI() {
    AirportLifeLoginManager manager = AirportLifeLoginManagerFactory.createLoginManager();
    if (!manager.fetchCurrentUser().isSubscribed()) {
      // The flag makes the upgrade screen appear only once; on the next resume a user still
      // unsubscribed is popped off the stack instead of looping.
      if (!askedForSubscirption) {
        Intent upgrade = new Intent(this, FirstClassUpgradeActivity.class);
        startActivity(upgrade);
        askedForSubscirption = true;
      } else {
        // Popped once this resume is over: destroying the screen inside its own resume fails
        final ActivityStack stack = (ActivityStack)getParent();
        new Handler().post(new Runnable() {
          public void run() {
            stack.pop();
          }
        });
      }
    } else {
      // In edit mode the buttons become Add and Done; otherwise Mail and Edit.
      if (adapter.isEditing()) {
        btnMailAndAdd.setText("Add");
        btnEditAndDone.setText("Done");
      } else {
        btnMailAndAdd.setText("Mail");
        btnEditAndDone.setText("Edit");
      }
    }
  }
  
  
  /*
   * (non-Javadoc)
   * @see com.calrirex.airportlife.util.ActivityResultListener#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 matches the one used in addExpense.
    if (requestCode == 0 
        && resultCode == Activity.RESULT_OK) {
      // Missing extras become -1 for category and NaN for amount.
      Expense exp = new Expense(data.getStringExtra("date"), data.getIntExtra("category", -1), 
          (float)data.getDoubleExtra("amount", Double.NaN), data.getStringExtra("description"));
      adapter.add(exp);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    if (v == btnMailAndAdd) {
      if (adapter.isEditing()) {
        addExpense();
      } else {
        mailExpenses();
      }
    }
    if (v == btnEditAndDone) {
      if (adapter.isEditing()) {
        adapter.setEditing(false);
      } else {
        adapter.setEditing(true);
      }
    }
    // Button labels are refreshed after every click to follow the editing state.
    updateUI();
  }
  
  /**
   * Adds an expense from the user
   */
  private void addExpense() {
    Intent add = new Intent(this, AddExpenseActivity.class);
    // Started through the parent, so the result comes back via the ActivityResultListener
    // callback.
    getParent().startActivityForResult(add, 0);
  }
  
  /**
   * Generates the HTML for the user's expenses.
   */
  private String htmlFromExpenses() {
    NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
    
    StringBuffer table = new StringBuffer("<table style='width: 500px;'><th><h2>Trip Expenses</h2></th>");
    
    double totalTripCost = 0.0;
    int dayCount = adapter.getDayCount();
    for (int i = 0; i < dayCount; i++) {
      String day = adapter.dayAtIndex(i);
      // Categories come from a SortedMap, so they appear in its key order.
      SortedMap<ExpenseCategory, List<Expense>> dayTotals = adapter.getSortedExpensesForDay(adapter.dayAtIndex(i));
      
      table.append("<tr><td><h3>");
      table.append(day);
      table.append("</h3></td></tr>");
      
      double dayTotal = 0;
      
      table.append("<tr><td>");
      for (int j = 0; j < dayTotals.size(); j++) {
        // The entry set is copied to an array each pass just to index entry j.
        Object[] entry = dayTotals.entrySet().toArray();
        Map.Entry<ExpenseCategory, List<Expense>> keyValue = (Map.Entry<ExpenseCategory, List<Expense>>)entry[j];
        
        table.append("<tr><td><h3>");
        table.append(keyValue.getKey().getName());
        table.append("</h3></td></tr>");
        
        double categoryTotal = 0;
        
        for (Expense e : keyValue.getValue()) {
          categoryTotal += e.getAmount();
          
          table.append("<tr><td width='50%'>");
          // User-entered text is escaped so it can't alter the markup
          String description = e.getDescription();
          // Descriptions are HTML-escaped so user text cannot alter the markup.
          table.append(description == null ? "" : TextUtils.htmlEncode(description));
          table.append("</td><td><div style='float:right; width=50%;'>");
          // Amounts use the device locale's currency format.
          table.append(moneyFormat.format(e.getAmount()));
          table.append("</div></td></tr>");
        }

        table.append("<tr><td width='50%'>");
        table.append(keyValue.getKey().getName() + " Total: ");
        table.append("</td><td style='float:right; width=50%;'>");
        table.append(moneyFormat.format(categoryTotal));
        table.append("</td></tr>");

        // Category totals roll into the day total, and day totals into the trip total.
        dayTotal += categoryTotal;
      }
      
      table.append("<tr><td width='50%'>Day Total: ");
      table.append("</td><td style='float:right; width=50%;'>");
      table.append(moneyFormat.format(dayTotal));
      table.append("</td></tr>");
        
      totalTripCost += dayTotal;
      
    }
    
    table.append("<tr><td><h2>Trip Total: ");
    table.append("</h2></td><td style='float:right; width=50%;'>");
    table.append(moneyFormat.format(totalTripCost));
    table.append("</td></tr>");
    
    table.append("</table>");
    
    Log.i(ExpenseTrackerActivity.class.getSimpleName(), "HTML is: " + table);
    
    return table.toString();
  }
  
  /**
   * Composes an email with all the user's expenses set up
   */
  private void mailExpenses() {
    String body = htmlFromExpenses();
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/html");
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.expense_email_subject));
    // The HTML is turned into styled text because EXTRA_TEXT carries the body, not a raw markup
    // string.
    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
    startActivity(intent);
  }
}
