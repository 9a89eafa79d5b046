package com.galrerel.geeveeapp.db.model;

import org.json.JSONObject;

/**
 * Class representing the product offered for in-app purchase.
 * <p>
 * product_id    String    The unique ID for this product.
 * product_type    String    The product type for google play.
 * reference_name    String    In-App product reference name.
 * price    Number    The price of the product.
 */
public class InAppProduct {


    private String product_id;
    private String product_type;
    private String reference_name;
    private double price;


    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getReference_name() {
        return reference_name;
    }

    public void setReference_name(String reference_name) {
        this.reference_name = reference_name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * {"product_id":"gmo_credit_1","product_type":"CREDIT","reference_name":"CREDIT_CARD","price":0.99}
     *
     * @param data
     */
    public void parseJson(JSONObject data) {
        // Missing string keys become "", never null.
        this.setProduct_id(data.optString("product_id"));
        this.setProduct_type(data.optString("product_type"));
        this.setReference_name(data.optString("reference_name"));
        // optDouble returns NaN, not 0, when price is missing or not numeric. Check it with
        // Double.isNaN before displaying or comparing, because NaN compares false with everything.
        this.setPrice(data.optDouble("price"));
    }
}
