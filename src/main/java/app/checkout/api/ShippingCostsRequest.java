package app.checkout.api;

import f.e0;
import f.g0;
import f.y;

import app.net.request.BaseController;
import app.order.model.Order;

public class ShippingCostsRequest extends BaseController {

  private final e0 request;

  /**
   * Builds the URL from the configured scheme and host without RequestBuilder or a session. The
   * order and its address must be non-null.
   */
  public ShippingCostsRequest(Order order) {
    y.a urlBuilder = new y.a();
    urlBuilder.r(getConfigurationController().getScheme());
    urlBuilder.h(getConfigurationController().getHost());
    urlBuilder.b("ExpressCheckout");
    urlBuilder.b("Cds");
    urlBuilder.b("ShippingCosts.aspx");
    urlBuilder.c("StreetAddress", order.getAddress().getStreetAddress());
    // StreetAddress2 is always sent, with an empty value.
    urlBuilder.c("StreetAddress2", "");
    urlBuilder.c("city", order.getAddress().getCity());
    urlBuilder.c("Region", order.getAddress().getRegion());
    urlBuilder.c("PostalCode", order.getAddress().getPostalCode());
    y url = urlBuilder.d();

    e0.a builder = new e0.a();
    builder.o(url);
    request = builder.b();
  }

  @Override
  public g0 getBody() {
    g0 result = null;
    if (request != null) {
      result = getHttpClient().a(request).h();
    }
    return result;
  }
}
