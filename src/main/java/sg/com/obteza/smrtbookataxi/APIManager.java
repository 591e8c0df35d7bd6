/*
 * Wraps a taxi-booking REST backend in one shared instance. Each request method gets a
 * RestfulClient from getClient, which signs the request and attaches device details, then adds its
 * own parameters, executes the call, and parses the reply with org.json or Gson. getApiUrl picks
 * the base URL on every call from the static isProd flag, so setProduction only affects requests
 * built after it runs. Several parsers set the shared static online flag when the server reports a
 * status above zero. Taxi categories and payment types are cached in instance lists, and the raw
 * category reply is also saved to SharedPreferences so the list can be rebuilt without a network
 * call.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import buuuk.ivan.net.RestfulClient;
import buuuk.ivan.util.DateTimeUtil;
import buuuk.ivan.util.DeviceUtil;
import buuuk.ivan.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kroz.activerecord.ActiveRecordException;

import sg.com.obteza.smrtbookataxi.model.AlertsModel;
import sg.com.obteza.smrtbookataxi.model.Destination;
import sg.com.obteza.smrtbookataxi.model.ValidateVoucherModel;
import sg.com.obteza.smrtbookataxi.util.NotificationsUtils;

/**
 * Only one instance exists, reached through getInstance; the constructor is private, so the cached
 * lists and preferences handle are shared by every caller.
 */
public class APIManager {

    /**
     * Base URL used whenever isProd is false, which is the starting state.
     */
    protected static final String DEV_API_URL = "http://api-dev.taxi.example";//dev
    private static final String PROD_API_URL = "http://api.taxi.example";
    // Can be dynamically set by setProduction(boolean isProd).
    private static final String CATEGORY_PATH = "/categories";
    /**
     * The %d is filled with the job id through String.format in cancelBooking, so job 1234 gives
     * "/booking/1234/cancel".
     */
    private static final String CANCEL_PATH = "/booking/%d/cancel";
    /**
     * Filled the same way as CANCEL_PATH, by redispatchBooking.
     */
    private static final String REDISPATCH_PATH = "/booking/%d/redispatch";
    private static final String STATUS_PATH = "/status";
    private static final String BOOKING_PATH = "/booking";
    private static final String ALERTS_PATH = "/alerts";
    private  static final String VERIFY_PHONE_PATH = "/verify/phone";
    private  static final String DEST_CHECK = "/destinations/check";
    private  static final String ADDRESS_REF_PATH = "/address_ref";
    private static final String PAYMENT_TYPE_PATH = "/payment_types";
    private static final String VERIFY_PIN_PATH = "/verify/pin";
    private static final String VALIDATE_VOUCHER = "/validate_voucher";
    /**
     * Name of the SharedPreferences file that holds the last successful categories reply.
     */
    private static final String TAXI_TYPES_PREFERENCES = "taxiTypesPreference";
    /**
     * Key in that file under which updateAndGetTaxiCategories stores the raw JSON and
     * getTaxiCategories reads it back.
     */
    private static final String TAXI_TYPES_STRING = "taxiTypes";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static APIManager instance = new APIManager();
    /**
     * Set to true by checkStatus and by the parsers that see a status above zero; nothing in this
     * class sets it back to false.
     */
    private static boolean online = false;
    private static boolean isProd = false;
    /**
     * Sent as "source" on every request and as "booking_by" in postBooking; setAppVersion replaces
     * it.
     */
    private static String APP_VERSION = "Android-V3.3.4";
    /**
     * Defaults to 10 until checkStatus overwrites it with the server's refresh_interval.
     */
    public static int intervalInSeconds = 10;
    /**
     * Read by postBooking; when null or empty, no voucherno parameter is sent.
     */
    public static String voucherNumber = "";
    public static final String PRIVACY_STATEMENT = "http://taxi-operator.example/Privacy-Statement";
    public static final String TERMS_AND_CONDITIONS = "http://taxi-operator.example/Portals/0/Taxis/Taxi%20App%20EULA.pdf";
    public static final String CHARGES = "http://taxi-operator.example/Journey-with-Us/Fares-Claims#TaxiFares";

    /**
     * Once filled, index 0 holds the "Any" entry with id 0, followed by server categories in
     * descending id order.
     */
    private ArrayList<TaxiCategory>taxiCategoryList;
    /**
     * Never left empty by the getters; they fall back to a single "Cash" entry with id 0.
     */
    private ArrayList<PaymentType>paymentTypeList;

    /**
     * Obtained lazily from the first Context passed to a category method and reused after that.
     */
    private SharedPreferences taxiPreferences;

    public static APIManager getInstance() {
        return instance;
    }

    /**
     * Prefixes the platform tag, so passing "3.4.0" sets the value to "Android-V3.4.0" for all
     * later requests.
     */
    public static void setAppVersion(String v) {
        APP_VERSION = "Android-V" + v;
    }

    /**
     * Only read inside getApiUrl, so it must be set before the requests it should affect are
     * built.
     */
    public static void setProduction(boolean production){
        isProd = production;
    }

    private APIManager() {
    }

    /**
     * Builds a client for the given full URL and attaches the identity and signature parameters
     * every endpoint expects. The "secret" is a SHA-512 hex digest of udid, bundle id and utime
     * joined by underscores. The server can only check it against the same utime value, so the
     * timestamp is computed once and used in both places.
     */
    private RestfulClient getClient(String url) {
        RestfulClient client = new RestfulClient(url);

        String mobileNetworkCode = DeviceUtil.getInstance().getMobileNetworkCode();//mobileNetworkCode
        String mobileCountryCode = DeviceUtil.getInstance().getMobileCountryCode();//mobileCountryCode
        String carrier = DeviceUtil.getInstance().getCarrier();//carrier
        String udid = DeviceUtil.getInstance().getUDID();//udid
        String deviceString = DeviceUtil.getInstance().getDeviceString();//device
        // A new Random is created for each client, giving a fresh value per request; sendPin
        // replaces it with the caller's value.
        String random = String.valueOf(new Random().nextLong());
        String k = "";// Not used by the server, always sent empty

        client.AddParam("k", k);
        client.AddParam("mobileNetworkCode", mobileNetworkCode);
        client.AddParam("mobileCountryCode", mobileCountryCode);
        client.AddParam("carrier", carrier);
        client.AddParam("udid", udid);
        client.AddParam("bid", "com.example.taxiapp.prod");
        // Milliseconds since the epoch, sent as text and also folded into the secret below.
        String utime = String.valueOf(System.currentTimeMillis());
        client.AddParam("utime", utime);
        // Uses the same utime string sent above, so the signature and the timestamp parameter
        // always agree.
        client.AddParam("secret", getHexHash(udid + "_" + "com.example.taxiapp.prod" + "_" + utime));
        client.AddParam("device", deviceString);
        client.AddParam("source", APP_VERSION);
        client.AddParam("random", random);

        return client;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Returns the lowercase hex SHA-512 digest of the key's bytes in the platform default charset:
     * 64 digest bytes give 128 hex characters. Each byte is masked to 0..255, then 0x100 is added
     * and the leading digit dropped, which keeps leading zeros; for example 0x0A becomes 266,
     * which is "10a", which becomes "0a". If SHA-512 is unavailable the exception is printed and
     * an empty string is returned.
     */
    private String getHexHash(String key) {
        MessageDigest md;
        StringBuffer sb = new StringBuffer();
        try {
            md = MessageDigest.getInstance("SHA-512");
            md.update(key.getBytes());
            byte byteData[] = md.digest();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Asks the server to send a PIN to the phone number. The token is the hash of the udid that
     * getClient already placed on this client, joined with the number. The random parameter is
     * replaced with the caller's value so that verifyPin can later send the same one. The reply is
     * only logged, and failures are printed and swallowed, so the caller gets no result.
     */
    public void sendPin(String pn, String random){
        RestfulClient client = getClient(getApiUrl() + VERIFY_PHONE_PATH);
        String udid = client.getParam("udid");
        client.AddParam("phone_number", pn);
        client.AddParam("token", getHexHash(udid+pn));
        client.setParam("random",random);
        try {
            client.Execute(RestfulClient.RequestMethod.POST);
            try {
                // Waits two seconds after Execute before reading the reply; an interruption is
                // printed and the method goes on to read the reply.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String response = client.getResponse();
            Log.i("SEND_PIN", response);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the parsed alert, or null when the request throws, the reply is null or empty, or
     * Gson cannot map it (that exception is dropped silently).
     */
    public AlertsModel checkAlerts(String appVersion){
        RestfulClient client = getClient(getApiUrl() + ALERTS_PATH);
        String response;
        try {
            client.AddParam("ver_android", appVersion);
            client.Execute(RestfulClient.RequestMethod.GET);
            try {
                // Fixed 1.5 second wait before reading the reply, as in checkStatus,
                // checkVoucherNumber and getDestination.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (response != null && !response.equals("")) {
            Gson gson = new Gson();
            AlertsModel alert = null;
            try {
                alert = gson.fromJson(response, AlertsModel.class);
            } catch (Exception e) {
            }
            return alert;
        }

        return null;
    }

    /**
     * Returns true only when the reply parses and its status is above zero; in that case it also
     * sets online. refresh_interval is read before status is checked, so intervalInSeconds is
     * updated even when status is zero or negative. If refresh_interval is missing, the
     * JSONException leads to false even when status is positive.
     */
    public boolean checkStatus() {
        RestfulClient client = getClient(getApiUrl() + STATUS_PATH);
        String response;
        try {
            client.Execute(RestfulClient.RequestMethod.GET);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (response != null && !response.equals(""))
            try {
                JSONObject obj = new JSONObject(response);
                Integer status = obj.getInt("status");
                intervalInSeconds = obj.getInt("refresh_interval");
                if (status > 0) {
                    online = true;
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return false;
    }

    /**
     * Sends the voucher number as voucherno and maps the reply to ValidateVoucherModel with Gson;
     * it returns null on a request exception, an empty reply or a mapping failure.
     */
    public ValidateVoucherModel checkVoucherNumber(String number) {
        RestfulClient client = getClient(getApiUrl() + VALIDATE_VOUCHER);
        String response = null;
        Gson gson = new GsonBuilder()
                .create();
        try {
            client.AddParam("voucherno", number);
            client.Execute(RestfulClient.RequestMethod.GET);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (response != null && !response.equals("")) {
            try {
                ValidateVoucherModel validateVoucherModel = gson.fromJson(response, ValidateVoucherModel.class);
                return validateVoucherModel;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Unlike checkAlerts, a request exception does not return early: response stays null, the
     * parse step is skipped, and null is returned. A Gson failure also leaves the result null.
     */
    public Destination getDestination(String query) {
        RestfulClient client = getClient(getApiUrl() + DEST_CHECK);
        String response = null;
        Destination destination = null;
        Gson gson = new GsonBuilder()
                .create();
        try {
            client.AddParam("query", query);
            client.Execute(RestfulClient.RequestMethod.GET);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals("")) {
            try {
                destination = gson.fromJson(response, Destination.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return destination;
    }

    /**
     * Returns the cached categories without any network call. When the cache is empty, it rebuilds
     * it from the reply last saved by updateAndGetTaxiCategories, using the same filtering,
     * labelling and sort. If nothing was saved or the saved JSON does not parse, the exception is
     * swallowed and the list holds only the "Any" entry.
     */
    public ArrayList<TaxiCategory> getTaxiCategories(Context ctx) {
        if(taxiCategoryList == null){
            taxiCategoryList = new ArrayList<TaxiCategory>();
        }

        // A non-empty cache is returned as is, even if it came from an earlier stored reply.
        if(taxiCategoryList.size() == 0){
            // See if we have them in preferences.
            if(taxiPreferences == null){
                taxiPreferences = ctx.getSharedPreferences(TAXI_TYPES_PREFERENCES, 0);
            }
            try{
                // When no reply has been saved, the default empty string makes the JSONObject
                // constructor throw, which the catch below absorbs.
                String response = taxiPreferences.getString(TAXI_TYPES_STRING, "");
                JSONObject obj = new JSONObject(response);

                ArrayList<TaxiCategory>localList = new ArrayList<TaxiCategory>();

                JSONArray categories = obj.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject taxi = categories.getJSONObject(i);
                    // Entries missing id or description are skipped instead of aborting the whole
                    // list.
                    if (taxi.has("id") && taxi.has("description")) {
                        int id = taxi.getInt("id");
                        String name = taxi.getString("description");

                        // Ignore Demo, Standard Plus and London.
                        if ((!name.equalsIgnoreCase("demo")) && (!name.equalsIgnoreCase("standard plus") && (!name.equalsIgnoreCase("london")))) {
                            name = StringUtil.capitalize(name);  // Just change the case.
                            // name MPV to uppercase
                            if(name.equalsIgnoreCase("mpv")){
                                name =name.toUpperCase();
                            }
                            // Add seat counts for known categories; new categories are left as they are.
                            if (name.equalsIgnoreCase("standard")) name = name + " (4-seater)";
                            else if (name.equalsIgnoreCase("mpv")) name = name + " (7-seater)";
                            else if (name.equalsIgnoreCase("mercedes")) name = name + " (4-seater)";
                            else if (name.equalsIgnoreCase("chrysler")) name = name + " (4-seater)";
                            localList.add(new TaxiCategory(id,name));
                        }
                    }
                }

                // Sorts by id in descending order: ids 1, 3, 2 become 3, 2, 1.
                Collections.sort(localList, new Comparator<TaxiCategory>() {
                    @Override
                    public int compare(TaxiCategory lhs, TaxiCategory rhs) {
                        return rhs.id - lhs.id;
                    }
                });

                // The cache is still empty at this point, so "Any" always ends up at index 0,
                // ahead of the sorted entries.
                if(taxiCategoryList.size() == 0){
                    taxiCategoryList.add(0, new TaxiCategory(0, "Any"));
                }

                taxiCategoryList.addAll(localList);
            }catch (Exception e){}

        }

        // Runs when the stored reply was missing or failed to parse, leaving a one-element list
        // with "Any".
        if(taxiCategoryList.size() == 0){
            taxiCategoryList.add(0, new TaxiCategory(0, "Any"));
        }

        return taxiCategoryList;
    }

    /**
     * Fetches categories from the server. On a status above zero, it replaces the cache with "Any"
     * plus the filtered, labelled and descending-sorted entries, then saves the raw reply for
     * getTaxiCategories. On a request failure, an empty reply, a non-positive status or a JSON
     * error, the existing cache is returned unchanged.
     */
    public ArrayList<TaxiCategory> updateAndGetTaxiCategories(Context ctx) {

        RestfulClient client = getClient(getApiUrl() + CATEGORY_PATH);

        // A non-empty existing list is kept so it can be returned untouched if the fetch fails.
        if (taxiCategoryList == null || taxiCategoryList.size() == 0) {
            taxiCategoryList = new ArrayList<TaxiCategory>();
        }

        String response = null;
        try {
            // This call reads the reply right after Execute, with no wait.
            client.Execute(RestfulClient.RequestMethod.GET);
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals("")) {
            try {
                JSONObject obj = new JSONObject(response);
                // A reply without status throws JSONException, which is caught below and leaves
                // the cache unchanged.
                Integer status = obj.getInt("status");
                if (status > 0) {
                    online = true;
                    ArrayList<TaxiCategory>localList = new ArrayList<TaxiCategory>();
                    JSONArray categories = obj.getJSONArray("categories");
                    for(int i = 0; i < categories.length(); i++) {
                        JSONObject taxi = categories.getJSONObject(i);
                        if (taxi.has("id") && taxi.has("description")) {
                            int id = taxi.getInt("id");
                            String name = taxi.getString("description");
                            // Ignore Demo, Standard Plus and London.
                            if ((!name.equalsIgnoreCase("demo")) && (!name.equalsIgnoreCase("standard plus")) && (!name.equalsIgnoreCase("london"))) {
                                name = StringUtil.capitalize(name);  // Just change the case.
                                // name MPV to uppercase
                                if(name.equalsIgnoreCase("mpv")){
                                    name =name.toUpperCase();
                                }
                                // Add seat counts for known categories; new categories are left as they are.
                                if (name.equalsIgnoreCase("standard")) name = name + " (4-seater)";
                                else if (name.equalsIgnoreCase("mpv")) name = name + " (7-seater)";
                                else if (name.equalsIgnoreCase("mercedes")) name = name + " (4-seater)";
                                else if (name.equalsIgnoreCase("chrysler")) name = name + " (4-seater)";
                                else if (name.equalsIgnoreCase("GREEN TAXIS")) name = name + " (4-seater)";
                                localList.add(new TaxiCategory(id,name));
                            }
                        }
                    }
                    Collections.sort(localList, new Comparator<TaxiCategory>() {
                        @Override
                        public int compare(TaxiCategory lhs, TaxiCategory rhs) {
                            return rhs.id - lhs.id;
                        }
                    });
                    // Clearing first stops a second successful refresh from duplicating entries.
                    taxiCategoryList.clear();
                    taxiCategoryList.add(0, new TaxiCategory(0, "Any"));
                    taxiCategoryList.addAll(localList);

                    // Save the latest response in preferences.
                    if(taxiPreferences == null) taxiPreferences = ctx.getSharedPreferences(TAXI_TYPES_PREFERENCES, 0);
                    // Saved only after every category parsed, so a reply that threw partway
                    // through is never stored.
                    SharedPreferences.Editor editor = taxiPreferences.edit();
                    editor.putString(TAXI_TYPES_STRING, response);
                    // commit writes synchronously, so the saved reply is on disk before the list
                    // is returned.
                    editor.commit();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(taxiCategoryList == null) taxiCategoryList = new ArrayList<TaxiCategory>();
        return taxiCategoryList;
    }

    /**
     * Returns the cached payment types with no network call, creating a single "Cash" entry with
     * id 0 when the cache is null or empty.
     */
    public ArrayList<PaymentType> getPaymentTypes() {

        if (paymentTypeList == null || paymentTypeList.size() == 0) {
            paymentTypeList = new ArrayList<PaymentType>();
            paymentTypeList.add(0, new PaymentType(0, "Cash"));
        }
        return paymentTypeList;
    }


    /**
     * Queries the server only while the cache is null or empty. Once any type has been loaded,
     * later calls return the cached list without a request. If the fetch yields nothing, the
     * "Cash" fallback below fills the list.
     */
    public ArrayList<PaymentType> updateAndGetPaymentTypes() {
        RestfulClient client = getClient(getApiUrl() + PAYMENT_TYPE_PATH);
        String response = null;
        if (paymentTypeList == null || paymentTypeList.size() == 0) {
            paymentTypeList = new ArrayList<PaymentType>();
            try {
                client.Execute(RestfulClient.RequestMethod.GET);
                response = client.getResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response != null && !response.equals("")) {
                try {
                    JSONObject obj = new JSONObject(response);
                    Integer status = obj.getInt("status");
                    if (status > 0) {
                        online = true;
                        JSONArray payment_types = obj.getJSONArray("payment_types");
                        for(int i = 0; i < payment_types.length(); i++) {
                            JSONObject payments = payment_types.getJSONObject(i);
                            if (payments.has("id") && payments.has("description")) {
                                int id = payments.getInt("id");
                                String name = payments.getString("description");
                                // Only the case of the description is changed; entries without id
                                // or description are skipped.
                                name = StringUtil.capitalize(name);  // Just change the case.
                                paymentTypeList.add(new PaymentType(id, name));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers a failed request, an empty reply, a non-positive status or a reply with no usable
        // entries.
        if (paymentTypeList == null || paymentTypeList.size() == 0) {
            paymentTypeList = new ArrayList<PaymentType>();
            paymentTypeList.add(0, new PaymentType(0, "Cash"));
        }
        return paymentTypeList;
    }

    /**
     * Looks up addresses matching the query and always returns a list, empty on any failure. An
     * entry is used only when all five keys below are present. Parts whose value is JSON null are
     * left out, and the rest are joined with single spaces: a null building, block "12", road
     * "Main Rd" and postal code "123456" give "12 Main Rd 123456".
     */
    public ArrayList<AddressRef> getAddressRef(String query) {
        RestfulClient client = getClient(getApiUrl() + ADDRESS_REF_PATH);
        String response = null;
        client.AddParam("query", query);
        ArrayList<AddressRef> addresses = new ArrayList<AddressRef>();
        try {
            client.Execute(RestfulClient.RequestMethod.GET);

            try {
                // Two-second wait before reading the reply.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals("")) {
            try {
                JSONObject obj = new JSONObject(response);
                Integer status = obj.getInt("status");
                if (status > 0) {
                    online = true;
                    // isNull is true both when locations is absent and when it is JSON null, so
                    // such replies give an empty list.
                    if (!obj.isNull("locations")) {
                        JSONArray locations = obj.getJSONArray("locations");
                        for(int i = 0; i < locations.length(); i++) {
                            JSONObject descriptionObject = locations.getJSONObject(i);
                            if (descriptionObject.has("address_ref") && descriptionObject.has("building") && descriptionObject.has("block") && descriptionObject.has("road") && descriptionObject.has("postal_code")) {
                                StringBuilder sb = new StringBuilder();
                                if(descriptionObject.get("building") != JSONObject.NULL){
                                    sb.append(descriptionObject.getString("building"));
                                }
                                if(descriptionObject.get("block") != JSONObject.NULL){
                                    if(sb.length() > 0){
                                        sb.append(" ");
                                    }
                                    sb.append(descriptionObject.getString("block"));
                                }
                                if(descriptionObject.get("road") != JSONObject.NULL){
                                    if(sb.length() > 0){
                                        sb.append(" ");
                                    }
                                    sb.append(descriptionObject.getString("road"));
                                }
                                if(descriptionObject.get("postal_code") != JSONObject.NULL){
                                    if(sb.length() > 0){
                                        sb.append(" ");
                                    }
                                    sb.append(descriptionObject.getString("postal_code"));
                                }
                                // addy is the latitude and addx the longitude, scaled to
                                // millionths of a degree and truncated toward zero: 1.2345678
                                // becomes 1234567. These keys are not in the has() check above, so
                                // a missing one throws. The catch then returns the entries added
                                // before it.
                                int latE6 = (int)(descriptionObject.getDouble("addy") * 1000000);
                                int lngE6 = (int)(descriptionObject.getDouble("addx") * 1000000);
                                addresses.add(new AddressRef(descriptionObject.getInt("address_ref"), sb.toString(), latE6, lngE6));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return addresses;
    }

    /**
     * Requests cancellation of a job and reports success when return_code is above zero or exactly
     * -2. A request failure, an empty reply or a reply without return_code gives false.
     */
    public boolean cancelBooking(int jobId) {
        String url = getApiUrl() + String.format(CANCEL_PATH, jobId);
        Log.i("DEBUG", "cancel_url=" + url);
        RestfulClient client = getClient(url);
        String response = null;
        try {
            client.Execute(RestfulClient.RequestMethod.GET);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of printing it, then still reads the reply.
                Thread.currentThread().interrupt();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals(""))
            try {
            JSONObject obj = new JSONObject(response);
            int returnCode = obj.getInt("return_code");
            return returnCode > 0 || returnCode == -2;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return false;
    }

    /**
     * Redispatches a job only when the server reports exactly one result for it with status
     * Cancelled or NoTaxiAvailable; otherwise it returns false without sending the request. After
     * the redispatch call, it fetches every job for the booking and stores on the local Booking
     * the first job id not already known locally. Each getBooking call waits five seconds, so a
     * successful path blocks for at least ten seconds.
     */
    public boolean redispatchBooking(int jobId) {
        Booking booking = BookingManager.getInstance().getBookingByJobId(jobId);
        // Asks for this one job, so the size check below expects a single entry.
        ArrayList<BookingResult> bookingResults = getBooking(booking.bookingId, jobId);
        if (bookingResults.size() == 1) {
            BookingResult bookingResult = bookingResults.get(0);
            if (bookingResult.getStatus() == BookingManager.JobStatus.Cancelled || bookingResult.getStatus() == BookingManager.JobStatus.NoTaxiAvailable) {
                String url = getApiUrl() + String.format(REDISPATCH_PATH, jobId);
                Log.i("DEBUG", "cancel_url=" + url);
                RestfulClient client = getClient(url);
                String response = null;
                try {
                    client.Execute(RestfulClient.RequestMethod.GET);
                    response = client.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (response != null && !response.equals(""))
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Read before the job-id update, so a reply without return_code throws,
                        // and the method skips the update and returns false.
                        int returnCode = obj.getInt("return_code");
                        // Snapshot of the job ids already stored locally for this booking, taken
                        // before the local record is changed.
                        List<Booking> existing = BookingManager.getInstance().getBookingByBookingId(booking.bookingId);
                        // Store the first job id that is not yet known locally, from the jobs
                        // read after the redispatch.
                        for (BookingResult result : getBooking(booking.bookingId, null)) {
                            boolean found = false;
                            // Linear scan; a server job matching any stored job id counts as
                            // known.
                            for (Booking e : existing) {
                                if (result.getJobId() == e.jobId)
                                    found = true;
                            }
                            if (!found) {
                                booking.jobId = result.getJobId();
                                try {
                                    // Persists the new job id on the same local booking record,
                                    // replacing its previous jobId; a save failure is only
                                    // printed.
                                    booking.save();
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }
                                // Stops after the first unknown job, so at most one new id is
                                // recorded per redispatch.
                                break;
                            }
                        }
                        return returnCode > 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
        return false;
    }

    /**
     * This is used to post a request to book a taxi.
     * @param epochDateMillis this is the epoch time for the pickup time.
     * @param paxName this is the name of the pax.
     * @param phoneNumber this is the pax phone number.
     * @param pickupLocation this is the pickup point.
     * @param destination this is the name of the destination.
     * @param categoryId this is the preferred taxi type.
     * @param pickupPaddedBlockNumber this is the padded block number. (This is addressref number.)
     * @param vehicleCount this is the number of taxis requested.
     * @param paymentTypeId this is the payment type id.
     * @param bookingType 1 for an advance booking, anything else for book now.
     * @param ctx used to check whether notifications are enabled.
     * @return envelope.booking_result.submit_booking_result
     */
    public Integer postBooking(long epochDateMillis, final String paxName, String phoneNumber, final String
            pickupLocation, final String destination, int categoryId, int pickupPaddedBlockNumber, int vehicleCount,
                               int paymentTypeId, int bookingType, Context ctx) {

        Log.i("BookaTaxi", "postBooking start");

        RestfulClient client = getClient(getApiUrl() + BOOKING_PATH);
        String response = null;
        // Formats in the device's default time zone with no zone suffix, for both the pickup and
        // booking timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date pickupTime = DateTimeUtil.dateFromUnixTimestamp(epochDateMillis);

        client.AddParam("required_pickup_dt", sdf.format(pickupTime));
        Log.d("API", sdf.format(pickupTime));

        client.AddParam("caller_phone", phoneNumber);

        client.AddParam("pax_name", paxName);

        client.AddParam("booking_channel", "4");

        client.AddParam("pickup_point", pickupLocation);

        client.AddParam("destination", destination);

        //Param for voucher number
        if (voucherNumber != null && voucherNumber.length() > 0) {
            client.AddParam("voucherno", voucherNumber);
        }

        //booking_type: 1 means Book Now, 2 means Advance
        if (bookingType == 1){
            client.AddParam("booking_type", "2");
            Log.d("API", "booking type 2");
        } else {
            client.AddParam("booking_type", "1");
            Log.d("API", "booking type 1");
        }

        // Current device time in the same pattern, taken when the request is built.
        client.AddParam("booking_dt", sdf.format(new Date()));

        client.AddParam("booking_by", APP_VERSION);

        client.AddParam("is_corporate_booking", "0");

        client.AddParam("requested_vehicle_category", String.valueOf(categoryId));

        client.AddParam("payment_type_id", String.valueOf(paymentTypeId));

        //Caller Name
        client.AddParam("caller_name", paxName);

        // The address reference id is sent as its decimal string.
        client.AddParam("pickup_address_ref", String.valueOf(pickupPaddedBlockNumber));

        client.AddParam("required_vehicle_count", String.valueOf(vehicleCount));

        client.AddParam("pax_phone", phoneNumber);

        // Sends notify_channel "6" when notifications are enabled for this context, otherwise "3".
        Boolean enabled = NotificationsUtils.isNotificationEnabled(ctx);
        if(enabled){
            client.AddParam("notify_channel", "6");
        }else{
            client.AddParam("notify_channel", "3");
        }

        // Stays null unless the reply has a positive status and a non-null booking_result, so
        // callers must check for null.
        Integer bookingId = null;
        try {
            Log.i("DEBUG", "booking request made");
            client.Execute(RestfulClient.RequestMethod.POST);
            try {
                // Five-second wait before reading the reply; an interruption restores the flag and
                // continues.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals("")) {
            try {
                Log.i("DEBUG", "Got " + response);
                JSONObject obj = new JSONObject(response);
                Integer status = obj.getInt("status");
                if (status > 0) {
                    online = true;
                    if (!obj.isNull("booking_result")) {
                        JSONObject bookingResult = obj.getJSONObject("booking_result");
                        // A booking_result without submit_booking_result throws here; the catch
                        // leaves bookingId null.
                        bookingId = bookingResult.getInt("submit_booking_result");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("BookaTaxi", "postBooking end");
        return(bookingId);
    }

    /**
     * Fetches the jobs of a booking, narrowed to one job when jobId is not null. bookingId must
     * not be null because it is converted with toString. The result is never null: it is empty on
     * failure and holds the entries parsed before the first malformed one if a field is missing
     * partway through.
     */
    public ArrayList<BookingResult> getBooking(Integer bookingId, Integer jobId) {
        RestfulClient client = getClient(getApiUrl() + BOOKING_PATH);
        String response = null;
        ArrayList<BookingResult> bookingResultList = new ArrayList<BookingResult>();
        client.AddParam("booking_id", bookingId.toString());
        if (jobId != null) {
            client.AddParam("job_id", jobId.toString());
        }
        try {

            client.Execute(RestfulClient.RequestMethod.GET);
            try {
                // Five-second wait before reading the reply, as in postBooking and cancelBooking.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals("")) {
            try {
                JSONObject obj = new JSONObject(response);
                Integer status = obj.getInt("status");
                if (status > 0) {
                    online = true;
                    // A missing or null booking array yields an empty list even when status is
                    // positive.
                    if (!obj.isNull("booking")) {
                        JSONArray bookingResultArray = obj.getJSONArray("booking");
                        for(int i = 0; i < bookingResultArray.length(); i++) {
                            JSONObject bookingResultObj = bookingResultArray.getJSONObject(i);
                            // The taxi number is empty when vehicle_num is absent. job_id,
                            // job_status and required_pickup_dt are required, and a missing one
                            // ends parsing through the JSONException catch.
                            BookingResult bookingResult = new BookingResult(bookingId, bookingResultObj.getInt("job_id"), bookingResultObj.getInt("job_status"), !bookingResultObj.has("vehicle_num") || bookingResultObj.getString("vehicle_num") == "null" ? "" : bookingResultObj.getString("vehicle_num"), bookingResultObj.getLong("required_pickup_dt"));
                            bookingResultList.add(bookingResult);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return(bookingResultList);
    }

    /**
     * Posts the given key-value pairs to a caller-supplied full URL, not one built from getApiUrl,
     * along with the usual identity parameters. It returns the raw reply, or null when Execute
     * throws.
     */
    public String registerToken(String url, Map<String, String> keyValues) {
        System.out.println("Trying Register Token");
        RestfulClient client = getClient(url);
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            client.AddParam(entry.getKey(), entry.getValue());
        }
        String response = null;
        try {
            client.Execute(RestfulClient.RequestMethod.POST);

            response = client.getResponse();
            System.out.println("Register Token > " + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(response);
    }

    /**
     * Checks a PIN for a phone number. random should be the value passed earlier to sendPin. The
     * method returns true whenever the reply JSON contains a success key, whatever its value, and
     * false on a failed request, an empty reply or unparseable JSON.
     */
    public boolean verifyPin(String pin, String random, String phone) {
        RestfulClient client = getClient(getApiUrl() + VERIFY_PIN_PATH);
        client.AddParam("phone_number", phone);
        client.AddParam("random", random);
        client.AddParam("pin", pin);
        String response = null;
        try {
            client.Execute(RestfulClient.RequestMethod.POST);
            response = client.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null && !response.equals(""))
            try {
                JSONObject obj = new JSONObject(response);
                return obj.has("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return false;
    }

    /**
     * Read on every request, so flipping isProd takes effect for the next client built.
     */
    public String getApiUrl() {
        if (isProd) {
            return PROD_API_URL;
        } else {
            return(DEV_API_URL);
        }
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing APIManager; getAddressRef
     * creates them. Coordinates are stored as integer millionths of a degree.
     */
    public class AddressRef {
        private int addressRefId;
        private String address;
        private int latE6;
        private int lngE6;

        public AddressRef(int addressRefId, String address, int latE6, int lngE6) {
            setAddressRefId(addressRefId);
            setAddress(address);
            setLatE6(latE6);
            setLngE6(lngE6);
        }

        public int getAddressRefId() {
            return addressRefId;
        }

        public void setAddressRefId(int addressRefId) {
            this.addressRefId = addressRefId;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getLatE6() {
            return latE6;
        }

        public void setLatE6(int latE6) {
            this.latE6 = latE6;
        }

        public int getLngE6() {
            return lngE6;
        }

        public void setLngE6(int lngE6) {
            this.lngE6 = lngE6;
        }
    }

    /**
     * One job of a booking as built by getBooking. status holds the raw job_status integer, which
     * redispatchBooking compares with BookingManager.JobStatus values.
     */
    public class BookingResult {
        private int bookingId;
        private int jobId;
        private int status;
        private String taxiNumber;
        /**
         * The raw required_pickup_dt value from the reply, stored as a long without conversion.
         */
        private long pickupTime;

        public BookingResult(int bookingId, int jobId, int status, String taxiNumber, long pickupTime) {
            setBookingId(bookingId);
            setJobId(jobId);
            setStatus(status);
            setTaxiNumber(taxiNumber);
            setPickupTime(pickupTime);
        }

        public int getBookingId() {
            return bookingId;
        }

        public void setBookingId(int bookingId) {
            this.bookingId = bookingId;
        }

        public int getJobId() {
            return jobId;
        }

        public void setJobId(int jobId) {
            this.jobId = jobId;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTaxiNumber(String taxiNumber) {
            this.taxiNumber = taxiNumber;
        }

        public String getTaxiNumber() {
            return taxiNumber;
        }

        public void setPickupTime(long pickupTime) {
            this.pickupTime = pickupTime;
        }

        public long getPickupTime() {
            return pickupTime;
        }

    }
}
