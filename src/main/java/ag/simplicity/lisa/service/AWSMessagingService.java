/*
 * Registers this device as an Amazon SNS platform endpoint and manages its topic subscriptions,
 * using short-lived credentials obtained from Cognito Identity for each request. A lazily created
 * singleton keeps the endpoint ARN in memory and in shared preferences, and stores one
 * subscription ARN per topic in the same preference file. registerWithSNS creates or repairs the
 * endpoint, then asks WarehouseService to subscribe to topics when login data is stored. Subscribe
 * and unsubscribe run as AsyncTasks whose results are saved on the main thread. Each network step
 * first calls retrieveAWSCredentials, which may log in to the app's server to refresh an expired
 * Cognito token.
 */
package ag.simplicity.lisa.service;

import ag.simplicity.lisa.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityResult;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.auth0.android.jwt.JWT;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for managing Simple Notification Service (SNS) connection.
 * It retrieves service credentials from Cognito Identity and subscribe the device endpoint to
 * Topics given
 *
 */
public class AWSMessagingService {

    /**
     * Stays null if construction throws, so getInstance tries again on its next call.
     */
    private static AWSMessagingService instance = null;
    private final Context context;
    private String accessKey;
    private String secretKey;
    private String platformApplicationArn = "arn:aws:sns:eu-central-1:000000000000:app/GCM/sl-push-notification-google-acme";
    /**
     * Null until an endpoint is created or loaded from preferences; both topic methods do nothing
     * while it is null.
     */
    private String endPointArn;

    public static final String TAG = AWSMessagingService.class.getName();

    //Topics
    public static String HOTSELLER_TOPIC = "hotseller";
    public static String BOOSTER_TOPIC = "booster";
    public static String COLLECTION_TOPIC = "collection";
    public static String INFORMATION_TOPIC = "information";
    public static String POTENTIAL_TOPIC = "potential";
    public static String VMC_VMP_TOPIC = "vmp-vmc";

    /**
     * Maps the public topic names above to their SNS topic ARNs; subscribeToTopic ignores any name
     * not in this map.
     */
    Map<String, String> topic2ArnMap = new HashMap<>();


    /**
     * A failure in the constructor is printed and null is returned, so callers such as onNewToken
     * check for null before use.
     */
    public static final AWSMessagingService getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new AWSMessagingService(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    private AWSMessagingService(Context context) throws Exception {
        topic2ArnMap.put(HOTSELLER_TOPIC, "arn:aws:sns:eu-central-1:000000000000:sl-push-notification-hotseller-acme");
        topic2ArnMap.put(BOOSTER_TOPIC, "arn:aws:sns:eu-central-1:000000000000:sl-push-notification-booster-acme");
        topic2ArnMap.put(COLLECTION_TOPIC, "arn:aws:sns:eu-central-1:000000000000:sl-push-notification-collection-acme");
        topic2ArnMap.put(INFORMATION_TOPIC, "arn:aws:sns:eu-central-1:000000000000:sl-push-notification-information-acme");
        topic2ArnMap.put(POTENTIAL_TOPIC, "arn:aws:sns:eu-central-1:000000000000:sl-push-notification-potential-acme");
        topic2ArnMap.put(VMC_VMP_TOPIC, "arn:aws:sns:eu-central-1:000000000000:sl-push-notification-vmp-acme");
        // The context must be set before loadEndPointArn, which reads the preference file through
        // it.
        this.context = context;
        loadEndPointArn();
    }

    /**
     * Runs the token-based registration off the calling thread, using the device token stored by
     * WarehouseService.
     */
    public void registerWithSNS() {
        new RegisterWithSNSTask().execute();
    }

    /**
     * Makes its network calls on the calling thread. When no endpoint is known, one is created
     * first. The stored endpoint is then read back: a NotFoundException creates a new one, while a
     * changed token or an endpoint that is not enabled triggers an attribute update. Topic
     * subscription follows only if credentials were available.
     */
    public void registerWithSNS(String deviceToken) {

        boolean shouldCreateEndpoint = (endPointArn == null);
        boolean shouldSetAttributes = false;

        if (shouldCreateEndpoint) {
            createEndpoint(deviceToken);
            // Reset so the endpoint made here is not created again unless the lookup below reports
            // it missing.
            shouldCreateEndpoint = false;
        }

        AWSCredentials credentials = retrieveAWSCredentials();

        // Returning here also skips the topic subscription at the end.
        if (credentials == null)
            return;

        StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(credentials);

        final AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);

        snsClient.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));

        try {
            GetEndpointAttributesResult endpointAttributes = snsClient.getEndpointAttributes(
                    new GetEndpointAttributesRequest()
                            .withEndpointArn(endPointArn));
            // Example: after the token rotates, the stored Token differs from deviceToken, so the
            // endpoint is rewritten with the new token and Enabled set to true rather than
            // recreated.
            if (!endpointAttributes.getAttributes().get("Token").equals(deviceToken)
                    || !endpointAttributes.getAttributes().get("Enabled").equalsIgnoreCase("true")) {
                shouldSetAttributes = true;
            }

        } catch (NotFoundException nfe) {

            // The stored ARN points to an endpoint that no longer exists, so a fresh one replaces
            // it below.
            shouldCreateEndpoint = true;

        } catch (Exception exp) {

            // Any other lookup failure is only reported and leaves both flags false, so the
            // endpoint is neither recreated nor updated on this call.
            FirebaseCrashlytics.getInstance().log("E/"+TAG+"Failed to get endpoint attributes from AWS.");
            FirebaseCrashlytics.getInstance().recordException(exp);

        }

        if (shouldCreateEndpoint)
            createEndpoint(deviceToken);

        if (shouldSetAttributes)
            try {
                Map<String, String> attribs = new HashMap<String, String>();
                attribs.put("Token", deviceToken);
                attribs.put("Enabled", "true");

                snsClient.setEndpointAttributes(
                        new SetEndpointAttributesRequest()
                                .withEndpointArn(endPointArn)
                                .withAttributes(attribs));

            } catch (Exception exp) {

                FirebaseCrashlytics.getInstance().log("E/"+TAG+"Failed to set endpoint attributes in AWS.");
                FirebaseCrashlytics.getInstance().recordException(exp);
            }

        // Subscribe to pn topics if login data is stored
        if(WarehouseService.sharedInstance.loadLoginUser(context)!=null &&
                WarehouseService.sharedInstance.loadLoginPass(context)!=null) {
            WarehouseService.subscribeToPNTopics(context);
        }
    }

    /**
     * Creates the endpoint from the device token under the fixed platform application ARN, then
     * saves the returned ARN in the field and in preferences. On failure the event goes to
     * Crashlytics and endPointArn keeps its old value.
     */
    public void createEndpoint(String deviceToken) {

        try {
            AWSCredentials credentials = retrieveAWSCredentials();

            if (credentials == null)
                return;

            StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(credentials);

            AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);

            snsClient.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));

            CreatePlatformEndpointRequest createPlatformEndpointRequest = new CreatePlatformEndpointRequest();
            createPlatformEndpointRequest.setCustomUserData("");
            createPlatformEndpointRequest.setToken(deviceToken);
            createPlatformEndpointRequest.setPlatformApplicationArn(platformApplicationArn);

            CreatePlatformEndpointResult platformEndpointResult = snsClient.createPlatformEndpoint(createPlatformEndpointRequest);

            this.saveEndPointArn(platformEndpointResult.getEndpointArn());
        }
        catch (Exception exp) {

            FirebaseCrashlytics.getInstance().log("E/"+TAG+"Failed to create endpoint on AWS.");
            FirebaseCrashlytics.getInstance().recordException(exp);
        }
    }

    /**
     * Returns silently without an endpoint or for an unknown topic; otherwise the subscription ARN
     * is saved only once the background task succeeds.
     */
    public void subscribeToTopic(String topic) {

        if (endPointArn == null || topic2ArnMap.get(topic) == null) {
            return;
        }

        new SubscribeToTopicTask(topic).execute();

    }

    /**
     * Only topics with a saved subscription ARN are unsubscribed; the task reads that ARN again in
     * the background.
     */
    public void unsubscribeFromTopic(String topic) {

        if (endPointArn == null) {
            return;
        }

        String subArn = this.loadTopicSubscriptionArn(topic);

        if (subArn != null) {
            final UnSubscribeFromTopicTask unsubscribeTask = new UnSubscribeFromTopicTask(topic);
            unsubscribeTask.execute();
        }
    }

    private void saveEndPointArn(String endPointArn) {
        this.endPointArn = endPointArn;
        SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("EndPointArn", endPointArn);
        // commit writes synchronously, so the ARN is on disk before createEndpoint returns.
        editor.commit();
    }

    private void loadEndPointArn() {
        SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        this.endPointArn = sharedPref.getString("EndPointArn", null);
    }

    /**
     * The key is the topic name plus a fixed suffix; for example, "booster" becomes
     * "boosterSubsciptionArn". Passing null removes the entry, which is how a finished unsubscribe
     * is recorded.
     */
    private void saveTopicSubscriptionArn(String topic, String subscriptionArn) {
        SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(topic+"SubsciptionArn", subscriptionArn);
        editor.commit();
    }

    private String loadTopicSubscriptionArn(String topic) {
        SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString(topic+"SubsciptionArn", null);
    }

    /**
     * Reaches the singleton through getInstance rather than the enclosing object, and does nothing
     * if no device token has been saved yet.
     */
    private class RegisterWithSNSTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            String registrationToken = WarehouseService.sharedInstance.loadDeviceToken(context);

            if (registrationToken != null) {
                getInstance(context).registerWithSNS(registrationToken);
            }

            return null;
        }
    }

    private class SubscribeToTopicTask extends AsyncTask<Void, Void, SubscribeResult> {

        private final String topic;

        SubscribeToTopicTask(String topic) {
            this.topic = topic;
        }

        @Override
        protected SubscribeResult doInBackground(Void... voids) {

            try {
                AWSCredentials credentials = retrieveAWSCredentials();

                if (credentials == null)
                    return null;

                StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(credentials);

                AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);

                snsClient.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));

                // The endpoint ARN is the subscriber with protocol "application", so messages
                // published to the topic are pushed to this device's endpoint.
                return snsClient.subscribe(topic2ArnMap.get(topic), "application", endPointArn);

            } catch (Exception exp) {

                FirebaseCrashlytics.getInstance().log("E/"+TAG+"Failed to subscribe to topic: "+topic);
                FirebaseCrashlytics.getInstance().recordException(exp);

            }
            return null;
        }

        /**
         * Runs on the main thread; a null result from a failure or from missing credentials leaves
         * the stored subscription ARN unchanged.
         */
        @Override
        protected void onPostExecute(SubscribeResult result) {
            if (result != null) {
                saveTopicSubscriptionArn(topic,result.getSubscriptionArn());
            }
        }
    }

    private class UnSubscribeFromTopicTask extends AsyncTask<Void, Void, Boolean> {
        private final String topic;

        UnSubscribeFromTopicTask(String topic) {
            this.topic = topic;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;

            try {
                AWSCredentials credentials = retrieveAWSCredentials();

                if (credentials == null)
                    return result;

                StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(credentials);

                AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);

                snsClient.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));

                snsClient.unsubscribe(loadTopicSubscriptionArn(topic));
                result = true;
            }catch (Exception exp) {

                FirebaseCrashlytics.getInstance().log("E/"+TAG+"Failed to unsubscribe from topic: "+topic);
                FirebaseCrashlytics.getInstance().recordException(exp);

            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the saved ARN only after a successful unsubscribe, so a failed attempt can be
            // repeated later.
            if (result){
                saveTopicSubscriptionArn(topic, null);
            }
        }
    }

    /**
     * Builds new session credentials on every call and returns null when no usable Cognito token
     * can be obtained or when the exchange fails.
     */
    private AWSCredentials retrieveAWSCredentials() {

        String identityID = WarehouseService.sharedInstance.loadCognitoIdentityID(context);

        String identityToken = WarehouseService.sharedInstance.loadCognitoIdentityToken(context);

        // A missing ID or token, or a JWT that has expired beyond a 10-second leeway, triggers one
        // refresh through the app server. If the reloaded values are still unusable, null is
        // returned.
        if (identityID == null
                || identityToken == null
                || new JWT(identityToken).isExpired(10)) {

            //Call the token refresh
            this.retrieveAWSCognitoIdentities();

            identityID = WarehouseService.sharedInstance.loadCognitoIdentityID(context);

            identityToken = WarehouseService.sharedInstance.loadCognitoIdentityToken(context);

            if (identityID == null
                    || identityToken == null
                    || new JWT(identityToken).isExpired(10))
                return null;

        }

        try {
            // Anonymous credentials suffice here because the Cognito token placed in the logins
            // map authenticates the GetCredentialsForIdentity call.
            final AnonymousAWSCredentials awsCredentials = new AnonymousAWSCredentials();

            AmazonCognitoIdentityClient amazonCognitoIdentityClient = new AmazonCognitoIdentityClient(awsCredentials);

            amazonCognitoIdentityClient.setRegion(Region.getRegion(Regions.EU_CENTRAL_1.getName()));

            final Map<String, String> logins = new HashMap<>();

            // The key "cognito-identity.amazonaws.com" marks the token as one issued by Cognito
            // Identity itself for this identity ID.
            logins.put("cognito-identity.amazonaws.com", identityToken);

            final GetCredentialsForIdentityRequest credentialsForIdentityRequest = new GetCredentialsForIdentityRequest();
            credentialsForIdentityRequest.withIdentityId(identityID);
            credentialsForIdentityRequest.setLogins(logins);

            GetCredentialsForIdentityResult credentialsForIdentityResult = amazonCognitoIdentityClient.getCredentialsForIdentity(credentialsForIdentityRequest);

            String accessKey = credentialsForIdentityResult.getCredentials().getAccessKeyId();
            String secretKey = credentialsForIdentityResult.getCredentials().getSecretKey();
            String sessionToken = credentialsForIdentityResult.getCredentials().getSessionToken();

            // The session token is included because the temporary access key is not accepted
            // without it.
            return new BasicSessionCredentials(accessKey, secretKey, sessionToken);
        } catch (Exception exp) {

            Log.e(TAG, "AWS credentials request failed.", exp);

            return null;
        }
    }

    /**
     * Posts the stored login user and password as a form to the app server's Cognito token URL. On
     * HTTP 200, WarehouseService decodes the response, and retrieveAWSCredentials then reloads the
     * identity values. Without login data, on any other status code or on an exception, nothing is
     * decoded.
     */
    private void retrieveAWSCognitoIdentities() {

        String loginUser = WarehouseService.sharedInstance.loadLoginUser(context);
        String loginPassword = WarehouseService.sharedInstance.loadLoginPass(context);

        if (loginUser == null || loginPassword == null) { return;  }

        String userName = "loginuser="+formEncode(loginUser);
        String password = "loginpass="+formEncode(loginPassword);

        String data = userName+"&"+password;

        // This is the length in bytes. Because formEncode output and the keys are plain ASCII, it
        // equals the character count; for example, "loginuser=a+b&loginpass=x" gives 25.
        int datalen = data.getBytes().length;
        String datalenStr = String.valueOf(datalen);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(context) + WarehouseService.urlCognitoIdentityToken);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", datalenStr);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
            conn.setDoOutput(true);

            OutputStream stream = new BufferedOutputStream(conn.getOutputStream());
            stream.write(data.getBytes());
            stream.flush();
            stream.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                WarehouseService.sharedInstance.decodeCognitoIdentitiesResponse(context, conn.getInputStream());
            }

        }catch (Exception exp) {
            Log.e(TAG, "Identity token request failed.", exp);
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the IllegalStateException is not
     * expected in practice. For example, "a b&c" encodes as "a+b%26c".
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
