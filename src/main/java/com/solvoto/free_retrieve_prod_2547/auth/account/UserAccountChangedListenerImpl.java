/*
 * Receives notifications that the account changed; its onChanged takes no action when called.
 */
package com.solvoto.free_retrieve_prod_2547.auth.account;

import android.content.Context;

public class UserAccountChangedListenerImpl implements UserAccountChangedListener {

  private Context context;

  public UserAccountChangedListenerImpl(Context context) {
    this.context = context;
  }

  @Override
  public void onChanged(String email) {
  }
}
