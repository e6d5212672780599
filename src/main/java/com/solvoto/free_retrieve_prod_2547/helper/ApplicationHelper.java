/*
 * Ends the app at once by killing its own process.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

public class ApplicationHelper {

    public static void quit() {
        // Quit program
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
