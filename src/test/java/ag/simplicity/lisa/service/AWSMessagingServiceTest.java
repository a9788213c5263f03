/*
 * Tests push registration end to end under Robolectric. Each test logs in through the real login
 * screen and hands a device token to PushNotificationService on a separate thread. It then polls
 * shared preferences until subscription ARNs appear for the expected topics. The assertions
 * compare the endpoint ARN stored under "EndPointArn", and the per-topic ARNs stored under the
 * topic name plus "SubsciptionArn", with the endpoints and subscriptions the server reports at
 * /admin/aws. That JSON is fetched again on every helper call, so each assertion sees the server's
 * current state.
 */
package ag.simplicity.lisa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** J20 push registration: a device token becomes an SNS endpoint at the AWS stand-in with the topics the user may get. */
@RunWith(RobolectricTestRunner.class)
public class AWSMessagingServiceTest {

    /**
     * Topics every user in these tests is subscribed to; the first test expects exactly these
     * three for its user and nothing else.
     */
    private static final List<String> FOR_EVERYBODY = Arrays.asList(AWSMessagingService.COLLECTION_TOPIC,
            AWSMessagingService.INFORMATION_TOPIC, AWSMessagingService.POTENTIAL_TOPIC);

    private final Context context = RuntimeEnvironment.getApplication();
    private final WarehouseService service = WarehouseService.sharedInstance;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        // Also runs before each test, so a singleton left by an earlier test class cannot leak its
        // context or endpoint into this one.
        forgetMessagingService();
        service.saveUpdateInfo(context);
        service.checkUpdateForToday(context); // today's update check is done: no update dialog
    }

    /** The singleton keeps the context and endpoint of the test that made it, which the next test's Application lacks. */
    @After
    public void forgetMessagingService() throws Exception {
        // Reflection on the private static field; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp.
        Field instance = AWSMessagingService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static; the next getInstance call then works
        // with this test's context.
        instance.set(null, null);
    }

    @Test
    public void aLoginFollowedByATokenLeavesTheEndpointAndTheAuthorizedSubscriptions() throws Exception {
        logInOnTheLoginScreen("otto.order", "Otto2024!");
        // A random suffix keeps this token distinct from any token an earlier test registered, so
        // the token checks below match only this registration.
        String token = "fcm-" + UUID.randomUUID();
        // The worker is not joined; the wait below polls preferences instead, because registration
        // continues asynchronously after onNewToken.
        newToken(token);
        Host.waitFor(() -> subscribed(FOR_EVERYBODY));

        assertEquals(token, service.loadDeviceToken(context));
        JSONObject aws = aws();
        String endpoint = prefs().getString("EndPointArn", null);
        // The stored ARN keys the server's endpoints map; getJSONObject throws if the server has
        // no such endpoint, which fails the test.
        assertEquals(token, aws.getJSONObject("endpoints").getJSONObject(endpoint).getString("Token"));
        // order and outfit only: no hotseller, booster or portal news
        assertEquals(topicArns(FOR_EVERYBODY), subscribedTopics(aws, endpoint));
        for (String topic : FOR_EVERYBODY) {
            assertTrue(aws.getJSONObject("subscriptions").has(subscriptionArn(topic)));
        }
        // No stored subscription ARN means the app never subscribed this user to hotseller.
        assertNull(subscriptionArn(AWSMessagingService.HOTSELLER_TOPIC));
    }

    @Test
    public void aTokenBeforeTheLoginIsKeptUntilTheLoginRegistersIt() throws Exception {
        String token = "fcm-" + UUID.randomUUID();
        newToken(token);
        // Before login the token is only stored; the next assertion checks that no endpoint was
        // created yet.
        Host.waitFor(() -> token.equals(service.loadDeviceToken(context)));
        assertNull(prefs().getString("EndPointArn", null));

        logInOnTheLoginScreen("bea.buyer", "Bea2024!");
        // All six topics, since this user's authorizations cover every topic group.
        List<String> all = Arrays.asList(AWSMessagingService.COLLECTION_TOPIC, AWSMessagingService.INFORMATION_TOPIC,
                AWSMessagingService.POTENTIAL_TOPIC, AWSMessagingService.HOTSELLER_TOPIC,
                AWSMessagingService.BOOSTER_TOPIC, AWSMessagingService.VMC_VMP_TOPIC);
        Host.waitFor(() -> subscribed(all));
        String endpoint = prefs().getString("EndPointArn", null);
        assertEquals(token, aws().getJSONObject("endpoints").getJSONObject(endpoint).getString("Token"));
        assertEquals(topicArns(all), subscribedTopics(aws(), endpoint));
    }

    @Test
    public void aLostEndpointIsCreatedAgainAndARevokedAuthorizationEndsItsTopics() throws Exception {
        // Creates the user on the server with five authorizations, including buyer, which later
        // brings hotseller and booster.
        Host.post(service.loadB2BSServerURL(context) + "/admin/user", "{\"user\":\"sina.sub\",\"password\":\"Sina2024!\","
                + "\"authorizations\":{\"order\":true,\"buyer\":true,\"outfit\":true,\"vmc\":true,\"l2c\":true}}");
        // An endpoint SNS no longer knows, and a login stored without its Cognito identity (it is fetched again)
        String lost = "arn:aws:sns:eu-central-1:000000000000:endpoint/GCM/sl-push-notification-google-acme/gone";
        // Written before login so the app starts with an endpoint ARN the server does not know.
        prefs().edit().putString("EndPointArn", lost).commit();
        logInOnTheLoginScreen("sina.sub", "Sina2024!");
        // Removing the stored identity after login forces registration to fetch it again; the
        // assertNotNull below checks that this happened.
        prefs().edit().remove("CognitoIdentityID").remove("CognitoIdentityToken").commit();
        newToken("fcm-" + UUID.randomUUID());
        // Only the two buyer topics are awaited, as they appear only if registration succeeded
        // after the lost endpoint was replaced.
        Host.waitFor(() -> subscribed(Arrays.asList(AWSMessagingService.HOTSELLER_TOPIC, AWSMessagingService.BOOSTER_TOPIC)));
        String endpoint = prefs().getString("EndPointArn", null);
        assertNotEquals(lost, endpoint);
        assertTrue(aws().getJSONObject("endpoints").has(endpoint));
        assertNotNull(service.loadCognitoIdentityToken(context));

        // A new token keeps the endpoint and replaces its token there
        String second = "fcm-" + UUID.randomUUID();
        // join waits for onNewToken to return, so the assertions right after it require the token
        // update to finish inside that call.
        newToken(second).join();
        assertEquals(second, aws().getJSONObject("endpoints").getJSONObject(endpoint).getString("Token"));
        assertEquals(endpoint, prefs().getString("EndPointArn", null));

        // The buyer authorization is revoked: the main screen's check on resume unsubscribes hotseller and booster
        Host.post(service.loadB2BSServerURL(context) + "/admin/user", "{\"user\":\"sina.sub\",\"authorizations\":{\"buyer\":false}}");
        // setup() drives the activity through create, start and resume, which triggers the
        // authorization check.
        Robolectric.buildActivity(MainBottomMenuActivity.class).setup();
        String vmp = AWSMessagingService.getInstance(context).topic2ArnMap.get(AWSMessagingService.VMC_VMP_TOPIC);
        // its last call (re)subscribes the portal news
        Host.waitFor(() -> subscriptionArn(AWSMessagingService.HOTSELLER_TOPIC) == null
                && subscriptionArn(AWSMessagingService.BOOSTER_TOPIC) == null && vmp.equals(lastSnsCall().optString("TopicArn")));
        // The server's current subscriptions for the endpoint: the three common topics plus portal
        // news, with hotseller and booster gone.
        Set<String> left = subscribedTopics(aws(), endpoint);
        assertEquals(topicArns(Arrays.asList(AWSMessagingService.COLLECTION_TOPIC, AWSMessagingService.INFORMATION_TOPIC,
                AWSMessagingService.POTENTIAL_TOPIC, AWSMessagingService.VMC_VMP_TOPIC)), left);
    }

    /** Types the credentials into the login screen and signs in, as a user does. */
    private void logInOnTheLoginScreen(String user, String password) throws Exception {
        // setup() runs the login screen up to resumed, so its views exist before text is entered.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText(user);
        ((TextView) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.btnSignIn).performClick();
        // Done once the login screen starts another activity; which activity it starts is not
        // checked.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    /** Firebase hands a new token to the service on its own worker thread. */
    private Thread newToken(String token) {
        // A fresh service instance for each token, created as the system would create it.
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();
        // Running on its own thread mirrors Firebase; callers either join the returned thread or
        // poll for its effects.
        Thread worker = new Thread(() -> push.onNewToken(token));
        worker.start();
        return worker;
    }

    private SharedPreferences prefs() {
        // The same preference file the app writes, so test reads see the app's stored ARNs and
        // identity.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private String subscriptionArn(String topic) {
        // The key is the topic name plus the suffix spelled exactly as here; any other spelling
        // reads null.
        return prefs().getString(topic + "SubsciptionArn", null);
    }

    private boolean subscribed(List<String> topics) {
        // allMatch is true for an empty list, so a wait on no topics ends at once.
        return topics.stream().allMatch(topic -> subscriptionArn(topic) != null);
    }

    /**
     * Looks up each topic's ARN in the singleton's map; the TreeSet lets the result be compared
     * with subscribedTopics regardless of order.
     */
    private Set<String> topicArns(List<String> topics) {
        Set<String> arns = new TreeSet<>();
        for (String topic : topics) {
            arns.add(AWSMessagingService.getInstance(context).topic2ArnMap.get(topic));
        }
        return arns;
    }

    /**
     * Keeps every subscription whose Endpoint equals the given ARN, so a null endpoint throws a
     * NullPointerException.
     */
    private static Set<String> subscribedTopics(JSONObject aws, String endpoint) throws Exception {
        Set<String> topics = new TreeSet<>();
        JSONObject subscriptions = aws.getJSONObject("subscriptions");
        for (Iterator<String> arns = subscriptions.keys(); arns.hasNext(); ) {
            JSONObject subscription = subscriptions.getJSONObject(arns.next());
            if (endpoint.equals(subscription.getString("Endpoint"))) {
                topics.add(subscription.getString("TopicArn"));
            }
        }
        return topics;
    }

    private JSONObject lastSnsCall() {
        try {
            JSONArray calls = aws().getJSONArray("calls");
            // Scans from newest to oldest, so the first "sns" entry found is the most recent SNS
            // call.
            for (int i = calls.length() - 1; i >= 0; i--) {
                if ("sns".equals(calls.getJSONObject(i).getString("service"))) {
                    return calls.getJSONObject(i).getJSONObject("params");
                }
            }
            // No SNS call yet: optString on the empty object returns "", which keeps the caller's
            // wait polling.
            return new JSONObject();
        } catch (Exception e) {
            // Wrapped as an AssertionError so the method can be used inside a waitFor lambda
            // without a checked exception.
            throw new AssertionError(e);
        }
    }

    /** What the AWS stand-in holds: {"endpoints": {arn: attributes}, "subscriptions": {arn: ...}, "calls": [...]}. */
    private JSONObject aws() throws Exception {
        try (InputStream in = new URL(service.loadB2BSServerURL(context) + "/admin/aws").openStream()) {
            // The "\\A" delimiter makes the whole response one token; the try-with-resources
            // closes the stream.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
