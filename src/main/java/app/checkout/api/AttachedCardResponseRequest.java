/*
 * Prepares, once in the constructor, a GET to /ProtectPay/ReceiveResponseAttachedCard.aspx that
 * carries the amount as a query parameter and the caller's cookies in one Cookie header. getBody
 * then runs it synchronously on the inherited HTTP client. No access token is checked, only the
 * two required cookies.
 */
package app.checkout.api;

import java.io.IOException;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpCookie;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;

public class AttachedCardResponseRequest extends BaseController {

    /**
     * Null when the constructor's checks failed; being final, each instance always sends the same
     * request.
     */
    public final Request request;

    public AttachedCardResponseRequest(AppSession session, HttpCookie cookie, double amount,
                                       HttpCookie cdsStateCookie, HttpCookie hcktCookie, DTXAction dtxAction) {
        // Without both required cookies no request is built, so getBody returns null instead of
        // calling the server.
        if (cookie == null || cdsStateCookie == null) {
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.GET);
        requestBuilder.appendPath("/ProtectPay/ReceiveResponseAttachedCard.aspx");
        HttpUrl.Builder urlBuilder = requestBuilder.newUrlBuilder();

        // Double.toString gives the Java form of the amount, e.g. 25.5 becomes "25.5" and 10
        // becomes "10.0".
        urlBuilder.addQueryParameter("Amount", Double.toString(amount));


        requestBuilder.setUrl(urlBuilder.build());
        Request.Builder builder = requestBuilder.buildRequest();

        // The cookies are joined with "; " into a single header value, e.g. "a=1; b=2; c=3", and
        // the third is added only when present.
        if (hcktCookie != null) {
            builder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            builder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        builder.get();

        request = builder.build();
    }

    @Override
    public Response getBody() throws IOException {
        if (request != null) {
            return getHttpClient().newCall(request).execute();
        }
        return null;
    }
}
