/*
 * Checks the account client and LibraryService against the content server's data without going
 * through the account picker. Each test signs in directly, stores the returned credentials in
 * KnowledgeApp, and reads the library callback. The server must be running and the singletons
 * reset before the activity is built, and setUp does these in that order.
 */
package com.solvoto.free_retrieve_prod_2547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountClient;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountRequest;
import com.solvoto.free_retrieve_prod_2547.auth.contentserver.ContentServerLibraryAccountResponse;
import com.solvoto.free_retrieve_prod_2547.communication.library.GetLibraryRequest;
import com.solvoto.free_retrieve_prod_2547.communication.library.LibraryService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContentServerSignInTest {

    private MainGuideActivity activity;
    private KnowledgeApp app;
    /**
     * Slot 0 holds the success callback's data and slot 1 the failure's. JUnit makes a new
     * instance for each test, so both start out null.
     */
    private final Bundle[] reply = new Bundle[2];

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        AppTestSupport.resetApp();
        activity = Robolectric.buildActivity(MainGuideActivity.class).setup().get();
        app = KnowledgeApp.getInstance(activity);
    }

    /**
     * The request takes its endpoint, control code and library id from KnowledgeApp, as the
     * running app has them.
     */
    private ContentServerLibraryAccountResponse signIn(String email) throws Exception {
        return new ContentServerLibraryAccountClient().findOrCreateAccounts(new ContentServerLibraryAccountRequest()
                .withEndpoint(app.getGuideEndpoint()).withEmail(email)
                .withControlCode(app.getGuideControlCode()).withLibId(app.getLibId()));
    }

    private void getLibrary() throws Exception {
        LibraryService.getInstance(activity).getLibrary(new GetLibraryRequest(activity)
                .withSuccessCallback(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        reply[0] = msg.getData();
                    }
                })
                .withFailedCallback(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        reply[1] = msg.getData();
                    }
                }));
        // Waits for whichever callback comes first; the test then checks which slot was filled.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null || reply[1] != null;
            }
        });
    }

    @Test
    public void signedInAccountGetsTheLibraryFromTheData() throws Exception {
        ContentServerLibraryAccountResponse account = signIn("reader@example.com");
        assertTrue(account.getUserId() > 0);
        // An email that differs only in case yields the same auth key, so the existing account is
        // found rather than a new one created.
        assertEquals(account.getAuthKey(), signIn("Reader@example.com").getAuthKey());
        app.putAccountEmail("reader@example.com").putAccountAuth(account.getAuthKey()).putAccountUserId(account.getUserId());

        getLibrary();

        assertNotNull(reply[0]);
        // The library reply carries its JSON under the key json. The data has three shelves, and
        // the last one has no guides.
        JSONArray shelves = new JSONObject(reply[0].getString("json")).getJSONArray("shelves");
        assertEquals("Cooking", shelves.getJSONObject(0).getString("name"));
        assertEquals(2, shelves.getJSONObject(0).getJSONArray("guides").length());
        assertEquals("Herb Garden", shelves.getJSONObject(1).getJSONArray("guides").getJSONObject(0).getString("title"));
        assertEquals(0, shelves.getJSONObject(2).getJSONArray("guides").length());
    }

    @Test
    public void unknownAuthKeyGetsTheFailedCallback() throws Exception {
        signIn("other@example.com");
        // The account exists but the stored key does not match it, so the server refuses the
        // library request.
        app.putAccountEmail("other@example.com").putAccountAuth("not-the-key").putAccountUserId(1);

        getLibrary();

        assertNotNull(reply[1]);
        // The failed callback's bundle carries the Throwable under the key that
        // BundleBuilder.withException uses.
        assertTrue(reply[1].getSerializable("exception") instanceof Exception);
    }
}
