/*
 * Callback told the new email when the stored account email changes.
 */
package com.solvoto.free_retrieve_prod_2547.auth.account;

public interface UserAccountChangedListener {

  void onChanged(String email);
}
