/*
 * Pairs a product id, part number and quantity that are fixed at construction with an owner
 * Product. The owner stays null until setOwner is called.
 */
package app.carton.model;

import app.model.Product;

public class CartonProduct {

  private Product owner;

  private String productId;

  private String partNumber;

  private int quantity;

  public CartonProduct(String productId, String partNumber, int quantity) {
    this.productId = productId;
    this.partNumber = partNumber;
    this.quantity = quantity;
  }

  public String getPartNumber() {
    return partNumber;
  }

  public Product getOwner() {
    return owner;
  }

  public String getProductId() {
    return productId;
  }

  public int getQuantity() {
    return quantity;
  }

  public void setOwner(Product owner) {
    this.owner = owner;
  }

}
