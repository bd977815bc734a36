/*
 * Models a sale request that holds card, device, tax, tip, address verification, currency rate,
 * surcharge and merchant-reference details. calcHash adds all eighteen of its own fields to the
 * hash and then hands off to the Transaction parent. receiptDetailsRequired is read and written
 * through overridden accessors on a field inherited from the parent. The nested Taxes class holds
 * a WNArray of Tax entries, created on first use and hashed as one array.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.DownGradeType;
import com.elvevo.core.common.enums.SaleRequestType;
import com.elvevo.core.common.enums.TransactionType;

class Sale extends Transaction implements java.io.Serializable
{
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Members">

  protected String orderId;
  protected Device device;
  protected PaymentMethod paymentMethod;
  protected Tip tip;
  protected Avs avs;
  protected Taxes taxes;
  protected SaleRequestType requestType;
  protected CurrencyRate currencyRate;
  protected TransactionType transactionType;
  protected String cardHolderName;
  protected String maskedPan;
  protected DebitAccountType debitAccountType;
  protected String merchantReference;
  protected String permittedTerminals;
  /**
   * The type is the custom-fields class nested in SecureCard, and it is hashed as an object.
   */
  protected SecureCard.CustomFields customFields;
  protected String cardEntryMode;
  protected DownGradeType downGradeType;
  /**
   * This is a boxed value, so null means not set. It is the only field passed to the boolean
   * appender.
   */
  protected Boolean bypassSurcharge;

  // </editor-fold>
 //  <editor-fold defaultstate="collapsed" desc="Constructor">
  
  public Sale()
  {
    super();
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Methods">
  
  @Override
  public String calcHash()
  {
    // Each declared field is appended exactly once. cardHolderName and maskedPan are Strings but
    // go through the object appender. Changing the order or the appender used for any field
    // changes the hashed input.
    appendObjectToHash(this.avs);
    appendBooleanToHash(this.bypassSurcharge);
    appendStringToHash(this.cardEntryMode);
    appendObjectToHash(this.currencyRate);
    appendObjectToHash(this.device);
    appendObjectToHash(this.downGradeType);
    appendStringToHash(this.orderId);
    appendObjectToHash(this.paymentMethod);
    appendObjectToHash(this.requestType);
    appendObjectToHash(this.taxes);
    appendObjectToHash(this.tip);
    appendObjectToHash(this.transactionType);
    appendObjectToHash(this.cardHolderName);
    appendObjectToHash(this.maskedPan);
    appendObjectToHash(this.debitAccountType);
    appendStringToHash(this.merchantReference);
    appendStringToHash(this.permittedTerminals);
    appendObjectToHash(this.customFields);    
    
    return super.calcHash();
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Getters and Setters">
  
  public Device getDevice()
  {
    return device;
  }

  public void setDevice(Device device)
  {
    this.device = device;
  }

  public Avs getAvs()
  {
    return avs;
  }

  public void setAvs(Avs avs)
  {
    this.avs = avs;
  }

  public CurrencyRate getCurrencyRate()
  {
    return currencyRate;
  }

  public void setCurrencyRate(CurrencyRate currencyRate)
  {
    this.currencyRate = currencyRate;
  }
  
  public String getOrderId()
  {
    return orderId;
  }

  public void setOrderId(String orderId)
  {
    this.orderId = orderId;
  }
  
  /**
   * receiptDetailsRequired is not declared in this class; these overrides read and write the
   * inherited field directly.
   */
  @Override
  public Boolean getReceiptDetailsRequired()
  {
    return receiptDetailsRequired;
  }

  @Override
  public void setReceiptDetailsRequired(Boolean receiptDetailsRequired)
  {
    this.receiptDetailsRequired = receiptDetailsRequired;
  }

  public PaymentMethod getPaymentMethod()
  {
    return paymentMethod;
  }

  public void setPaymentMethod(PaymentMethod paymentMethod)
  {
    this.paymentMethod = paymentMethod;
  }
    
  public Taxes getTaxes()
  {
    return taxes;
  }

  public void setTaxes(Taxes taxes)
  {
    this.taxes = taxes;
  }
    
  public String getCardHolderName()
  {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName)
  {
    this.cardHolderName = cardHolderName;
  }
  
  public String getMaskedPan()
  {
    return maskedPan;
  }

  public void setMaskedPan(String maskedPan)
  {
    this.maskedPan = maskedPan;
  }

  public Tip getTip() 
  {
    return tip;
  }

  public void setTip(Tip tip) 
  {
    this.tip = tip;
  }

  /**
   * The accessors are named SaleRequestType, while the backing field is requestType.
   */
  public SaleRequestType getSaleRequestType()
  {
    return requestType;
  }

  public void setSaleRequestType(SaleRequestType requestType)
  {
    this.requestType = requestType;
  }

  public TransactionType getTransactionType()
  {
    return transactionType;
  }

  public void setTransactionType(TransactionType transactionType) 
  {
    this.transactionType = transactionType;
  }
  
  public DebitAccountType getDebitAccountType()
  {
    return debitAccountType;
  }
  
  public void setDebitAccountType(DebitAccountType debitAccountType)
  {
    this.debitAccountType = debitAccountType;
  }
  
  public String getMerchantReference()
  {
    return merchantReference;
  }

  public void setMerchantReference(String merchantReference)
  {
    this.merchantReference = merchantReference;
  }
  
  public String getPermittedTerminals()
  {
    return permittedTerminals;
  }
  
  public void setPermittedTerminals(String permittedTerminals)
  {
    this.permittedTerminals = permittedTerminals;
  }
  
  public SecureCard.CustomFields getCustomFields()
  {
    return customFields;
  }
    
  public void setCustomFields(SecureCard.CustomFields customFields)
  {
    this.customFields = customFields;
  }
    
  public String getCardEntryMode()
  {
    return cardEntryMode;
  }
  
  public void setCardEntryMode(String cardEntryMode)
  {
    this.cardEntryMode = cardEntryMode;
  }
    
  public DownGradeType getDownGradeType()
  {
    return downGradeType;
  }
  
  public void setDownGradeType(DownGradeType downGradeType)
  {
    this.downGradeType = downGradeType;
  }

  public Boolean getBypassSurcharge()
  {
    return bypassSurcharge;
  }

  public void setBypassSurcharge(Boolean bypassSurcharge)
  {
    this.bypassSurcharge = bypassSurcharge;
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Child Classes">
  
  public static class Taxes extends WNObject implements java.io.Serializable
  {
    protected WNArray<Tax> tax;

    @Override
    public String calcHash()
    {
      // The whole tax list is hashed as a single array entry ahead of the parent's hash.
      appendArrayToHash(this.tax);
      
      return super.calcHash();
    }
    
    /**
     * The array is created on the first add, so a fresh Taxes accepts entries. The argument is
     * added as given, with no null check here.
     */
    public void addTax(Tax tax)
    {
      if(this.tax == null)
        this.tax = new WNArray<Tax>();
      
      this.tax.add(tax);
    }
    
    public WNArray<Tax> getTax()
    {
      // The getter also creates the empty array, so it never returns null and callers can add to
      // the result. After a read, calcHash sees an empty array instead of null.
      if(this.tax == null)
      {
        this.tax = new WNArray<Tax>();
      }
      
      return this.tax;
    }
  }
  
  // </editor-fold>
}
