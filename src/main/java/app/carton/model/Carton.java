/*
 * Holds one carton's data in mutable fields: its number, tracking number, product lines, a count,
 * a shipped flag and a status. A new carton starts INVALID, with count 0, not shipped, and null
 * products until setters change them.
 */
package app.carton.model;

import java.util.List;

public class Carton {

  public enum CartonStatus {
    VALID,
    INVALID,
    NOT_FOUND
  }

  /**
   * CartonParser sets the number, tracking number and products but not this field, so a parsed
   * carton stays INVALID and keeps count 0.
   */
  private CartonStatus status = CartonStatus.INVALID;

  private String cartonNumber;

  private List<CartonProduct> products;

  private int count = 0;

  private String trackingNumber;

  private boolean shipped = false;

  public CartonStatus getStatus() {
    return status;
  }

  public String getCartonNumber() {
    return cartonNumber;
  }

  public List<CartonProduct> getProducts() {
    return products;
  }

  public int getCount() {
    return count;
  }

  public String getTrackingNumber() {
    return trackingNumber;
  }

  public boolean isShipped() {
    return shipped;
  }

  public void setStatus(CartonStatus status) {
    this.status = status;
  }

  public void setCartonNumber(String cartonNumber) {
    this.cartonNumber = cartonNumber;
  }

  public void setShipped(boolean shipped) {
    this.shipped = shipped;
  }

  /**
   * The given list is stored as the same reference, so later changes to it show through
   * getProducts.
   */
  public void setProducts(final List<CartonProduct> products) {
    this.products = products;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setTrackingNumber(String trackingNumber) {
    this.trackingNumber = trackingNumber;
  }

}
