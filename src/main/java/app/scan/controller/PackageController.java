/*
 * Saves and reads local records of scanned packages, and fetches a package's carton contents from
 * the remote API. addPackage and isPackageAdded go through the content resolver base to the
 * PackageTable URI, so a package marked by one is found by the other. fetchPackage sends a request
 * only when the repository reports it is online, and reports each step to a Dynatrace action
 * tracker. It maps the HTTP outcome to a parsed carton, an empty carton, null, or an AuthException
 * for a 401 response.
 */
package app.scan.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.analytics2.DynatraceActionTracker;
import app.auth.model.AuthException;
import app.base.ContentResolverBase;
import app.scan.data.PackageTable;
import app.carton.model.Carton;
import app.scan.parser.CartonParser;
import app.carton.request.CartonFetcher;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageController extends ContentResolverBase {

    private static final String TAG = "a";

    public PackageController(Context context) {
        super(context);
    }

    /**
     * Inserts one row with the inventory flag set to true and returns whether insertValues gave
     * back a URI. The package id column is declared UNIQUE, so inserting the same id twice
     * conflicts in the database.
     */
    public boolean addPackage(String packageId) {

        ContentValues values = new ContentValues();
        values.put(PackageTable.COLUMN_PACKAGE_ID, packageId);
        values.put(PackageTable.COLUMN_IS_ADDED_TO_INVENTORY, true);
        Uri uri = insertValues(PackageTable.CONTENT_URI, values);

        return uri != null;

    }

    /**
     * Returns true only when a row for this id exists and its flag column reads above zero. A null
     * cursor or an empty result gives false. Only the first row is read, and the UNIQUE column
     * allows at most one.
     */
    public boolean isPackageAdded(String packageId) {

        boolean result = false;

        String whereClause = PackageTable.COLUMN_PACKAGE_ID + "=?";
        Cursor cursor = queryOrNull(PackageTable.CONTENT_URI, null, whereClause, new String[]{packageId},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(PackageTable.COLUMN_IS_ADDED_TO_INVENTORY)) > 0) {
                    result = true;
                }
            }
            // The cursor is closed on both the found and not-found paths, but only when the query
            // returned one.
            cursor.close();
        }

        return result;
    }

    /**
     * Fetches the contents of the package with the given id from the API
     */
    public Carton fetchPackage(final String packageId) throws AuthException {

        Response response = null;
        Carton packageContents = null;
        String responseBody = null;
        DynatraceActionTracker actionTracker = new DynatraceActionTracker("PackageContentsController");

        actionTracker.reportValue("Additional info: ", "updatePackageContentsFromApi");
        actionTracker.reportValue("Additional info: ", "packageId: " + packageId);

        // When the repository is offline, no request is sent and the method returns null.
        if (getRepository().isOnline() == true) {

            CartonFetcher dynamicsFetcher = new CartonFetcher(getRepository(), packageId);
            actionTracker.reportValue("Request: ", dynamicsFetcher.request.toString());

            try {

                response = dynamicsFetcher.getBody();
                String message = "RESPONSE CODE is: " + response.code();

                // string() consumes the body, so it is read once here, and this string is reused
                // for reporting, parsing and the not-found check.
                responseBody = response.body().string();
                // Report response to Dynatrace
                actionTracker.reportResponse(response, responseBody);

                if (response.isSuccessful()) {
                    actionTracker.reportValue("Response body: ", responseBody);
                    try {

                        JSONObject jsonResponse = new JSONObject(responseBody);
                        packageContents = CartonParser.parseCarton(jsonResponse);
                        // Only a body that parsed without a JSONException is marked VALID. On a
                        // parse error the method returns null.
                        packageContents.setStatus(Carton.CartonStatus.VALID);

                    } catch (JSONException jsonException) {
                        Log.e(TAG, "Error parsing customer list:" + jsonException.getMessage(), jsonException);
                        actionTracker.reportValue("Exception: ", jsonException.toString());
                    }
                } else if (response.code() == 400 || response.code() == 404) {

                    // A 400 or 404 response yields an empty Carton rather than null. Its status is
                    // set to NOT_FOUND only when the body contains the order-not-found text.
                    packageContents = new Carton();
                    if (responseBody.contains("Can't find order")) {

                        packageContents.setStatus(Carton.CartonStatus.NOT_FOUND);
                    }

                } else {
                    String errText = "response failed:" + response.code();
                    // 401 throws AuthException, but the finally block still ends the tracker and
                    // closes the body. Other failing codes, such as 500, fall through and return
                    // null.
                    if (response.code() == 401) {
                        throw new AuthException();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught java.io.IOException", e);
                actionTracker.reportValue("Exception: ", e.toString());
            } finally {
                // Runs on success, on an IOException and on the AuthException, so the tracked
                // action is ended and the response body is released on each of these paths.
                actionTracker.endAction();
                if (response != null && response.body() != null)
                    response.body().close();
            }
        }

        return packageContents;
    }
 }
