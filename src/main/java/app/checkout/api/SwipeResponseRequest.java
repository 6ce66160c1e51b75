/*
 * Posts the given response cipher to /ProtectPay/ReceiveResponseSwipe.aspx as a form body, with a
 * CustomerCreditCard flag in the query and the caller's cookies in one header. No access token is
 * required, only the two cookies and a non-empty cipher. getBody sends the prepared request
 * synchronously.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLEncoder;

import app.session.AppSession;
import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;

public class SwipeResponseRequest extends BaseController {

    public final Request request;

    public SwipeResponseRequest(AppSession session, HttpCookie cookie, HttpCookie cdsStateCookie,
                                HttpCookie hcktCookie, String responseCipher, boolean isCreditCard,
                                DTXAction dtxAction) {
        // If any of these is missing, no request is built and getBody returns null.
        if (cookie == null || cdsStateCookie == null || TextUtils.isEmpty(responseCipher)) {
            request = null;
            return;
        }

        RequestBuilder requestBuilder = RequestBuilder.newUnauthenticatedRequest(session, getConfigurationController(),
                HttpMethod.POST);
        requestBuilder.appendPath("/ProtectPay/ReceiveResponseSwipe.aspx");

        HttpUrl.Builder urlBuilder = requestBuilder.newUrlBuilder();
        // Boolean.toString gives "true" or "false" as the flag value.
        urlBuilder.addQueryParameter("CustomerCreditCard", Boolean.toString(isCreditCard));
        requestBuilder.setUrl(urlBuilder.build());
        Request.Builder builder = requestBuilder.buildRequest();

        if (hcktCookie != null) {
            builder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString() + "; " + hcktCookie.toString());
        } else {
            builder.addHeader("Cookie", cookie.toString() + "; " + cdsStateCookie.toString());
        }

        // The body is written by hand, so the cipher must be form-encoded first. For example,
        // "a+b/c=" becomes "a%2Bb%2Fc%3D", which keeps '+' from being read as a space and '=' from
        // splitting the pair.
        try {
            // Java guarantees UTF-8 support, so the fallback that keeps the raw cipher is not
            // expected to run.
            responseCipher = URLEncoder.encode(responseCipher, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Do not encode if there's a problem
        }

        if (dtxAction != null) {
            // Attach the Dynatrace tag
            builder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
        }

        // For an encoded cipher X the body is exactly "ResponseCipher=X", with the form media type
        // from RequestConstants.
        RequestBody formBody = RequestBody.create(RequestConstants.FORM_MEDIA_TYPE, "ResponseCipher=" + responseCipher);
        builder.post(formBody);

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
