/*
 * Models a reversal request that carries the account, the order and earlier-transaction
 * references, the device type, the reason and the TLV data. calcHash adds seven of these fields to
 * the hash before the ProtectedMethod parent runs its own computation. receiptDetailsRequired has
 * accessors but is left out of the hash.
 */
package com.elvevo.core.admin.rest;

class Reversal extends ProtectedMethod
{
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Members">

  protected Account account;
  protected String previousTxnDateTime;
  protected String orderId;  
  protected String deviceType;
  protected String reason;
  /**
   * This is a boxed Boolean, so null means unset. calcHash does not include it.
   */
  protected Boolean receiptDetailsRequired;
  protected String tlvString;
  protected String uniqueRef;
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Methods">
  
  @Override
  public String calcHash()
  {
    // The account is appended as an object and the other six fields as strings, in this fixed
    // order. Changing the order or the appender changes the hashed input.
    appendObjectToHash(this.account);
    appendStringToHash(this.deviceType);
    appendStringToHash(this.previousTxnDateTime);
    appendStringToHash(this.reason);
    appendStringToHash(this.orderId);
    appendStringToHash(this.tlvString);
    appendStringToHash(this.uniqueRef);
    
    return super.calcHash();
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Getters and Setters">
  
  public Account getAccount()
  {
    return account;
  }

  public void setAccount(Account account)
  {
    this.account = account;
  }

  public String getDeviceType()
  {
    return deviceType;
  }

  public void setDeviceType(String deviceType)
  {
    this.deviceType = deviceType;
  }
  
  public String getUniqueRef()
  {
    return uniqueRef;
  }

  public void setUniqueRef(String uniqueRef)
  {
    this.uniqueRef = uniqueRef;
  }
  
  public Boolean getReceiptDetailsRequired()
  {
    return receiptDetailsRequired;
  }

  public void setReceiptDetailsRequired(Boolean receiptDetailsRequired)
  {
    this.receiptDetailsRequired = receiptDetailsRequired;
  }
  
  public String getReason() 
  {
    return reason;
  }

  public void setReason(String reason) 
  {
    this.reason = reason;
  }

  public String getTlvString() 
  {
    return tlvString;
  }

  public void setTlvString(String tlvString) 
  {
    this.tlvString = tlvString;
  }
    
  public String getOrderId()
  {
    return orderId;
  }

  public void setOrderId(String orderId)
  {
    this.orderId = orderId;
  }

  public String getPreviousTxnDateTime() 
  {
    return previousTxnDateTime;
  }

  public void setPreviousTxnDateTime(String previousTxnDateTime) 
  {
    this.previousTxnDateTime = previousTxnDateTime;
  }
  
  // </editor-fold>
}
