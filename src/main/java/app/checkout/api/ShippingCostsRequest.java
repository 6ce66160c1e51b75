/*
 * Builds a GET for shipping costs from an order's address directly with OkHttp's URL builder,
 * without RequestBuilder, and sends it from getBody. Scheme, host and public port come from the
 * configuration controller. The street, city, region and postal code become query parameters, and
 * StreetAddress2 is sent empty.
 */
package app.checkout.api;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;

import app.net.request.BaseController;
import app.order.model.Order;

public class ShippingCostsRequest extends BaseController {

  private final Request request;

  /**
   * order and its address are dereferenced with no check, so both must be non-null; when
   * construction succeeds, request is never null.
   */
  public ShippingCostsRequest(Order order) {
    HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
    urlBuilder.scheme(getConfigurationController().getScheme());
    urlBuilder.host(getConfigurationController().getHost());
    urlBuilder.port(getConfigurationController().getPublicPort());
    urlBuilder.addPathSegment("ExpressCheckout");
    urlBuilder.addPathSegment("Cds");
    urlBuilder.addPathSegment("ShippingCosts.aspx");
    // addQueryParameter percent-encodes each value, so a space or & in an address stays inside its
    // own parameter.
    urlBuilder.addQueryParameter("StreetAddress", order.getAddress().getStreet());
    urlBuilder.addQueryParameter("StreetAddress2", "");
    urlBuilder.addQueryParameter("city", order.getAddress().getCity());
    urlBuilder.addQueryParameter("Region", order.getAddress().getRegionCode());
    urlBuilder.addQueryParameter("PostalCode", order.getAddress().getPostalCode());
    HttpUrl url = urlBuilder.build();

    // Neither headers nor a method are set, so this is a plain GET with OkHttp's defaults.
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    request = builder.build();
  }

  @Override
  public Response getBody() throws IOException {
    Response result = null;
    if (request != null) {
      result = getHttpClient().newCall(request).execute();
    }
    return result;
  }
}
