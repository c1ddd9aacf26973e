/*
 * Value holder for one product line of an invoice. Every field is set once in the constructor and
 * is only read back through getters, so nothing is computed or checked here.
 */
package com.brivodor.app.Invoice;

public class InvoiceProductModel {
    private int slNo;
    private int productId;
    private String productName;
    private String packSize;
    private String genericName;
    private String company;
    /**
     * mrp, discount and price are independent doubles, and nothing here derives one from the
     * others. InvoiceProductAdapter displays only price.
     */
    private double mrp;
    private double discount;
    private double price;
    private int quantity;
    /**
     * totalValue is stored as supplied and is not computed from price times quantity, so
     * consistency between them depends on the caller.
     */
    private double totalValue;

    public InvoiceProductModel(int slNo, int productId, String productName, String packSize, String genericName, String company, double mrp, double discount, double price, int quantity, double totalValue) {
        this.slNo = slNo;
        this.productId = productId;
        this.productName = productName;
        this.packSize = packSize;
        this.genericName = genericName;
        this.company = company;
        this.mrp = mrp;
        this.discount = discount;
        this.price = price;
        this.quantity = quantity;
        this.totalValue = totalValue;
    }

    public int getSlNo() { return slNo; }
    public int getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getPackSize() { return packSize; }
    public String getGenericName() { return genericName; }
    public String getCompany() { return company; }
    public double getMrp() { return mrp; }
    public double getDiscount() { return discount; }
    public double getPrice() { return price; }
    public int getQuantity() { return quantity; }
    public double getTotalValue() { return totalValue; }
}
