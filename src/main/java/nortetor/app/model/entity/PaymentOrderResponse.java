/*
 * Payment order reply that adds order, currency, amount, customer and contact fields to
 * BaseResponse, all held as strings.
 */
package nortetor.app.model.entity;

public class PaymentOrderResponse extends BaseResponse {
    public String orderId;
    public String currency;
    public String amount;
    public String customerId;
    public String EMAILID;
    public String MOBILENO;
    public String ONEHOUR;
    public String ERRMESSAGE;
}
