/*
 * Holds one cart line: product, price and stock fields fixed in the constructor, plus two values
 * the cart screen changes later, the quantity in the cart and whether the line is selected.
 */
package com.brivodor.app.Cart;

public class CartItemModel {
    private final int id, categoryId, manufacturerId;
    private final String name, packSize, genericName, stockStatus, image;
    private final double mrp, sellingPrice, discountPercentage;
    /**
     * stockQuantity is the cap the adapter's plus button checks against; cartQuantity is the only
     * numeric field that can change after construction.
     */
    private final int stockQuantity, stockStatusCode;
    private int cartQuantity;

    // 🚀 Eta frontend-only selection track korbe. false hole chehckbox grey kore disable thakbe!
    private final boolean isCheckboxEnabled;
    /**
     * Starts equal to isCheckboxEnabled, so enabled lines begin selected; afterwards only
     * setSelected changes it, either from a checkbox click or when the adapter clears it for
     * disabled lines.
     */
    private boolean isSelected;

    /**
     * Arguments are positional and several share a type, so callers must keep this exact order;
     * cartQuantity is stored without any check against stockQuantity.
     */
    public CartItemModel(int id, int categoryId, int manufacturerId, String name, String packSize, String genericName,
                         double mrp, double sellingPrice, double discountPercentage, int stockQuantity,
                         String stockStatus, int stockStatusCode, String image, int cartQuantity, boolean isCheckboxEnabled) {
        this.id = id;
        this.categoryId = categoryId;
        this.manufacturerId = manufacturerId;
        this.name = name;
        this.packSize = packSize;
        this.genericName = genericName;
        this.mrp = mrp;
        this.sellingPrice = sellingPrice;
        this.discountPercentage = discountPercentage;
        this.stockQuantity = stockQuantity;
        this.stockStatus = stockStatus;
        this.stockStatusCode = stockStatusCode;
        this.image = image;
        this.cartQuantity = cartQuantity;
        this.isCheckboxEnabled = isCheckboxEnabled;

        // jodi enabled thake, toh first time auto tick thakuk
        this.isSelected = isCheckboxEnabled;
    }

    public int getId() { return id; }
    public int getCategoryId() { return categoryId; }
    public int getManufacturerId() { return manufacturerId; }
    public String getName() { return name; }
    public String getPackSize() { return packSize; }
    public String getGenericName() { return genericName; }
    public double getMrp() { return mrp; }
    public double getSellingPrice() { return sellingPrice; }
    public double getDiscountPercentage() { return discountPercentage; }
    public int getStockQuantity() { return stockQuantity; }
    public String getStockStatus() { return stockStatus; }
    public int getStockStatusCode() { return stockStatusCode; }
    public String getImage() { return image; }
    public int getCartQuantity() { return cartQuantity; }

    /**
     * No bounds are enforced here; the adapter's buttons only call this with values from 1 up to
     * the stock quantity.
     */
    public void setCartQuantity(int cartQuantity) { this.cartQuantity = cartQuantity; }
    public boolean isCheckboxEnabled() { return isCheckboxEnabled; }
    public boolean isSelected() { return isSelected; }
    public void setSelected(boolean selected) { isSelected = selected; }
}
