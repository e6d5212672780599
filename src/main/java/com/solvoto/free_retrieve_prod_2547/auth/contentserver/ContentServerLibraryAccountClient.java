/*
 * Registers or looks up a library account on a content server. findOrCreateAccounts first refuses
 * an endpoint whose root redirects to another host. It then posts the request fields as encrypted
 * JSON to the endpoint's auth path and decrypts the reply into an auth key and user id.
 * CryptoHelper handles both directions, so the server must use the same encryptor password.
 */
package com.solvoto.free_retrieve_prod_2547.auth.contentserver;

import com.solvoto.free_retrieve_prod_2547.auth.encryption.CryptoHelper;
import com.solvoto.free_retrieve_prod_2547.exception.GuideNetworkException;
import com.solvoto.free_retrieve_prod_2547.helper.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ContentServerLibraryAccountClient {
    public static final String AUTH_ENDPOINT = "AndroidGuideAuth.spr";

    /**
     * The request's endpoint must be non-null, since getEndpoint dereferences it before any
     * network call. A redirect to another host ends the call with GuideNetworkException before
     * anything is posted.
     */
    public ContentServerLibraryAccountResponse findOrCreateAccounts(final ContentServerLibraryAccountRequest request ) throws Exception {
        final String authenticationUrl = getEndpoint(request);

        // test for content server redirection
        if(isURLConnectionRedirected(request.getEndpoint()))
            throw new GuideNetworkException(request.getEndpoint());

        URL url = new URL(authenticationUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url
                .openConnection();

        // The control code is sent under both the "cc" and "controlCode" keys.
        final JSONObject jsonObject = new JSONObject(new HashMap() {{
            put("cc", request.getControlCode());
            put("controlCode", request.getControlCode());
            put("libId", request.getLibId());
            put("email", request.getEmail());
            put("endpoint", request.getEndpoint());
        }});

        String json = new CryptoHelper().encrypt(jsonObject.toString());

        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(authenticationUrl);
            StringEntity se = new StringEntity(json);
            post.setEntity(se);
            HttpResponse response = httpclient.execute(post);

            InputStream inputStream = response.getEntity().getContent();

            if (inputStream != null) {
                String reply = IOUtil.slurp(inputStream);

                reply = new CryptoHelper().decrypt(reply);

                JSONObject replyJson = new JSONObject(reply);

                // A reply missing authKey or userId makes getString or getInt throw a
                // JSONException, and the finally block still releases both connections.
                return new ContentServerLibraryAccountResponse().withAuthKey(replyJson.getString("authKey")).withUserId(replyJson.getInt("userId"));
            }
        } finally {
            urlConnection.disconnect();
            httpclient.getConnectionManager().shutdown();
        }

        // Reached only when the response has no body stream, so the result has a null auth key and
        // a null user id.
        return new ContentServerLibraryAccountResponse();
    }


    private boolean isURLConnectionRedirected(String endpointInput) throws IOException {
        String endPoint;
        if(endpointInput.endsWith("/")) {
            endPoint = endpointInput;
        }
        else {
            endPoint = endpointInput + "/";
        }
        URL url = new URL(endPoint);
        URLConnection conn = url.openConnection();
        try {
            conn.getInputStream();
            String host = url.getHost();
            String redirectedHost = ((HttpURLConnection) conn).getURL().getHost();
            return !host.equals(redirectedHost);
        } finally {
            ((HttpURLConnection) conn).disconnect();
        }
    }

    private String getEndpoint(ContentServerLibraryAccountRequest clientRequest){
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(clientRequest.getEndpoint());

        if (!clientRequest.getEndpoint().endsWith("/"))
            stringBuffer.append("/");

        stringBuffer.append(AUTH_ENDPOINT);
        return stringBuffer.toString();
    }



}
