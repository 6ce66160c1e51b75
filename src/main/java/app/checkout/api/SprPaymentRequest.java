/*
 * Builds a form-encoded POST that sends a card's details, with the card number passed in
 * separately, to spr.aspx through RequestBuilder's token factory, and sends it from getBody. It
 * needs a config, a payment with a credit card and a billing address, and a non-empty card number;
 * otherwise request is null and getBody returns null. The body is built by hand as name=value
 * pairs joined by &. The given cookies and tracing tag are added as headers.
 */
package app.checkout.api;

import java.io.IOException;

import android.text.TextUtils;
import android.util.Log;

import com.dynatrace.android.agent.DTXAction;
import com.dynatrace.android.agent.Dynatrace;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.List;

import app.net.request.BaseController;
import app.net.request.HttpMethod;
import app.net.request.RequestBuilder;
import app.net.request.RequestConstants;
import app.order.model.ConfigResponse;
import app.order.model.OrderPayment;
import app.session.AppSession;

public class SprPaymentRequest extends BaseController {
  /**
   * Tag used by the Log.e calls below.
   */
  private static final String LOG_TAG = "y";

  public final Request request;

  public SprPaymentRequest(AppSession appSession, ConfigResponse config, OrderPayment payment,
                           String cardNumber, List<HttpCookie> cookies, DTXAction dtxAction) {
    // The checks stop at the billing address; getPaymentType() is dereferenced later without a
    // check, so it must be non-null too.
    if (config != null && payment != null && payment.getCreditCard() != null && payment.getCreditCard().getBillingAddress() != null && !TextUtils.isEmpty(cardNumber)) {

      RequestBuilder builder = RequestBuilder.newTokenRequest(appSession, getConfigurationController(), HttpMethod.POST);

      builder.appendPath("/spr.aspx");
      HttpUrl urlObj = builder.newUrlBuilder().build();
      builder.setUrl(urlObj);

      Request.Builder requestBuilder = builder.buildRequest();

      // Fields are appended in this order: CID, SettingsCipher, PaymentTypeId, ExpMonth, ExpYear,
      // CardHolderName, Address1, PostalCode, CardNumber, Amount, giving a body shaped like
      // CID=c&SettingsCipher=s&PaymentTypeId=1&...&Amount=a.
      StringBuilder stringBuilder = new StringBuilder().append("CID=").append(config.getCid());
      String settingsCipher;
      try {
        // Encoding keeps characters such as + or & in the value from breaking the form fields.
        // Every Java platform supports UTF-8, so the catch is not expected to run.
        settingsCipher = URLEncoder.encode(config.getSettingsCipher(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(LOG_TAG, "Error URLEncoding Settings Cipher", e);
        settingsCipher = config.getSettingsCipher();
      }
      stringBuilder.append("&SettingsCipher=").append(settingsCipher)
              .append("&PaymentTypeId=").append(payment.getCreditCard().getPaymentType().getId())
              .append("&ExpMonth=").append(payment.getCreditCard().getExpMonth())
              .append("&ExpYear=").append(payment.getCreditCard().getExpYear());
      String cardHolderName;
      try {
        // Only the settings cipher, holder name and street are URL-encoded. URLEncoder.encode
        // throws on null, so the holder name and street must be non-null. The other fields are
        // appended as their plain text form.
        cardHolderName = URLEncoder.encode(payment.getCreditCard().getCardHolderName(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(LOG_TAG, "Error Card Holder Name", e);
        cardHolderName = config.getSettingsCipher();
      }
      stringBuilder.append("&CardHolderName=").append(cardHolderName);
      String address;
      try {
        address = URLEncoder.encode(payment.getCreditCard().getBillingAddress().getStreet(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(LOG_TAG, "Error encoding Billing Address", e);
        address = config.getSettingsCipher();
      }
      stringBuilder.append("&Address1=").append(address)
              .append("&PostalCode=").append(payment.getCreditCard().getBillingAddress().getPostalCode())
              .append("&CardNumber=").append(cardNumber)
              .append("&Amount=").append(payment.getAmount());

      // FORM_MEDIA_TYPE labels the body as form data to match the hand-built name=value encoding.
      RequestBody body = RequestBody.create(RequestConstants.FORM_MEDIA_TYPE, stringBuilder.toString());

      if (cookies != null) {
        // Cookies are joined as each cookie's toString() text plus "; ". An empty, non-null list
        // still sends a Cookie header with an empty value.
        String cookieString = "";
        for (HttpCookie cookie : cookies) {
          cookieString += cookie.toString() + "; ";
        }
        requestBuilder.addHeader("Cookie", cookieString);
      }

      if (dtxAction != null) {
        requestBuilder.addHeader(Dynatrace.getRequestTagHeader(), dtxAction.getRequestTag());
      }

      // post attaches the form body and sets the method to POST on the builder from buildRequest.
      requestBuilder.post(body);

      request = requestBuilder.build();
    } else {
      request = null;
    }
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      // Synchronous; the caller must close the response, and null means the constructor's checks
      // failed.
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
