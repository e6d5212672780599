/*
 * Checks whether stored credentials exist and, if they do not, shows a dialog listing the device's
 * Google accounts for the user to pick from. The chosen email is saved in KnowledgeApp, and the
 * change listener is told if it differs from the old value. The ready listener then receives the
 * email. Listeners must be set before the show methods are called, because the dialog buttons read
 * them when clicked. The email field holds the current selection and is shared by the row click
 * handler, the focus handler and the Ok button.
 */
package com.solvoto.free_retrieve_prod_2547.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.exception.GuideException;
import com.solvoto.free_retrieve_prod_2547.helper.ApplicationHelper;

import java.util.ArrayList;
import java.util.List;

public class UserAccountHelper {

  final MainGuideActivity mainGuideActivity;
  private UserAccountChangedListener userAccountChangedListener = null;
  private UserAccountReadyListener userAccountReadyListener = null;
  String email;

  public UserAccountHelper(MainGuideActivity mainGuideActivity) {
    this.mainGuideActivity = mainGuideActivity;
  }

  public UserAccountHelper setOnUserAccountChangeListener(
    UserAccountChangedListener userAccountChangedListener) {
    this.userAccountChangedListener = userAccountChangedListener;
    return this;
  }

  public UserAccountHelper setOnUserAccountReadyListener(UserAccountReadyListener userAccountReadyListener) {
    this.userAccountReadyListener = userAccountReadyListener;
    return this;
  }

  /**
   * When authorized, the ready listener is told synchronously with the stored email; otherwise it
   * is told only after the user presses Ok in the picker.
   */
  public UserAccountHelper showAccountPickerIfAccountIsNotSet() throws GuideException {

    if (!hasAccountAuthorization()) {
      showAccountPicker();
    } else {
      if (userAccountReadyListener != null) {
        userAccountReadyListener.onUserAccountReady(getCurrentAccountEmail());
      }
    }
    return this;
  }

  public UserAccountHelper showAccountPicker() throws GuideException {

    final List < String > emails = new ArrayList < String > ();
    final Account[] accounts = AccountManager.get(mainGuideActivity).getAccountsByType("com.google");
    // With no Google accounts, a dialog the user cannot cancel is shown and both of its buttons
    // quit the app. Add Account first tries to open the sync settings and ignores any failure to
    // do so.
    if(accounts.length == 0) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(mainGuideActivity);
      dialog.setCancelable(false);
      dialog.setTitle("No Accounts Found");
      dialog.setMessage("This application requires a Google account to authorize. \r\n\n"+
        " Go to your devices Settings > Accounts > Add Account and add a Google account.");
      dialog.setPositiveButton("Add Account", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) { 
          try {
            mainGuideActivity.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
            mainGuideActivity.overridePendingTransition(0, 0);
          } catch(Exception ex) { }
          ApplicationHelper.quit();
        }
      });
      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) { 
          ApplicationHelper.quit();
        }
      });

      dialog.create().show();
    } else {
      for (Account account: accounts) {
        emails.add(account.name);
      }

      // The preselected row is the stored email when authorized, or else the first device account;
      // on the path from showAccountPickerIfAccountIsNotSet this is always the first account.
      email = hasAccountAuthorization() ? getCurrentAccountEmail() : emails.get(0);

      AlertDialog.Builder builder = new AlertDialog.Builder(mainGuideActivity);
      builder.setTitle("Please choose your account");

      final ListView listView = new ListView(mainGuideActivity);
      listView.setAdapter(new ArrayAdapter(mainGuideActivity, android.
        R.layout.simple_list_item_single_choice, android.R.id.text1, emails));
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setItemChecked(emails.indexOf(email), true);
      // A tap stores that row's email, then clears the check on every visible row by hand and
      // checks only the tapped row.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView < ? > adapter, View v, int position, long id) {
          email = emails.get(position);

          for (int i = 0; i < adapter.getChildCount(); i++) {
            ((CheckedTextView) adapter.getChildAt(i)).setChecked(false);
          }

          ((CheckedTextView) v).setChecked(true);
        }
      });
      builder.setView(listView);


      builder.setNegativeButton("Cancel",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            ApplicationHelper.quit();
          }
        });

      builder.setPositiveButton("Ok",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            try {
              // A non-empty force_email string resource replaces the user's choice; for example,
              // if A is picked but the resource holds B, then B is stored and reported.
              String forceEmail = mainGuideActivity.getString(R.string.force_email);
              if(forceEmail.length() > 0) {
                email = forceEmail;
                setCurrentAccountEmail(email);
              } else {
                setCurrentAccountEmail(email);
              }
              dialog.dismiss();
              if (userAccountReadyListener != null) {
                // The listener receives the value read back from KnowledgeApp, which is the email
                // that was just stored.
                userAccountReadyListener.onUserAccountReady(getCurrentAccountEmail());
              }
            } catch (GuideException e) {
              mainGuideActivity.onException("Unable to authenticate your account", e);
            }
          }
        });

      final Dialog dialog = builder.create();

      // When focus changes and a row is checked, the check is set on the visible row whose trimmed
      // text equals email, ignoring case.
      listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
          ListView listView = (ListView) view;

          if (listView.getCheckedItemPosition() != -1) {
            for (int i = 0; i < listView.getChildCount(); i++) {
              CheckedTextView checkedTextView = (CheckedTextView) listView.getChildAt(i);
              checkedTextView.setChecked(checkedTextView.getText().toString().trim().equalsIgnoreCase(email));
            }
          }
        }
      });


      dialog.show();
    }

    return this;
  }

  private String getCurrentAccountEmail() {
    return KnowledgeApp.getInstance(mainGuideActivity).getAccountEmail();
  }

  /**
   * The old and new emails are compared after storing; for example, changing from A to B calls
   * onChanged(B), while storing A again calls nothing.
   */
  private void setCurrentAccountEmail(String email) {
    String previousAccount = getCurrentAccountEmail();
    KnowledgeApp.getInstance(mainGuideActivity).putAccountEmail(email);

    boolean hasChanged = !previousAccount.equals(getCurrentAccountEmail());
    boolean hasOnUserAccountChangeListener = userAccountChangedListener != null;

    if (hasChanged && hasOnUserAccountChangeListener) {
      userAccountChangedListener.onChanged(getCurrentAccountEmail());
    }
  }

  private int getCurrentAccountUserId() {
    return KnowledgeApp.getInstance(mainGuideActivity).getAccountUserId();
  }

  private String getCurrentAccountAuth() {
    return KnowledgeApp.getInstance(mainGuideActivity).getAccountAuth();
  }

  private boolean hasAccountAuthorization() {
    // All three values must be set: a non-empty email, a non-zero user id and a non-empty auth
    // key. Missing any one of them leads to the picker.
    return !"".equals(getCurrentAccountEmail()) && getCurrentAccountUserId() != 0 && !"".equals(getCurrentAccountAuth());
  }
}
