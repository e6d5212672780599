/*
 * Base activity that turns an exception into an error dialog. onException prints the stack trace,
 * then shows a dialog with the given message and a blank line. Next come the throwable's simple
 * class name and message and, one level deep, its cause's. OK dismisses the dialog and Exit calls
 * ApplicationHelper.quit().
 */
package com.solvoto.free_retrieve_prod_2547.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.solvoto.free_retrieve_prod_2547.helper.ApplicationHelper;

public abstract class ExceptionHandlingFragmentActivity extends FragmentActivity {

  public void onException(String message, Throwable t) {
    StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append(message).append("\r\n\r\n");

    // A null throwable leaves only the message and line breaks in the dialog; a null getMessage()
    // result is appended as the text null.
    if (t != null) {
      t.printStackTrace();
      messageBuilder.append(t.getClass().getSimpleName()).append("\r\n");
      messageBuilder.append(t.getMessage()).append("\r\n");
      if (t.getCause() != null) {
        messageBuilder.append(t.getCause().getClass().getSimpleName()).append("\r\n");
        messageBuilder.append(t.getCause().getMessage()).append("\r\n");
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("An error has occurred.")
        .setMessage(messageBuilder)
        .setIcon(android.R.drawable.ic_dialog_alert);

    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }

    });

    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ApplicationHelper.quit();
      }

    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Passes an empty message, so the dialog text opens with the two line breaks.
   */
  public void onException(Throwable t) {
    onException("", t);
  }


}
