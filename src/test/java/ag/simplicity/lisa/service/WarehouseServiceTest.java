package ag.simplicity.lisa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.model.ProductColor;
import ag.simplicity.lisa.model.ProductSize;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;

/** The data layer against the backend stand-in (users and products in stubs/server/data.json). */
@RunWith(RobolectricTestRunner.class)
public class WarehouseServiceTest {

    private final WarehouseService service = WarehouseService.sharedInstance;
    private final Context context = RuntimeEnvironment.getApplication();

    private HttpURLConnection login(String user, String password) throws Exception {
        String url = service.loadB2BSServerURL(context) + WarehouseService.urlLoginServiceConstant;
        return Host.post(url, "loginuser=" + user + "&loginpass=" + service.retrieveHashedPassword(password)
                + "&appName=LISA&appVersion=4.1.5&appBuild=91&osName=Android&osVersion=35&deviceModel=robolectric");
    }

    private void storeLogin(String user, String password) {
        service.saveLoginUser(context, user);
        service.saveLoginPass(context, service.retrieveHashedPassword(password));
    }

    @Test
    public void loginAnswerStoresTheUsersAuthorizations() throws Exception {
        HttpURLConnection connection = login("otto.order", "Otto2024!");
        assertEquals(200, connection.getResponseCode());
        service.decodeLoginResponse(context, connection.getInputStream());
        assertTrue(service.loadOrderAuthorization(context));
        assertTrue(service.loadOutfitAuthorization(context));
        assertFalse(service.loadBuyerAuthorization(context));
        assertFalse(service.loadVmcAuthorization(context));
        assertFalse(service.loadL2CAuthorization(context));
        assertEquals("AT", service.loadPartnerCountryCodeAttribute(context));

        // Logging out forgets what the login stored
        service.deleteLoginData(context);
        assertFalse(service.loadOrderAuthorization(context));
    }

    @Test
    public void standInAcceptsTheHashedPasswordOnly() throws Exception {
        assertEquals(200, login("erika.muster", "Erika2024!").getResponseCode());
        assertEquals(403, login("erika.muster", "erika2024!").getResponseCode());
        assertEquals(service.retrieveHashedPassword(WarehouseService.DEFAULT_PASS), service.getDefaultPassword());
    }

    @Test
    public void searchFillsTheProductListInPlace() throws Exception {
        storeLogin("erika.muster", "Erika2024!");
        java.util.List<Product> shown = service.getProductList();
        HttpURLConnection connection = Host.post(service.loadB2BSServerURL(context)
                + WarehouseService.urlProductSearchServiceConstant, service.getStatisticData(context) + "&searchTerm=blouse");
        assertEquals(200, connection.getResponseCode());
        service.decodeSearchResponse(connection.getInputStream());
        assertTrue(service.getProductList().size() > 0);
        for (Product product : service.getProductList()) {
            assertTrue(product.getName().toLowerCase().contains("blouse"));
        }
        assertTrue(shown == service.getProductList());

        // Without a stored login the stand-in refuses the request
        service.deleteLoginData(context);
        assertEquals(401, Host.post(service.loadB2BSServerURL(context) + WarehouseService.urlProductSearchServiceConstant,
                service.getStatisticData(context) + "&searchTerm=blouse").getResponseCode());
    }

    @Test
    public void buyerErrorBodyDecodesToItsMessage() throws Exception {
        storeLogin("otto.order", "Otto2024!");
        HttpURLConnection connection = Host.post(service.loadB2BSServerURL(context)
                + WarehouseService.urlBuyerProductListServiceConstant, service.getStatisticData(context));
        assertEquals(403, connection.getResponseCode());
        assertEquals("No booster access for this user", WarehouseService.decodeBuyerRequestError(connection.getErrorStream()));
        assertEquals("", WarehouseService.decodeBuyerRequestError(null));
    }

    @Test
    public void repeatedOrderIsCaughtByIsMultiOrder() {
        Product product = new Product();
        product.setCode("10234501");
        ProductColor color = new ProductColor();
        color.setCode("100");
        ProductSize size36 = new ProductSize();
        size36.setCode("S36");
        ProductSize size38 = new ProductSize();
        size38.setCode("S38");
        service.selectProduct(product);
        service.selectColor(color);
        service.selectSize(size36);
        assertFalse(WarehouseService.isMultiOrder(context));
        WarehouseService.updateOrderHistory(context);
        assertTrue(WarehouseService.isMultiOrder(context));
        service.selectSize(size38);
        assertFalse(WarehouseService.isMultiOrder(context));
    }
}
