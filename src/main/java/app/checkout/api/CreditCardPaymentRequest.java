/*
 * Creates or updates a credit card payment of an order. With POST the JSON written by
 * CardTransactionMapper goes to the order's creditCardPayments collection. With any other method
 * it is sent with PUT to the entry for the payment id. A serialisation failure leaves request null
 * just like invalid input, so getBody then returns null.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.HttpCookie;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.json.payment.CardTransactionMapper;
import app.order.model.OrderPayment;
import app.auth.model.OAuthToken;
import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;

public class CreditCardPaymentRequest extends BaseController {

    public final Request request;

    public CreditCardPaymentRequest(AppSession session, OrderPayment orderPayment,
                                    HttpMethod httpMethod, List<HttpCookie> cookies,
                                    DTXAction dtxAction) {
        OAuthToken token = session.getAccessToken();
        // The token supplies the consultant key for the path, and the payment must name an order.
        if (token == null || orderPayment == null
                || TextUtils.isEmpty(orderPayment.getOrderId())) {
            // invalid param
            request = null;
            return;
        }

        RequestBuilder builder = RequestBuilder.newRequest(session, getConfigurationController(), httpMethod);

        // A POST stops at the collection: for example, key K1 and order O9 give
        // /consultants/K1/orders/O9/creditCardPayments.
        if (httpMethod == HttpMethod.POST) {
            String path = String.format("/consultants/%s/orders/%s/creditCardPayments",
                    token.getConsultantKey(),
                    orderPayment.getOrderId());
            builder.appendPath(path);
        } else {
            // Every non-POST method, GET and DELETE included, addresses the existing payment
            // identified by getPaymentId.
            String path = String.format("/consultants/%s/orders/%s/creditCardPayments/%s",
                    token.getConsultantKey(),
                    orderPayment.getOrderId(),
                    orderPayment.getPaymentId());
            builder.appendPath(path);
        }

        String jsonStr = null;
        try {
            // A JSONException leaves jsonStr null, which the check below turns into a null
            // request.
            JSONObject json = CardTransactionMapper.writeCardTransaction(orderPayment);
            jsonStr = json.toString();
        } catch (JSONException e) {
            // ignore to make jsonStr = null
        }

        if (jsonStr != null) {
            RequestBody body = RequestBody.create(RequestConstants.JSON_MEDIA_TYPE, jsonStr);
            Request.Builder requestBuilder;

            // The same POST test as the path decides between post and put, so the path and the
            // verb always agree whatever httpMethod the builder was given.
            if (httpMethod == HttpMethod.POST) {
                requestBuilder = builder.buildRequest();
                requestBuilder.post(body);
            } else {
                requestBuilder = builder.buildRequest();
                requestBuilder.put(body);
            }

            // Example: cookies a=1 and b=2 give the header "a=1; b=2; ". The Dynatrace tag is
            // attached only when a cookie list was given.
            if (cookies != null) {
                String allCookies = "";
                for (HttpCookie cookie : cookies) {
                    allCookies += cookie.toString() + "; ";
                }

                requestBuilder.addHeader("Cookie", allCookies);

                if (dtxAction != null) {
                    // Attach the Dynatrace tag
                    requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
                }
            }

            request = requestBuilder.build();
        } else {
            request = null;
        }
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
