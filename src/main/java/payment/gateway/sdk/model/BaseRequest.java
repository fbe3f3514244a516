/*
 * Holds the fields of a gateway request as plain mutable state, with protected fields visible to
 * subclasses and the package. Several setters store into a field with a different name:
 * setEnvironment into mode, setOrderId into referenceId, setApiKey into secretKey, setCountryCode
 * into country and setAddressLine into address. The name field has no setter of its own and is
 * rebuilt from firstName and lastName whenever either one changes.
 */
package payment.gateway.sdk.model;

import java.math.BigDecimal;

/**
 * Fields of a gateway request, as the merchant sets them.
 */
public class BaseRequest {

    protected String gatewayId;
    protected boolean token;
    protected String signatureFields;
    protected String name;
    protected String address;
    protected String city;
    protected String state;
    protected String country;
    protected String email;
    protected String currency;
    protected String action;
    protected String phone;
    protected BigDecimal amount;
    protected String mode;
    protected String description;
    protected String signature;
    protected String referenceId;
    private String secretKey;
    private String zipCode;
    /**
     * These start empty rather than null, so a name built from only one part does not contain the
     * text null.
     */
    private String firstName = "";
    private String lastName = "";

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    public void setSignatureFields(String signatureFields) {
        this.signatureFields = signatureFields;
    }

    /**
     * The name is the first and last name joined by a space.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
        // The name is rebuilt from both parts and trimmed. First "Store" with last "" gives
        // "Store", and two empty parts give "". A null part is concatenated as the text null.
        this.name = (firstName + " " + lastName).trim();
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        // This is the same rebuild as in setFirstName, so the order of the two calls does not
        // matter. First "Store" and last "Store" give "Store Store" either way.
        this.name = (firstName + " " + lastName).trim();
    }

    public void setAddressLine(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getMode() {
        return mode;
    }

    /**
     * The value is kept as mode and read back by getMode.
     */
    public void setEnvironment(String mode) {
        this.mode = mode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getReferenceId() {
        return referenceId;
    }

    /**
     * The order id is kept as referenceId and read back by getReferenceId.
     */
    public void setOrderId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The key is kept in the private secretKey field, reachable only through getSecretKey.
     */
    public void setApiKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * The zip code is kept and not sent.
     */
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
