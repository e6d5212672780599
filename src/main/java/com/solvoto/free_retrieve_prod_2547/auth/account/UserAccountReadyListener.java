/*
 * Callback receiving the account email once it is found or chosen.
 */
package com.solvoto.free_retrieve_prod_2547.auth.account;

import com.solvoto.free_retrieve_prod_2547.exception.GuideException;

public interface UserAccountReadyListener {

  void onUserAccountReady(String email) throws GuideException;
}
