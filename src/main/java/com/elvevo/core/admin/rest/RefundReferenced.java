/*
 * Models a referenced refund: the constructor fixes the refund type to REFERENCED, and calcHash
 * adds the previous transaction time, the order id and the unique reference to the hash before the
 * parent computes it.
 */
package com.elvevo.core.admin.rest;

class RefundReferenced extends RefundBaseMethod 
{
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Members">

  protected String orderId;
  protected String previousTxnDateTime;
  protected String uniqueRef;
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Constructor">
  
  public RefundReferenced()
  {
    super();
    
    setRefundType(RefundBaseMethod.RefundType.REFERENCED);
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Methods">
  
  @Override
  public String calcHash()
  {
    // These three fields are appended before super.calcHash() runs, so their order is part of the
    // hashed input; reordering them changes the result.
    appendStringToHash(this.previousTxnDateTime);
    appendStringToHash(this.orderId);
    appendStringToHash(this.uniqueRef);
    
    return super.calcHash();
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Getters and Setters">
  
  public String getUniqueRef() 
  {
    return uniqueRef;
  }

  public void setUniqueRef(String uniqueRef) 
  {
    this.uniqueRef = uniqueRef;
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
