package com.elvevo.core.admin.rest;

/**
 * A card scheme public key, named by its RID and two-character index.
 */
class CaCertificate extends WNObject {
    protected String rid;

    @Override
    public String calcHash() {
        appendStringToHash(this.rid);
        return super.calcHash();
    }
}
