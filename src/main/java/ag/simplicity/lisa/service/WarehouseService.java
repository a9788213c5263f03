package ag.simplicity.lisa.service;

import ag.simplicity.lisa.R;
import ag.simplicity.lisa.model.BuyerProduct;
import ag.simplicity.lisa.model.Outfit;
import ag.simplicity.lisa.model.OutfitProduct;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.model.ProductColor;
import ag.simplicity.lisa.model.ProductGroup;
import ag.simplicity.lisa.model.ProductSize;
import ag.simplicity.lisa.util.BuyerRequestType;
import ag.simplicity.lisa.util.InfoHelper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Data layer of the app: the stored login and settings (in the preference file named by
 * R.string.preference_file_key), the B2B endpoint paths, the decoders of the server's JSON
 * answers, the lists they fill and the current product selection.
 *
 * The lists are never null. Adapters keep them by reference, so the decoders clear and refill them
 * in place; the outfit list is replaced instead (OutfitFragment hands the new one to its adapter).
 * Members taking a Context accept null and then use the last application context seen.
 */
public class WarehouseService {

	public static final WarehouseService sharedInstance = new WarehouseService();

	// B2B endpoints, appended to loadB2BSServerURL
	public static final String urlLoginServiceConstant = "/api/b2b/login";
	public static final String urlCognitoIdentityToken = "/api/b2b/cognito/token";
	public static final String urlChangePasswordServiceConstant = "/api/b2b/password/change";
	public static final String urlStatisticServiceConstant = "/api/b2b/statistic";
	public static final String urlProductSearchServiceConstant = "/api/b2b/products/search";
	public static final String urlProductScanServiceConstant = "/api/b2b/products/scan";
	public static final String urlProductDetailServiceConstant = "/api/b2b/products/detail";
	public static final String urlOutfitServiceConstant = "/api/b2b/outfits";
	public static final String urlProductOrderServiceConstant = "/api/b2b/orders";
	public static final String urlProductL2CPayServiceConstant = "/api/b2b/orders/l2c/pay";
	public static final String urlBuyerProductListServiceConstant = "/api/b2b/buyer/products";
	public static final String urlBuyerProductGroupServiceConstant = "/api/b2b/buyer/productgroups";
	// The next three are prefixes: the query, group id or product id is appended to them.
	public static final String urlBuyerProductSearchServiceConstant = "/api/b2b/buyer/search/";
	public static final String urlBuyerProductGroupSearchServiceConstant = "/api/b2b/buyer/productgroup/";
	public static final String urlBuyerProductDetailServiceConstant = "/api/b2b/buyer/product/";
	public static final String urlBuyerProductOrderServiceConstant = "/api/b2b/buyer/orders";

	public static final String xApiKeyConstant = "3f1c9a7e-lisa-opus-b2b";

	// Keys of the push notification data
	public static final String NOTIFICATION_BADGE_KEY = "nc";
	public static final String NOTIFICATION_TOPIC_KEY = "nt";
	public static final String NOTIFICATION_PAYLOAD_KEY = "np";

	public static final String DEFAULT_PASS = "start123";

	public static final String currencyConstant = "EUR";
	public static final String tradeIdConstant = FlavorConstants.TradeID;
	public static final String imagePathReplacementKeyConstant = "{size}";

	// Preference keys
	private static final String LOGIN_USER_KEY = "LoginUser";
	private static final String LOGIN_PASS_KEY = "LoginPass";
	private static final String B2B_SERVER_URL_KEY = "B2BServerURL";
	private static final String DEVICE_TOKEN_KEY = "DeviceToken";
	private static final String COGNITO_IDENTITY_ID_KEY = "CognitoIdentityID";
	private static final String COGNITO_IDENTITY_TOKEN_KEY = "CognitoIdentityToken";
	private static final String ORDER_AUTHORIZATION_KEY = "OrderAuthorization";
	private static final String BUYER_AUTHORIZATION_KEY = "BuyerAuthorization";
	private static final String OUTFIT_AUTHORIZATION_KEY = "OutfitAuthorization";
	private static final String VMC_AUTHORIZATION_KEY = "VmcAuthorization";
	private static final String L2C_AUTHORIZATION_KEY = "L2CAuthorization";
	private static final String CUSTOMER_EMPLOYEE_NAME_KEY = "CustomerEmployeeName";
	private static final String PARTNER_COUNTRY_CODE_KEY = "PartnerCountryCode";
	private static final String AUTH_KEY = "AuthKey";
	private static final String NEWS_BADGE_KEY = "News_badge";
	private static final String APP_VERSION_KEY = "AppVersion";
	private static final String APP_BUILD_KEY = "AppBuild";
	private static final String UPDATE_CHECK_DAY_KEY = "UpdateCheckDay";
	private static final String ORDER_HISTORY_KEY = "OrderHistory";

	private static final String DAY_PATTERN = "yyyyMMdd";
	private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd";

	private volatile Context appContext;

	private volatile List<Product> productList = new ArrayList<>();
	private final List<BuyerProduct> buyerProductList = new ArrayList<>();
	private final List<BuyerProduct> buyerSearchProductList = new ArrayList<>();
	private final List<BuyerProduct> productGroupSearchList = new ArrayList<>();
	private final List<ProductGroup> productGroupList = new ArrayList<>();
	private volatile List<Outfit> outfitList = new ArrayList<>();

	/**
	 * Title of the buyer product list, "" until the server sends one.
	 */
	public String buyerListTitle = "";

	private volatile Product selectedProduct;
	private volatile ProductColor selectedColor;
	private volatile ProductSize selectedSize;

	private WarehouseService() {
	}

	//region Preferences

	/**
	 * Returns the app's preference file, or null when no context was ever given.
	 */
	private SharedPreferences preferences(Context context) {
		if (context != null) {
			Context applicationContext = context.getApplicationContext();
			appContext = applicationContext != null ? applicationContext : context;
		}
		Context ctx = context != null ? context : appContext;
		if (ctx == null) {
			return null;
		}
		return ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	private String loadString(Context context, String key, String defaultValue) {
		SharedPreferences sharedPref = preferences(context);
		return sharedPref != null ? sharedPref.getString(key, defaultValue) : defaultValue;
	}

	private void saveString(Context context, String key, String value) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref != null) {
			sharedPref.edit().putString(key, value).commit();
		}
	}

	private boolean loadBoolean(Context context, String key) {
		SharedPreferences sharedPref = preferences(context);
		return sharedPref != null && sharedPref.getBoolean(key, false);
	}

	public String loadLoginUser(Context context) {
		return loadString(context, LOGIN_USER_KEY, null);
	}

	public void saveLoginUser(Context context, String user) {
		saveString(context, LOGIN_USER_KEY, user);
	}

	/**
	 * The stored value is the hashed password.
	 */
	public String loadLoginPass(Context context) {
		return loadString(context, LOGIN_PASS_KEY, null);
	}

	public void saveLoginPass(Context context, String hashedPassword) {
		saveString(context, LOGIN_PASS_KEY, hashedPassword);
	}

	/**
	 * Removes the login credentials and everything the login answer stored. Device token, SNS data
	 * and server URL are kept.
	 */
	public void deleteLoginData(Context context) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref != null) {
			sharedPref.edit()
					.remove(LOGIN_USER_KEY)
					.remove(LOGIN_PASS_KEY)
					.remove(ORDER_AUTHORIZATION_KEY)
					.remove(BUYER_AUTHORIZATION_KEY)
					.remove(OUTFIT_AUTHORIZATION_KEY)
					.remove(VMC_AUTHORIZATION_KEY)
					.remove(L2C_AUTHORIZATION_KEY)
					.remove(CUSTOMER_EMPLOYEE_NAME_KEY)
					.remove(PARTNER_COUNTRY_CODE_KEY)
					.remove(AUTH_KEY)
					.remove(COGNITO_IDENTITY_ID_KEY)
					.remove(COGNITO_IDENTITY_TOKEN_KEY)
					.commit();
		}
	}

	/**
	 * Loader and saver share one key. Without a saved URL the flavor's server is used.
	 */
	public String loadB2BSServerURL(Context context) {
		return loadString(context, B2B_SERVER_URL_KEY, FlavorConstants.ServerURL);
	}

	public void saveB2BServerURL(Context context, String url) {
		saveString(context, B2B_SERVER_URL_KEY, url);
	}

	public String loadDeviceToken(Context context) {
		return loadString(context, DEVICE_TOKEN_KEY, null);
	}

	public void saveDeviceToken(Context context, String token) {
		saveString(context, DEVICE_TOKEN_KEY, token);
	}

	public String loadCognitoIdentityID(Context context) {
		return loadString(context, COGNITO_IDENTITY_ID_KEY, null);
	}

	public String loadCognitoIdentityToken(Context context) {
		return loadString(context, COGNITO_IDENTITY_TOKEN_KEY, null);
	}

	public boolean loadOrderAuthorization(Context context) {
		return loadBoolean(context, ORDER_AUTHORIZATION_KEY);
	}

	public boolean loadBuyerAuthorization(Context context) {
		return loadBoolean(context, BUYER_AUTHORIZATION_KEY);
	}

	public boolean loadOutfitAuthorization(Context context) {
		return loadBoolean(context, OUTFIT_AUTHORIZATION_KEY);
	}

	public boolean loadVmcAuthorization(Context context) {
		return loadBoolean(context, VMC_AUTHORIZATION_KEY);
	}

	public boolean loadL2CAuthorization(Context context) {
		return loadBoolean(context, L2C_AUTHORIZATION_KEY);
	}

	public String loadCustomerEmployeeName(Context context) {
		return loadString(context, CUSTOMER_EMPLOYEE_NAME_KEY, "");
	}

	public String loadPartnerCountryCodeAttribute(Context context) {
		return loadString(context, PARTNER_COUNTRY_CODE_KEY, "");
	}

	public int loadNewsBadge(Context context) {
		SharedPreferences sharedPref = preferences(context);
		return sharedPref != null ? sharedPref.getInt(NEWS_BADGE_KEY, 0) : 0;
	}

	public synchronized void increaseNewsBadgeCount(Context context, int count) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref != null) {
			sharedPref.edit().putInt(NEWS_BADGE_KEY, sharedPref.getInt(NEWS_BADGE_KEY, 0) + count).commit();
		}
	}

	public synchronized void resetNewsBadgeCount(Context context) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref != null) {
			sharedPref.edit().putInt(NEWS_BADGE_KEY, 0).commit();
		}
	}

	/**
	 * False on the first start and on the first start after an update, until saveUpdateInfo runs.
	 */
	public boolean isUpdated(Context context) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref == null) {
			return true;
		}
		return sharedPref.getInt(APP_BUILD_KEY, 0) == InfoHelper.retrieveAppBuild()
				&& InfoHelper.retrieveAppVersion().equals(sharedPref.getString(APP_VERSION_KEY, null));
	}

	public void saveUpdateInfo(Context context) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref != null) {
			sharedPref.edit()
					.putInt(APP_BUILD_KEY, InfoHelper.retrieveAppBuild())
					.putString(APP_VERSION_KEY, InfoHelper.retrieveAppVersion())
					.commit();
		}
	}

	/**
	 * True at most once per day: the first call of a day records the day and returns true.
	 */
	public synchronized boolean checkUpdateForToday(Context context) {
		SharedPreferences sharedPref = preferences(context);
		if (sharedPref == null) {
			return false;
		}
		String today = new SimpleDateFormat(DAY_PATTERN, Locale.US).format(new Date());
		if (today.equals(sharedPref.getString(UPDATE_CHECK_DAY_KEY, null))) {
			return false;
		}
		sharedPref.edit().putString(UPDATE_CHECK_DAY_KEY, today).commit();
		return true;
	}

	//endregion

	//region Credentials and request data

	/**
	 * Lower-case hex of the SHA-1 of the UTF-8 text, e.g. used as a cache file name. "" for null.
	 */
	public static String SHA1(String text) {
		if (text == null) {
			return "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The password as it is sent to the server and stored: its SHA-1 hex.
	 */
	public String retrieveHashedPassword(String password) {
		return SHA1(password);
	}

	public String getDefaultPassword() {
		return retrieveHashedPassword(DEFAULT_PASS);
	}

	/**
	 * Form fields that start every B2B request body: the stored login and the app and device
	 * data, the same fields as the login request.
	 */
	public String getStatisticData(Context context) {
		return "loginuser=" + formEncode(loadLoginUser(context))
				+ "&loginpass=" + formEncode(loadLoginPass(context))
				+ "&appName=" + formEncode(InfoHelper.retrieveAppName())
				+ "&appVersion=" + formEncode(InfoHelper.retrieveAppVersion())
				+ "&appBuild=" + InfoHelper.retrieveAppBuild()
				+ "&osName=" + formEncode(InfoHelper.retrieveOSName())
				+ "&osVersion=" + formEncode(InfoHelper.retrieveOSVersion())
				+ "&deviceModel=" + formEncode(InfoHelper.retrieveDeviceModel());
	}

	/**
	 * Value of the X-Auth-Key header of product detail requests: the key of the last login answer,
	 * "" without one.
	 */
	public String retrieveAuthValue() {
		return loadString(null, AUTH_KEY, "");
	}

	private static String formEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	//endregion

	//region Decoders

	/**
	 * Stores the authorizations, names, country, auth key and (if sent) the Cognito identity of a
	 * login answer.
	 */
	public void decodeLoginResponse(Context context, InputStream stream) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));
		JSONObject authorizations = json.optJSONObject("authorizations");

		SharedPreferences sharedPref = preferences(context);
		if (sharedPref == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(ORDER_AUTHORIZATION_KEY, authorizations != null && authorizations.optBoolean("order", false));
		editor.putBoolean(BUYER_AUTHORIZATION_KEY, authorizations != null && authorizations.optBoolean("buyer", false));
		editor.putBoolean(OUTFIT_AUTHORIZATION_KEY, authorizations != null && authorizations.optBoolean("outfit", false));
		editor.putBoolean(VMC_AUTHORIZATION_KEY, authorizations != null && authorizations.optBoolean("vmc", false));
		editor.putBoolean(L2C_AUTHORIZATION_KEY, authorizations != null && authorizations.optBoolean("l2c", false));
		editor.putString(CUSTOMER_EMPLOYEE_NAME_KEY, jsonString(json, "customerEmployeeName", ""));
		editor.putString(PARTNER_COUNTRY_CODE_KEY, jsonString(json, "partnerCountryCode", ""));
		editor.putString(AUTH_KEY, jsonString(json, "authKey", ""));

		JSONObject cognito = json.optJSONObject("cognito");
		if (cognito != null) {
			editor.putString(COGNITO_IDENTITY_ID_KEY, jsonString(cognito, "identityId", null));
			editor.putString(COGNITO_IDENTITY_TOKEN_KEY, jsonString(cognito, "token", null));
		}
		editor.commit();
	}

	public void decodeCognitoIdentitiesResponse(Context context, InputStream stream) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));

		SharedPreferences sharedPref = preferences(context);
		if (sharedPref != null) {
			sharedPref.edit()
					.putString(COGNITO_IDENTITY_ID_KEY, jsonString(json, "identityId", null))
					.putString(COGNITO_IDENTITY_TOKEN_KEY, jsonString(json, "token", null))
					.commit();
		}
	}

	/**
	 * True when the server confirms the change.
	 */
	public boolean decodeChangePasswordResponse(InputStream stream) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));
		return json.optBoolean("success", false);
	}

	/**
	 * Fills the product list from {"products":[...]}.
	 */
	public void decodeSearchResponse(InputStream stream) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));
		List<Product> products = new ArrayList<>();
		JSONArray array = json.optJSONArray("products");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				Product product = new Product();
				fillProduct(product, array.getJSONObject(i));
				products.add(product);
			}
		}
		refill(getProductList(), products);
	}

	/**
	 * The scanned product, or null when the answer holds no product code.
	 */
	public Product decodeScanResponse(InputStream stream) throws IOException, JSONException {
		Product product = decodeDetailResponse(stream);
		if (product.getCode() == null || product.getCode().isEmpty()) {
			return null;
		}
		return product;
	}

	public Product decodeDetailResponse(InputStream stream) throws IOException, JSONException {
		Product product = new Product();
		fillProduct(product, new JSONObject(readStream(stream)));
		return product;
	}

	/**
	 * Replaces the outfit list with the one of {"outfits":[...]}. A pager still showing the old list
	 * keeps it until it is handed the new one, so its item count cannot change under it.
	 */
	public void decodeOutfitResponse(InputStream stream) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));
		List<Outfit> outfits = new ArrayList<>();
		JSONArray array = json.optJSONArray("outfits");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject outfitJson = array.getJSONObject(i);
				Outfit outfit = new Outfit();
				outfit.setId(jsonString(outfitJson, "id", null));
				outfit.setName(jsonString(outfitJson, "name", ""));
				outfit.setImagePath(jsonString(outfitJson, "imagePath", null));

				JSONArray productArray = outfitJson.optJSONArray("products");
				if (productArray != null) {
					for (int j = 0; j < productArray.length(); j++) {
						JSONObject productJson = productArray.getJSONObject(j);
						OutfitProduct outfitProduct = new OutfitProduct();
						outfitProduct.setProductNumber(jsonString(productJson, "productNumber", null));
						outfitProduct.setColorCode(jsonString(productJson, "colorCode", null));
						outfit.getProducts().add(outfitProduct);
					}
				}
				outfits.add(outfit);
			}
		}
		outfitList = outfits;
	}

	/**
	 * Fills the list the request type belongs to from {"title":..., "products":[...]}; the title is
	 * kept only for the buyer product list.
	 */
	public void decodeBuyerSearchResponse(InputStream stream, BuyerRequestType requestType) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));
		List<BuyerProduct> products = new ArrayList<>();
		JSONArray array = json.optJSONArray("products");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				products.add(decodeBuyerProduct(array.getJSONObject(i)));
			}
		}

		switch (requestType) {
			case BuyerProductRequest:
				buyerListTitle = jsonString(json, "title", "");
				refill(buyerProductList, products);
				break;
			case ProductGroupQueryRequest:
				refill(productGroupSearchList, products);
				break;
			case BuyerSearchRequest:
				refill(buyerSearchProductList, products);
				break;
		}
	}

	/**
	 * Fills the product group list from {"productGroups":[...]}.
	 */
	public void decodeBuyerProductGroupResponse(InputStream stream) throws IOException, JSONException {
		JSONObject json = new JSONObject(readStream(stream));
		List<ProductGroup> groups = new ArrayList<>();
		JSONArray array = json.optJSONArray("productGroups");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject groupJson = array.getJSONObject(i);
				ProductGroup group = new ProductGroup();
				group.setId(jsonString(groupJson, "id", null));
				group.setName(jsonString(groupJson, "name", ""));
				groups.add(group);
			}
		}
		refill(productGroupList, groups);
	}

	public BuyerProduct decodeBuyerDetailResponse(InputStream stream) throws IOException, JSONException {
		return decodeBuyerProduct(new JSONObject(readStream(stream)));
	}

	/**
	 * The "detail" text of a buyer error answer {"title":..., "detail":...}; "" when the stream is
	 * null or holds no detail.
	 */
	public static String decodeBuyerRequestError(InputStream errorStream) {
		if (errorStream == null) {
			return "";
		}
		try {
			return jsonString(new JSONObject(readStream(errorStream)), "detail", "");
		} catch (Exception e) {
			return "";
		}
	}

	private BuyerProduct decodeBuyerProduct(JSONObject json) throws JSONException {
		BuyerProduct product = new BuyerProduct();
		fillProduct(product, json);
		product.setId(jsonString(json, "id", null));
		product.setNumber(jsonString(json, "number", null));
		product.setSeason(jsonString(json, "season", null));
		product.setSeason_nr(jsonString(json, "season_nr", null));
		product.setSeason_label(jsonString(json, "season_label", null));
		product.setQualityNotice(jsonString(json, "qualityNotice", null));
		product.setQualityLabel(jsonString(json, "qualityLabel", null));

		JSONArray descriptionArray = json.optJSONArray("descriptions");
		if (descriptionArray != null) {
			String[] descriptions = new String[descriptionArray.length()];
			for (int i = 0; i < descriptions.length; i++) {
				descriptions[i] = descriptionArray.optString(i, "");
			}
			product.setDescriptions(descriptions);
		}

		// Both discount fields stay null without a discount, which selects the plain price layout.
		int discountPercentage = json.optInt("discountPercentage", 0);
		if (discountPercentage > 0) {
			product.setDiscountPercentage(discountPercentage);
		}
		product.setDiscountPrice(jsonString(json, "discountPrice", null));
		return product;
	}

	/**
	 * Availability is set only when sent, so a product without it keeps 0 (neither constant).
	 */
	private void fillProduct(Product product, JSONObject json) throws JSONException {
		product.setCode(jsonString(json, "code", ""));
		product.setName(jsonString(json, "name", ""));
		product.setTrade(jsonString(json, "trade", ""));
		product.setLabel(jsonString(json, "label", null));
		product.setCurrency(jsonString(json, "currency", ""));
		product.setDeliverydate(jsonString(json, "deliverydate", ""));
		product.setSaleprice(jsonString(json, "saleprice", null));
		product.setRetailPrice(jsonString(json, "retailPrice", null));
		product.setCommoditygroup(jsonString(json, "commoditygroup", null));
		product.setHotseller(json.optBoolean("hotseller", false));
		product.setImagePath(jsonString(json, "imagePath", null));
		if (!json.isNull("availability")) {
			product.setAvailability(json.get("availability").toString());
		}

		JSONArray references = json.optJSONArray("outfitReferences");
		if (references != null) {
			for (int i = 0; i < references.length(); i++) {
				product.getOutfitReferences().add(references.getString(i));
			}
		}

		JSONArray colors = json.optJSONArray("colors");
		if (colors != null) {
			for (int i = 0; i < colors.length(); i++) {
				product.getColors().add(decodeColor(colors.getJSONObject(i)));
			}
		}
	}

	/**
	 * setPath replaces the images, so an image list is set after it; the sizes are added before the
	 * lot list, which computes its maximum from them.
	 */
	private ProductColor decodeColor(JSONObject json) throws JSONException {
		ProductColor color = new ProductColor();
		color.setId(jsonString(json, "id", null));
		color.setCode(jsonString(json, "code", null));
		color.setName(jsonString(json, "name", null));
		if (!json.isNull("hex")) {
			color.setHex(json.get("hex").toString());
		}

		String path = jsonString(json, "path", null);
		if (path != null) {
			color.setPath(path);
		}
		JSONArray images = json.optJSONArray("images");
		if (images != null && images.length() > 0) {
			List<String> imageList = new ArrayList<>();
			for (int i = 0; i < images.length(); i++) {
				imageList.add(images.getString(i));
			}
			color.setImages(imageList);
		} else if (color.getImages() == null) {
			color.setImages(new ArrayList<String>());
		}

		color.setComingSoon(json.optBoolean("comingSoon", false));
		color.setDeliverydate(jsonString(json, "deliverydate", null));
		color.setAllSizesAvailable(json.optBoolean("allSizesAvailable", true));

		List<ProductSize> sizes = color.getSizes();
		JSONArray sizeArray = json.optJSONArray("sizes");
		if (sizeArray != null) {
			for (int i = 0; i < sizeArray.length(); i++) {
				JSONObject sizeJson = sizeArray.getJSONObject(i);
				ProductSize size = new ProductSize();
				size.setCode(jsonString(sizeJson, "code", null));
				size.setName(jsonString(sizeJson, "name", ""));
				size.setStock(sizeJson.optInt("stock", 0));
				size.setAvailable(sizeJson.optBoolean("available", false));
				size.setPantsLength(jsonString(sizeJson, "pantsLength", ""));
				sizes.add(size);
			}
		}

		JSONArray lots = json.optJSONArray("lotList");
		if (lots != null) {
			Integer[] lotList = new Integer[lots.length()];
			for (int i = 0; i < lotList.length; i++) {
				lotList[i] = lots.getInt(i);
			}
			color.setLotList(lotList);
		}
		return color;
	}

	/**
	 * The member's text, or the fallback when it is missing or JSON null.
	 */
	private static String jsonString(JSONObject json, String name, String fallback) {
		if (json.isNull(name)) {
			return fallback;
		}
		return json.opt(name).toString();
	}

	private static String readStream(InputStream stream) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		try {
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	/**
	 * Replaces the content but keeps the list object, which adapters hold.
	 */
	private static <T> void refill(List<T> list, List<T> items) {
		synchronized (list) {
			list.clear();
			list.addAll(items);
		}
	}

	//endregion

	//region Selection and lookups

	public void selectProduct(Product product) {
		selectedProduct = product;
	}

	public Product getSelectedProduct() {
		return selectedProduct;
	}

	public void selectColor(ProductColor color) {
		selectedColor = color;
	}

	public ProductColor getSelectedColor() {
		return selectedColor;
	}

	public void selectSize(ProductSize size) {
		selectedSize = size;
	}

	public ProductSize getSelectedSize() {
		return selectedSize;
	}

	/**
	 * True when the selected product has at least one available color.
	 */
	public boolean selectedProductIsAvailable() {
		Product product = selectedProduct;
		return product != null && product.getFirstAvailableColor() != null;
	}

	public Outfit retrieveOutfitById(String id) {
		if (id == null) {
			return null;
		}
		synchronized (outfitList) {
			for (Outfit outfit : outfitList) {
				if (id.equals(outfit.getId())) {
					return outfit;
				}
			}
		}
		return null;
	}

	/**
	 * Delivery phrase of a product, see retrieveDeliveryHint(Context, String).
	 */
	public String retrieveDeliveryHint(Context context, Product product) {
		return retrieveDeliveryHint(context, product != null ? product.getDeliverydate() : null);
	}

	/**
	 * "Tomorrow" text for no date or a date not after today, else the localized date. A date that
	 * does not parse is returned as it is.
	 */
	public String retrieveDeliveryHint(Context context, String deliveryDate) {
		if (deliveryDate != null && !deliveryDate.isEmpty()) {
			Date date = parseServerDate(deliveryDate);
			if (date == null) {
				return deliveryDate;
			}
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			if (date.after(today.getTime())) {
				return retrieveLocalizedDate(deliveryDate);
			}
		}

		preferences(context);
		Context ctx = context != null ? context : appContext;
		return ctx != null ? ctx.getString(R.string.deliveryHintTomorrow) : "";
	}

	/**
	 * Server date "yyyy-MM-dd" in the device's medium date format; other text is returned as it is,
	 * null as "".
	 */
	public String retrieveLocalizedDate(String serverDate) {
		if (serverDate == null) {
			return "";
		}
		Date date = parseServerDate(serverDate);
		if (date == null) {
			return serverDate;
		}
		return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
	}

	private static Date parseServerDate(String serverDate) {
		if (serverDate.length() < SERVER_DATE_PATTERN.length()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
		format.setLenient(false);
		try {
			return format.parse(serverDate.substring(0, SERVER_DATE_PATTERN.length()));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Price text with '.' decimal (e.g. "29.95") in the device's currency format; "" when the price
	 * is null or not a number. An unknown currency code is written after the number.
	 */
	public static String retrieveCurrencyFormatPrice(String currency, String price) {
		if (price == null) {
			return "";
		}
		double value;
		try {
			value = Double.parseDouble(price);
		} catch (NumberFormatException e) {
			return "";
		}

		try {
			NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
			format.setCurrency(Currency.getInstance(currency));
			return format.format(value);
		} catch (Exception e) {
			NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);
			return currency == null || currency.isEmpty() ? format.format(value) : format.format(value) + " " + currency;
		}
	}

	//endregion

	//region Order history and notification topics

	/**
	 * True when the selected product, color and size were already ordered today.
	 */
	public static boolean isMultiOrder(Context context) {
		String entry = sharedInstance.retrieveOrderHistoryEntry();
		SharedPreferences sharedPref = sharedInstance.preferences(context);
		if (entry == null || sharedPref == null) {
			return false;
		}
		return sharedPref.getStringSet(ORDER_HISTORY_KEY, new HashSet<String>()).contains(entry);
	}

	/**
	 * Records the selected product, color and size as ordered today; entries of earlier days are
	 * dropped.
	 */
	public static synchronized void updateOrderHistory(Context context) {
		String entry = sharedInstance.retrieveOrderHistoryEntry();
		SharedPreferences sharedPref = sharedInstance.preferences(context);
		if (entry == null || sharedPref == null) {
			return;
		}
		String todayPrefix = entry.substring(0, entry.indexOf('|') + 1);
		Set<String> history = new HashSet<>();
		for (String item : sharedPref.getStringSet(ORDER_HISTORY_KEY, new HashSet<String>())) {
			if (item.startsWith(todayPrefix)) {
				history.add(item);
			}
		}
		history.add(entry);
		sharedPref.edit().putStringSet(ORDER_HISTORY_KEY, history).commit();
	}

	/**
	 * "yyyyMMdd|product|color|size" of today's date and the current selection, null without a
	 * complete selection.
	 */
	private String retrieveOrderHistoryEntry() {
		Product product = selectedProduct;
		ProductColor color = selectedColor;
		ProductSize size = selectedSize;
		if (product == null || color == null || size == null) {
			return null;
		}
		String today = new SimpleDateFormat(DAY_PATTERN, Locale.US).format(new Date());
		return today + "|" + product.getCode() + "|" + color.getCode() + "|" + size.getCode();
	}

	/**
	 * News topics for everybody; hotseller and booster only with the buyer authorization and
	 * vmp-vmc only with the VMC authorization, otherwise they are unsubscribed.
	 */
	public static void subscribeToPNTopics(Context context) {
		sharedInstance.preferences(context);
		Context ctx = context != null ? context : sharedInstance.appContext;
		if (ctx == null) {
			return;
		}
		AWSMessagingService messagingService = AWSMessagingService.getInstance(ctx);
		if (messagingService == null) {
			return;
		}

		messagingService.subscribeToTopic(AWSMessagingService.COLLECTION_TOPIC);
		messagingService.subscribeToTopic(AWSMessagingService.INFORMATION_TOPIC);
		messagingService.subscribeToTopic(AWSMessagingService.POTENTIAL_TOPIC);

		if (sharedInstance.loadBuyerAuthorization(ctx)) {
			messagingService.subscribeToTopic(AWSMessagingService.HOTSELLER_TOPIC);
			messagingService.subscribeToTopic(AWSMessagingService.BOOSTER_TOPIC);
		} else {
			messagingService.unsubscribeFromTopic(AWSMessagingService.HOTSELLER_TOPIC);
			messagingService.unsubscribeFromTopic(AWSMessagingService.BOOSTER_TOPIC);
		}

		if (sharedInstance.loadVmcAuthorization(ctx)) {
			messagingService.subscribeToTopic(AWSMessagingService.VMC_VMP_TOPIC);
		} else {
			messagingService.unsubscribeFromTopic(AWSMessagingService.VMC_VMP_TOPIC);
		}
	}

	//endregion

	//region Lists

	public List<Product> getProductList() {
		return productList;
	}

	public void setProductList(List<Product> productList) {
		this.productList = productList != null ? productList : new ArrayList<Product>();
	}

	public List<BuyerProduct> getBuyerProductList() {
		return buyerProductList;
	}

	public List<BuyerProduct> getBuyerSearchProductList() {
		return buyerSearchProductList;
	}

	public List<BuyerProduct> getProductGroupSearchList() {
		return productGroupSearchList;
	}

	public List<ProductGroup> getProductGroupList() {
		return productGroupList;
	}

	public List<Outfit> getOutfitList() {
		return outfitList;
	}

	//endregion
}
