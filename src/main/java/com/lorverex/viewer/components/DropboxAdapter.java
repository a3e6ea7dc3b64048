package com.lorverex.viewer.components;

import android.content.Context;

import com.lorverex.viewer.ApplicationSettings;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton used by the PreviewActivity for Dropbox access
 */
public class DropboxAdapter {

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Sent with every request through DbxRequestConfig to identify the client.
     */
    private static final String CLIENT_IDENTIFIER = "ViewER/6.0";

    private static String PHOTO_DIR = "";

    private DbxClientV2 sDbxClient;

    private DropboxAdapter() { }

    /**
     * Singleton
     * @return DropboxAdapter object
     */
    public static DropboxAdapter getInstance() {
        return DropboxAdapterHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance lazily and once, when getInstance first loads
     * this class.
     */
    private static class DropboxAdapterHolder {
        private static final DropboxAdapter instance = new DropboxAdapter();
    }

    /**
     * Authenticate user
     * @param context context used from previewActivity
     */
    public void logIn(Context context) {
        // Start Dropbox authentication from the given activity context
        Auth.startOAuth2Authentication(context, APP_KEY);
    }

    /**
     * Remove user data from the application
     */
    public void logOut(){
        ApplicationSettings.setString("DROPBOX_TOKEN", null);

        ApplicationSettings.setString("DropboxPictureLocation", null);
        ApplicationSettings.setBoolean("dboxChecked",false);
        ApplicationSettings.setBoolean("SaveToDropbox",false);

        // Clearing the finished auth result keeps isLinked from picking up the old token again
        // through Auth.getOAuth2Token.
        AuthActivity.result = null;
        sDbxClient = null;
    }

    /**
     * Returns the current link status of the Dropbox account
     * @return true if the account is linked
     */
    public boolean isLinked(){

        // Has side effects. It restores the client from a stored token, or takes and stores the
        // token from a just-finished OAuth flow.
        if(hasToken()){
            if(!hasClient()) {
                initClientFromToken();
            }
        } else {
            initClientFromAuth();
        }

        return hasClient();
    }

    /**
     * Returns the DbxClientV2 used
     * @return the Dropbox client
     */
    public DbxClientV2 getClient(){
        return this.sDbxClient;
    }

    /**
     * Used for determining if the token exists
     * @return true if the DROPBOX_TOKEN data is saved
     */
    private boolean hasToken(){
        return ApplicationSettings.getString("DROPBOX_TOKEN", null) != null;
    }

    /**
     * Checks if initialization went as expected and there is an active client available
     * @return true if there is an active Dropbox client
     */
    private boolean hasClient(){
        return sDbxClient != null;
    }

    /**
     * Init the Dropbox client using a previously saved token
     */
    private void initClientFromToken(){

        // Retrieve the token and init if not null
        String token = ApplicationSettings.getString("DROPBOX_TOKEN", null);

        if(token != null){
            initClient(token);
        }
    }

    /**
     * Init the Dropbox client after authentication, then
     * save the token
     */
    private void initClientFromAuth(){

        String token = Auth.getOAuth2Token();

        // Make sure we got a token and init the client
        if(token != null){
            initClient(token);

            // Save the token for the future
            ApplicationSettings.setString("DROPBOX_TOKEN", token);
        }
    }

    /**
     * Init the Dropbox client using the specified access token
     * @param accessToken user's access token
     */
    private void initClient(String accessToken){

        // Create the Dropbox client if there is no currently active one
        if(sDbxClient == null){
            // An existing client is kept, so a new token takes effect only after logOut clears the
            // client.
            DbxRequestConfig config = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER).build();
            sDbxClient = new DbxClientV2(config, accessToken);
        }
    }

    public static String getPhotoDir() {
        return PHOTO_DIR;
    }
}
