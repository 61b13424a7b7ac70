package com.calrirex.airportlife.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrirex.airportlife.R;

/**
 * Activity responsible for showing the user a generic notification
 *
 */
public class NotificationActivity extends Activity implements View.OnClickListener {
  
  /** Extra that contains the message to show */
  public static final String MESSAGE_EXTRA = "message";

  /** Singleton instance of this class */
  private static NotificationActivity instance = null;
  
  /** Text view that shows the notification's text */
  TextView tvNotificationText;
  /** Button that the user clicks to acknowledge the dialog */
  Button btnDone;
  
  /**
   * Only one notification screen is kept at a time: a new launch finishes the previous one before
   * taking over the static reference.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    // Be sure we don't already have an instance of this activity in progress.  If we do, kill it and take over.
    if (instance != null) {
      instance.finish();
    }
    
    instance = this;
    
    super.onCreate(savedInstanceState);
    
    // Set up the UI
    setContentView(R.layout.notification);
    
    tvNotificationText = (TextView)findViewById(R.id.tvNotificationText);
    // A missing message extra gives null, which leaves the text view empty.
    tvNotificationText.setText(getIntent().getStringExtra(MESSAGE_EXTRA));
    
    btnDone = (Button)findViewById(R.id.btnDone);
    btnDone.setOnClickListener(this);
  }
  
  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    // Acknowledging simply closes the screen; onDestroy then drops the static instance.
    finish();
  }

  @Override
  protected void onDestroy() {
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

}
