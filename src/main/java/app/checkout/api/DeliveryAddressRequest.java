/*
 * Builds a GET to the order's validateDeliveryAddress path, keyed by the token's consultant key
 * and the order id, with no cookies, query parameters or tracing tag. getBody sends it
 * synchronously and returns null when construction was refused.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

/**
 * Validates the delivery address of an order
 */
public class DeliveryAddressRequest extends BaseController {

    private final Request request;

    public DeliveryAddressRequest(AppSession session, String orderEntityId) {
        OAuthToken token = session.getAccessToken();
        // Only the token and a non-empty order id are required.
        if (token == null || TextUtils.isEmpty(orderEntityId)) {
            // invalid param
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newRequest(session, getConfigurationController(), HttpMethod.GET);
        // For key K1 and order O9 the path becomes
        // /consultants/K1/orders/O9/cdsCheckout/validateDeliveryAddress.
        String path = String.format("/consultants/%s/orders/%s/cdsCheckout/validateDeliveryAddress",
                token.getConsultantKey(),
                orderEntityId);
        requestBuilder.appendPath(path);
        HttpUrl.Builder urlBuilder;
        urlBuilder = requestBuilder.newUrlBuilder();
        requestBuilder.setUrl(urlBuilder.build());

        Request.Builder builder = requestBuilder.buildRequest();
        request = builder.build();
    }

    @Override
    public Response getBody() throws IOException {
        // The Response is returned as is, and status checks and closing are left to the caller.
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
